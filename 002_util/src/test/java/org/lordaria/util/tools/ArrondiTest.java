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
        assertEquals(1.01, arrondi.round(1.005));
        assertEquals(2.34, arrondi.round(2.3449));
        // Operation convertit en centimes entiers par (int) arrondi.round(montant * 100)
        assertEquals(29, (int) arrondi.round(0.29 * 100));
        assertEquals(-1957, (int) arrondi.round(-19.57 * 100));
        assertEquals(12.0, new Arrondi(0).round(11.5));
    }
}
