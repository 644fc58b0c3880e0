/*
 * Checks that PeriodesExo lists an exercise's months as comma-separated millisecond values:
 * October 2010 to March 2011 gives six, the first equal to the start date and the last to 0311
 * parsed as MMyy.
 */
package org.lordaria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.lordaria.util.tools.DateTime;

class PeriodesExoTest {

    @Test
    void listeLesMoisDeLExercice()
    {
        long debut = new DateTime(1, 10, 2010).getDateInMillis();
        long fin = new DateTime(31, 3, 2011).getDateFullTime();
        String[] periodes = new PeriodesExo(debut, fin).getPeriodes().split(",");
        assertEquals(6, periodes.length);
        assertEquals(debut, Long.parseLong(periodes[0]));
        assertEquals(DateTime.parseDate("0311", "MMyy"), Long.parseLong(periodes[5]));

        // RB keeps the months before the current one
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -2);
        long ilYaDeuxMois = c.getTimeInMillis();
        // Adding five months to minus two puts the end three months ahead, so only the two earlier
        // months are kept.
        c.add(Calendar.MONTH, 5);
        assertEquals(2, new PeriodesExo(ilYaDeuxMois, c.getTimeInMillis()).getPeriodesRB().split(",").length);
    }
}
