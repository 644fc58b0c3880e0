/*
 * Checks that Arrondi to two decimals gives 2.35 for 2.345 and -2.35 for -2.345, and turns 0.29 ×
 * 100 into exactly 29.
 */
package org.lordaria.util.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ArrondiTest {

    @Test
    void arrondiAuCentimePres()
    {
        Arrondi arrondi = new Arrondi(2);
        assertEquals(2.35, arrondi.round(2.345));
        assertEquals(-2.35, arrondi.round(-2.345));
        // Operation convertit en centimes entiers par (int) arrondi.round(montant * 100)
        assertEquals(29, (int) arrondi.round(0.29 * 100));
    }
}
