/*
 * Builds a two-row listing through the ListingFile calls and checks that ListingTabFile writes one
 * line per row with tab-separated cells, read back as UTF-8 with accents and commas kept.
 */
package org.lordaria.util.listing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListingTabFileTest {

    @Test
    void uneLigneParRangeeCellulesSepareesParTabulation(@TempDir Path dossier) throws Exception
    {
        ListingFile lf = new ListingTabFile();
        // newLine comes before each row's cells, yet the expected text has no leading empty line
        // and ends with a line break.
        lf.newLine();
        lf.addToLine("Référence");
        lf.addToLine("Stock réel");
        lf.newLine();
        lf.addToLine("A1");
        lf.addToLine("2,5");
        lf.write(dossier + "/", "liste.txt", false);

        assertEquals("Référence\tStock réel\nA1\t2,5\n",
                new String(Files.readAllBytes(dossier.resolve("liste.txt")), StandardCharsets.UTF_8));
    }
}
