/*
 * Runs DeclarationTVA with no session, only lordaria.absdir pointing at a temporary directory, and
 * checks that it writes the blank two-page form to pdf/declare.pdf.
 */
package org.lordaria.compta.actions.etats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.experlog.openeas.api.Lanceur;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

class DeclarationTVATest {

    @Test
    void ecritLeFormulaireVierge(@TempDir Path absdir) throws Exception
    {
        // The pdf folder is created beforehand, since the form is expected inside it.
        Files.createDirectory(absdir.resolve("pdf"));
        Properties reglages = new Properties();
        reglages.setProperty("lordaria.absdir", absdir.toString());

        Lanceur.lancer(reglages, new String[] {DeclarationTVA.class.getName()});

        PdfReader lecteur = new PdfReader(absdir.resolve("pdf/declare.pdf").toString());
        assertEquals(2, lecteur.getNumberOfPages());
        // Only the unaccented start of the word is matched in the extracted text.
        assertTrue(new PdfTextExtractor(lecteur).getTextFromPage(1).contains("MODALIT"));
    }
}
