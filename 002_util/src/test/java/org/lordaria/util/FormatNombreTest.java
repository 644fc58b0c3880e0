/*
 * Checks FormatNombre: amounts always get two decimals, space thousands separators appear only
 * after setGrouping, and text that is not a number comes back unchanged.
 */
package org.lordaria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FormatNombreTest {

    @Test
    void formateLesNombresEtRendLeReste()
    {
        FormatNombre format = new FormatNombre("#,##0.00");
        assertEquals("1234567.80", format.getNombre("1234567.8"));
        assertEquals("True", format.setGrouping());
        assertEquals("1 234 567.80", format.getNombre("1234567.8"));
        assertEquals("n/a", format.getNombre("n/a"));
    }
}
