/*
 * Checks that GlobalDocument gathers several documents into one PDF: each addInternal callback
 * draws into the document and writer it is given, and the file keeps each part's pages in order.
 */
package org.lordaria.util.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

class GlobalDocumentTest
{
    @TempDir
    File dir;

    @Test
    void deuxDocumentsDansUnFichier() throws Exception
    {
        GlobalDocument gd = new GlobalDocument(dir.getPath() + File.separator, "global.pdf");
        gd.addInternal((doc, writer) -> {
            doc.add(new Paragraph("Premier A"));
            doc.newPage();
            doc.add(new Paragraph("Premier B"));
        });
        gd.addInternal((doc, writer) -> doc.add(new Paragraph("Second")));
        gd.close(1);
        gd.close();

        PdfReader reader = new PdfReader(new File(dir, "global.pdf").getPath());
        // Two pages come from the first callback and one from the second.
        assertEquals(3, reader.getNumberOfPages());
        PdfTextExtractor texte = new PdfTextExtractor(reader);
        assertTrue(texte.getTextFromPage(1).contains("Premier A"));
        // Page 2 holds only the first part's second page, so the second part starts on a new page.
        assertFalse(texte.getTextFromPage(2).contains("Second"));
        assertTrue(texte.getTextFromPage(3).contains("Second"));
    }
}
