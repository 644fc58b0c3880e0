/*
 * Wraps each added table in a borderless, unpadded cell of a one-column, full-width table, so
 * getTable returns the tables in the order they were added.
 */
package org.lordaria.util.pdf;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

/**
 * Stacks tables top to bottom into one full-width table.
 */
public class TableBuilder
{
    private PdfPTable table = new PdfPTable(1);

    public TableBuilder()
    {
        table.setWidthPercentage(100);
    }

    public void add(PdfPTable ajout)
    {
        PdfPCell cell = new PdfPCell(ajout);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPadding(0);
        table.addCell(cell);
    }

    public PdfPTable getTable()
    {
        return table;
    }
}
