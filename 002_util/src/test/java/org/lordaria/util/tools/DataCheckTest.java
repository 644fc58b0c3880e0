/*
 * Checks DataCheck's entry validators, each with one accepted value and one or more refused ones.
 */
package org.lordaria.util.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DataCheckTest {

    @Test
    void controleLesSaisies()
    {
        // A period is the first day of a month: 1 October 2010 passes and 2 October fails.
        assertTrue(DataCheck.isPeriode(DateTime.parseDate("1010", "MMyy")));
        assertFalse(DataCheck.isPeriode(new DateTime(2, 10, 2010).getDateInMillis()));
        // A leading 8, a trailing letter or a leading letter each make a general account invalid.
        assertTrue(DataCheck.isCpteGen("41100000"));
        assertFalse(DataCheck.isCpteGen("81100000"));
        assertFalse(DataCheck.isCpteGen("4110000A"));
        assertFalse(DataCheck.isCpteGen("X1100000"));
        assertTrue(DataCheck.isCpteTiers("0CLI0001"));
        assertFalse(DataCheck.isCpteTiers("1CLI0001"));
        assertFalse(DataCheck.isCpteTiers("0CLI_001"));
        assertTrue(DataCheck.isAlpha("Cli"));
        assertFalse(DataCheck.isAlpha("C[i]"));
        // Lowercase journal and account type codes are accepted.
        assertTrue(DataCheck.isTypeJournal("ve"));
        assertFalse(DataCheck.isTypeJournal("BQ"));
        assertTrue(DataCheck.isTypeCompte("f"));
        assertFalse(DataCheck.isTypeCompte("X"));
    }
}
