/*
 * Checks MultiPagesDocument's pagination with a Listing subclass whose parts are one-cell tables
 * of fixed height. Pages are measured first with totalPages at 0, then drawn with currentPage and
 * totalPages set, and the header and footer hooks are called in a set order. Each hook call made
 * while drawing is recorded, so the tests compare that sequence and its page numbers, then read
 * the PDF text back to see which lines land on which page, for one copy and for two.
 */
package org.lordaria.util.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

class MultiPagesDocumentTest
{
    @TempDir
    File dir;

    /**
     * A4 with 36pt margins leaves 770pt: header 100, lines 50, footers 20. Page 1 and 2 hold 13
     * lines each above a middle footer, page 3 the last 4 lines.
     */
    static class Listing extends MultiPagesDocument
    {
        /**
         * Hook calls recorded while drawing, each as its name, the page and the total.
         */
        List<String> appels = new ArrayList<String>();
        /**
         * Number of copies, returned by nbEx and used in the PDF file name.
         */
        int ex;

        Listing(int ex)
        {
            super("/tmp/");
            this.ex = ex;
        }

        PdfPTable table(String texte, float hauteur)
        {
            PdfPTable t = new PdfPTable(1);
            PdfPCell cell = new PdfPCell(new Phrase(texte));
            // Fixed heights make page 1 fill exactly: 100 + 13 × 50 + 20 = 770, so a fourteenth
            // line would overflow.
            cell.setFixedHeight(hauteur);
            t.addCell(cell);
            return t;
        }

        // only the calls made while drawing (totalPages is 0 while the pages are measured)
        PdfPTable note(String appel, float hauteur)
        {
            // Measuring calls are left out, so each copy adds exactly six entries.
            if (totalPages > 0)
                appels.add(appel + " " + currentPage + "/" + totalPages);
            return table(appel + " Page " + currentPage + " / " + totalPages, hauteur);
        }

        public PdfPTable firstHeader() { return note("first", 100); }
        /**
         * lastLine is the last line drawn on the previous page: 12 after page 1 and 25 after page
         * 2.
         */
        public PdfPTable middleHeader(int lastLine) { return note("middle(" + lastLine + ")", 100); }
        public PdfPTable lastFooter() { return note("last", 20); }
        /**
         * nbLinesPage counts the lines on the page just filled, 13 for pages 1 and 2.
         */
        public PdfPTable middleFooter(int nbLinesPage, int lastLine) { return note("foot(" + nbLinesPage + "," + lastLine + ")", 20); }
        public PdfPTable bodyLine(int numLine) { return table("Ligne " + numLine + ";", 50); }
        public PdfPTable emptyLine(float emptyHeight) { return table("", emptyHeight); }
        /**
         * Thirty lines, numbered 0 to 29, split as 13 + 13 + 4 across three pages.
         */
        public int nbLines() { return 30; }
        public int nbEx() { return ex; }
        public Image imageFond() { return null; }
    }

    /**
     * Builds the listing into an A4 file named after the copy count, then reopens that file for
     * reading.
     */
    private PdfReader construire(Listing listing) throws Exception
    {
        File pdf = new File(dir, "listing" + listing.ex + ".pdf");
        Document doc = new Document(PageSize.A4);
        PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(pdf));
        doc.open();
        // The document is opened before buildDocument and closed after it, so the file is complete
        // when it is read.
        listing.buildDocument(doc, writer);
        doc.close();
        return new PdfReader(pdf.getPath());
    }

    /**
     * The last footer appears only on page 3, and the middle footers on pages 1 and 2.
     */
    private static final List<String> UN_EXEMPLAIRE = Arrays.asList(
        "first 1/3", "foot(13,12) 1/3", "middle(12) 2/3", "foot(13,25) 2/3", "middle(25) 3/3", "last 3/3");

    @Test
    void paginationSurTroisPages() throws Exception
    {
        Listing listing = new Listing(1);
        PdfReader reader = construire(listing);

        assertEquals(UN_EXEMPLAIRE, listing.appels);
        assertEquals(3, reader.getNumberOfPages());
        PdfTextExtractor texte = new PdfTextExtractor(reader);
        assertTrue(texte.getTextFromPage(1).contains("first Page 1 / 3"));
        assertTrue(texte.getTextFromPage(1).contains("Ligne 12;"));
        assertFalse(texte.getTextFromPage(1).contains("Ligne 13;"));
        assertTrue(texte.getTextFromPage(2).contains("middle(12) Page 2 / 3"));
        assertTrue(texte.getTextFromPage(3).contains("Ligne 29;"));
        assertTrue(texte.getTextFromPage(3).contains("last Page 3 / 3"));
    }

    @Test
    void deuxExemplairesNumerotesChacunDepuisUn() throws Exception
    {
        Listing listing = new Listing(2);
        PdfReader reader = construire(listing);

        List<String> attendu = new ArrayList<String>(UN_EXEMPLAIRE);
        attendu.addAll(UN_EXEMPLAIRE);
        // Each copy repeats the same six calls with pages counted 1 to 3, not 4 to 6.
        assertEquals(attendu, listing.appels);
        assertEquals(6, reader.getNumberOfPages());
        PdfTextExtractor texte = new PdfTextExtractor(reader);
        assertTrue(texte.getTextFromPage(4).contains("first Page 1 / 3"));
        assertTrue(texte.getTextFromPage(4).contains("Ligne 0;"));
        assertTrue(texte.getTextFromPage(6).contains("last Page 3 / 3"));
    }
}
