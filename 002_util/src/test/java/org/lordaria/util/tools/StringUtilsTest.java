/*
 * Checks that removeHtmlTags replaces each tag with one space, keeps the spaces already there, and
 * leaves a < that has no closing >.
 */
package org.lordaria.util.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void remplaceChaqueBaliseParUnEspace()
    {
        assertEquals(" Total  HT", StringUtils.removeHtmlTags("<b>Total</b> HT"));
        assertEquals("a c", StringUtils.removeHtmlTags("a<br>c"));
        assertEquals("a < b", StringUtils.removeHtmlTags("a < b"));
    }
}
