/*
 * Callback that fills an iText Document through its PdfWriter and may throw DocumentException.
 */
package org.lordaria.util.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfWriter;

public interface InternalDocument {

    public void buildDocument(Document doc, PdfWriter writer) throws DocumentException;
}
