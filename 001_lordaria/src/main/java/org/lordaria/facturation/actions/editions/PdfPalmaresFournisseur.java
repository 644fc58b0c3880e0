/*
 * Builds a supplier ranking report as PDF tables by implementing the hooks of MultiPagesDocument:
 * the header, footers and per-line bodies. All content comes from the DataPalmaresFournisseur
 * passed in. Its header fields fill the banner, and each entry of its lignes list becomes one row
 * through bodyLine and makeLine. The detail flag, read once in the constructor, fixes the column
 * count and widths that the column headings and body rows share, so their columns line up. The
 * page counter uses the inherited currentPage and totalPages fields.
 */
package org.lordaria.facturation.actions.editions;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

import org.lordaria.util.pdf.MultiPagesDocument;
import org.lordaria.util.pdf.TableBuilder;

public class PdfPalmaresFournisseur extends MultiPagesDocument
{
    // Constantes

    private static final Font font9N = new Font(Font.HELVETICA, 9, Font.NORMAL);
    private static final Font font9G = new Font(Font.HELVETICA, 9, Font.BOLD);


    // Variables membres

    private DataPalmaresFournisseur dpf;

    private DecimalFormat numFormat = new DecimalFormat("0.00");
    private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Relative column widths, one per column; the array length must match nbCols. Both sets add up
     * to 100, so each value reads as a percentage of the width.
     */
    private int[] widthsCols;

    private int nbCols;


    public PdfPalmaresFournisseur(String tempdir, DataPalmaresFournisseur dpf)
    {
        super(tempdir);

        this.dpf = dpf;

        // Detail mode adds a group label column and its amount column after the four supplier
        // columns.
        nbCols = (dpf.detail) ? 6 : 4;

        if (dpf.detail)
        {
            int[] widths6 = {14, 28, 14, 14, 20, 10};
            widthsCols = widths6;
        }
        else
        {
            int[] widths4 = {20, 40, 20, 20};
            widthsCols = widths4;
        }

        // Formats with '.' as decimal separator and a space every three integer digits. Positives
        // get a trailing space, negatives only a leading minus: 1234.5 prints "1 234.50 " and
        // -12.5 prints "-12.50".
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator(' ');
        numFormat.setDecimalFormatSymbols(dfs);
        numFormat.setNegativeSuffix("");
        numFormat.setNegativePrefix("-");
        numFormat.setPositiveSuffix(" ");
        numFormat.setGroupingUsed(true);
        numFormat.setGroupingSize(3);
    }


    // Implémentation des méthodes abstraites

    public PdfPTable firstHeader() throws DocumentException
    {
        // Stacks the banner, a 10-point gap, the column headings and a 5-point gap into one table.
        TableBuilder tb = new TableBuilder();
        tb.add(makeEntete());
        tb.add(makeSpace(10));
        tb.add(makeEntetesColonnes());
        tb.add(makeSpace(5));
        return tb.getTable();
    }

    public PdfPTable middleHeader(int lastLine) throws DocumentException
    {
        TableBuilder tb = new TableBuilder();
        // Continuation pages reuse the first-page header, so the headings and page counter repeat
        // on every page.
        tb.add(firstHeader());
        return tb.getTable();
    }

    public PdfPTable lastFooter() throws DocumentException
    {
        TableBuilder tb = new TableBuilder();

        // With no lines, the last footer is an empty table, so an empty report gets no closing
        // rule.
        if (nbLines() > 0)
            tb.add(makeFinPage());

        return tb.getTable();
    }

    public PdfPTable middleFooter(int nbLinesPage, int lastLine) throws DocumentException
    {
        TableBuilder tb = new TableBuilder();
        tb.add(makeFinPage());
        return tb.getTable();
    }

    public PdfPTable bodyLine(int numLine) throws DocumentException
    {
        // numLine must be a valid index into dpf.lignes.
        LignePalmaresFournisseur lp = dpf.lignes.get(numLine);
        return makeLine(lp);
    }

    public PdfPTable emptyLine(float emptyHeight) throws DocumentException
    {
        PdfPTable pptSpace = new PdfPTable(nbCols);
        return pptSpace;
    }

    public int nbLines()
    {
        return dpf.getNbLignes();
    }

    public int nbEx()
    {
        return 1;
    }

    public Image imageFond()
    {
        return null;
    }


    // Constructions

    private PdfPTable makeSpace(int space)
    {
        // A single borderless cell of fixed height, holding an empty phrase, gives a full-width
        // vertical gap of space points.
        PdfPTable pptSpace = new PdfPTable(1);
        pptSpace.setWidthPercentage(100);

        PdfPCell cell = new PdfPCell(pptSpace.getDefaultCell());
        cell.setBorder(PdfPCell.NO_BORDER);
        cell.setFixedHeight(space);
        cell.setPhrase(new Phrase(""));
        pptSpace.addCell(cell);

        return pptSpace;
    }

    public PdfPTable makeEntete() throws DocumentException
    {
        // A one-column table whose single cell, padded by 10, wraps the three-column header grid.
        PdfPTable bandeau = new PdfPTable(1);
        bandeau.setWidthPercentage(100);

        PdfPTable entete = new PdfPTable(3);

        // This one cell object is restyled and added again and again, and each setter carries over
        // to later addCell calls. That is why colspan goes back to 1 and alignment back to left
        // after each right-hand entry.
        PdfPCell cellEntete = new PdfPCell(entete.getDefaultCell());

        cellEntete.setVerticalAlignment(PdfPTable.ALIGN_MIDDLE);
        cellEntete.setBorder(PdfPCell.NO_BORDER);
        cellEntete.setMinimumHeight(10);

        // Each row puts a left item in column one and a right-aligned item spanning two columns:
        // dossier with company name, date with address, blank with complement, page counter with
        // postcode and town.
        cellEntete.setPhrase(new Phrase("Dossier : " + dpf.dossierId, font9N));
        entete.addCell(cellEntete);

        cellEntete.setPhrase(new Phrase(dpf.raisonSociale, font9N));
        cellEntete.setColspan(2);
        cellEntete.setHorizontalAlignment(PdfPTable.ALIGN_RIGHT);
        entete.addCell(cellEntete);
        cellEntete.setColspan(1);

        cellEntete.setPhrase(new Phrase("Date : " + dpf.dateCourante, font9N));
        cellEntete.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        entete.addCell(cellEntete);

        cellEntete.setPhrase(new Phrase(dpf.adresse, font9N));
        cellEntete.setColspan(2);
        cellEntete.setHorizontalAlignment(PdfPTable.ALIGN_RIGHT);
        entete.addCell(cellEntete);
        cellEntete.setColspan(1);
        cellEntete.setPhrase(new Phrase("", font9N));
        cellEntete.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        entete.addCell(cellEntete);
        cellEntete.setPhrase(new Phrase(dpf.compAdresse, font9N));
        cellEntete.setColspan(2);
        cellEntete.setHorizontalAlignment(PdfPTable.ALIGN_RIGHT);
        entete.addCell(cellEntete);
        cellEntete.setColspan(1);
        cellEntete.setPhrase(new Phrase("Page : " + currentPage + " / " + totalPages, font9N));
        cellEntete.setHorizontalAlignment(PdfPTable.ALIGN_LEFT);
        entete.addCell(cellEntete);
        cellEntete.setPhrase(new Phrase(dpf.codePostal + " " + dpf.ville , font9N));
        cellEntete.setColspan(2);
        cellEntete.setHorizontalAlignment(PdfPTable.ALIGN_RIGHT);
        entete.addCell(cellEntete);

        // From here each cell spans all three columns: the title, a 10-point spacer, the period
        // and the optional criteria.
        cellEntete.setPhrase(new Phrase("Palmar\u00E8s Fournisseur en " + dpf.monnaie, new Font(Font.HELVETICA, 16, Font.BOLD)));
        cellEntete.setColspan(3);
        cellEntete.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
        entete.addCell(cellEntete);

        cellEntete.setPhrase(new Phrase(""));
        cellEntete.setFixedHeight(10);
        entete.addCell(cellEntete);

        cellEntete.setPhrase(new Phrase("P\u00E9riode du " + dpf.debutPeriodeStr + " au " + dpf.finPeriodeStr, font9N));
        cellEntete.setMinimumHeight(0);
        cellEntete.setHorizontalAlignment(PdfPTable.ALIGN_CENTER);
        entete.addCell(cellEntete);

        // Criteria get a row only when non-empty; criteres must not be null.
        if (dpf.criteres.length() > 0)
        {
            cellEntete.setPhrase(new Phrase(dpf.criteres, font9N));
            entete.addCell(cellEntete);
        }

        PdfPCell cellBandeau = new PdfPCell(entete);
        cellBandeau.setPadding(10);
        bandeau.addCell(cellBandeau);

        return bandeau;
    }

    private PdfPTable makeEntetesColonnes() throws DocumentException
    {
        PdfPTable pptCols = new PdfPTable(nbCols);
        pptCols.setWidthPercentage(100);
        pptCols.setWidths(widthsCols);

        PdfPCell cell = new PdfPCell(pptCols.getDefaultCell());
        cell.setMinimumHeight(30);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);

        cell.setPhrase(new Phrase("Num\u00E9ro", font9G));
        pptCols.addCell(cell);

        cell.setPhrase(new Phrase("Fournisseur", font9G));
        pptCols.addCell(cell);

        cell.setPhrase(new Phrase("CA TTC", font9G));
        pptCols.addCell(cell);

        cell.setPhrase(new Phrase("CA HT", font9G));
        pptCols.addCell(cell);

        // One heading spans the group and amount columns, bringing the row to six cells.
        if (dpf.detail)
        {
            cell.setColspan(2);
            cell.setPhrase(new Phrase("D\u00E9tail par" + dpf.titreDetail, font9G));
            pptCols.addCell(cell);
        }

        return pptCols;
    }

    private PdfPTable makeFinPage()
    {
        PdfPTable pptFP = new PdfPTable(1);
        pptFP.setWidthPercentage(100);

        PdfPCell cell = new PdfPCell(pptFP.getDefaultCell());
        // A one-point-high cell with only its top border drawn acts as a horizontal rule.
        cell.setBorder(PdfPCell.TOP);

        cell.setPhrase(new Phrase(""));
        cell.setPaddingBottom(0);
        cell.setPaddingTop(0);

        cell.setFixedHeight(1);
        pptFP.addCell(cell);

        return pptFP;
    }

    private PdfPTable makeLine(LignePalmaresFournisseur lp) throws DocumentException
    {
        PdfPTable pptLine = new PdfPTable(nbCols);
        pptLine.setWidthPercentage(100);
        pptLine.setWidths(widthsCols);

        PdfPCell cell = new PdfPCell(pptLine.getDefaultCell());
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);

        // Rows flagged detailSeulement leave the four supplier columns blank so their group cells
        // still land in columns five and six.
        if (!lp.detailSeulement)
        {
            cell.setPhrase(new Phrase(lp.numero, font9N));
            pptLine.addCell(cell);

            cell.setPhrase(new Phrase(lp.fournisseur, font9N));
            pptLine.addCell(cell);

            // The reused cell keeps right alignment and padding for the CA HT cell, and for later
            // cells until they are reset.
            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setPaddingRight(4);

            cell.setPhrase(new Phrase(numFormat.format(lp.caTTC), font9N));
            pptLine.addCell(cell);

            cell.setPhrase(new Phrase(numFormat.format(lp.caHT), font9N));
            pptLine.addCell(cell);
        }
        else
        {
            // Cellules vides si detail seulement
            cell.setPhrase(new Phrase("", font9N));

            pptLine.addCell(cell);
            pptLine.addCell(cell);
            pptLine.addCell(cell);
            pptLine.addCell(cell);
        }

        // The label drops its right border and the amount its left, so the pair reads as one boxed
        // entry.
        if (dpf.detail)
        {
            cell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell.setBorder(PdfPCell.LEFT | PdfPCell.BOTTOM | PdfPCell.TOP);

            cell.setPhrase(new Phrase(lp.groupe, font9N));
            pptLine.addCell(cell);

            cell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell.setPaddingRight(4);
            cell.setBorder(PdfPCell.RIGHT | PdfPCell.BOTTOM | PdfPCell.TOP);

            cell.setPhrase(new Phrase(numFormat.format(lp.htGp), font9N));
            pptLine.addCell(cell);
        }

        return pptLine;
    }
}
