package org.lordaria.util.pdf;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

/**
 * One A4 PDF file holding several InternalDocuments one after the other, each from a new page.
 * Each document is written as soon as it is added, so it may be changed or dropped afterwards.
 */
public class GlobalDocument
{

    private Document doc;
    private PdfWriter writer;

    /**
     * Creates the file dir + fileName (dir ends with a separator) and opens it.
     */
    public GlobalDocument(String dir, String fileName) throws DocumentException, FileNotFoundException
    {
        doc = new Document(PageSize.A4, 20f, 20f, 20f, 20f);
        writer = PdfWriter.getInstance(doc, new FileOutputStream(dir + fileName));
        doc.open();
    }

    public void addInternal(InternalDocument internal) throws DocumentException
    {
        // ignored by iText while the current page is still empty, so the first one starts on page 1
        doc.newPage();
        internal.buildDocument(doc, writer);
    }

    /**
     * Finishes and closes the file. Every caller passes 1; the value changes nothing.
     */
    public void close(int mode)
    {
        close();
    }

    /**
     * Finishes and closes the file; does nothing once it is closed.
     */
    public void close()
    {
        if (doc.isOpen())
        {
            // a file with nothing added still gets one (blank) page, iText refuses a PDF without
            if (writer.getPageNumber() == 1)
                writer.setPageEmpty(false);
            doc.close();
        }
    }
}
