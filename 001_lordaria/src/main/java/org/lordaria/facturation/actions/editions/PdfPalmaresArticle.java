/*
 * Builds a paged PDF listing with one row per article, showing a reference, a designation, a
 * quantity and a pre-tax turnover taken from the lines of a DataPalmaresArticle. As a
 * MultiPagesDocument it supplies the parts of each page: a header made of a boxed title block,
 * spacing and the column titles; a body row for a given line index; and a thin rule as footer. The
 * header is rebuilt on each call, so its page counter reads the inherited currentPage and
 * totalPages at that moment. Column count and widths are fixed in the constructor and shared by
 * the column titles and every row, which keeps them aligned.
 */
package org.lordaria.facturation.actions.editions;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

import org.lordaria.util.pdf.MultiPagesDocument;
import org.lordaria.util.pdf.TableBuilder;

public class PdfPalmaresArticle extends MultiPagesDocument{

  private static final Font font9N = new Font(Font.HELVETICA, 9, Font.NORMAL);
  private static final Font font9G = new Font(Font.HELVETICA, 9, Font.BOLD);
 
  /**
   * Source of the header fields and of the row list; headers and rows read it each time they are
   * built.
   */
  private DataPalmaresArticle dpa;
  /**
   * Relative widths passed to setWidths for both the column titles and each row; they sum to 100,
   * so each value is a percentage of the table width, and the array length must equal nbCols.
   */
  private int[] widthsCols;
  private int nbCols;
    
  private DecimalFormat numFormat = new DecimalFormat("0.00");  
  private DecimalFormat numFormat4 = new DecimalFormat("0.####");  
  private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");  
  
  public PdfPalmaresArticle(String tempdir, DataPalmaresArticle dpa) throws Exception{
    super(tempdir);

    this.dpa = dpa;

    // Four columns: reference 20, article 45, quantity 15, turnover 20.
    nbCols = 4;
    int[] widths = new int[] {20, 45, 15, 20}; // 100%
    widthsCols = widths;
    
    
    // Both formats share these symbols, with a dot as decimal separator and a space as thousands
    // separator. Positives get a trailing space and negatives a leading minus with no suffix, so
    // numFormat prints 1234.5 as "1 234.50 " and -1234.5 as "-1 234.50".
    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
    dfs.setDecimalSeparator('.');
    dfs.setGroupingSeparator(' ');
    numFormat.setDecimalFormatSymbols(dfs);
    numFormat.setNegativeSuffix("");
    numFormat.setNegativePrefix("-");
    numFormat.setPositiveSuffix(" ");
    numFormat.setGroupingUsed(true);
    numFormat.setGroupingSize(3);
    
    // numFormat4 keeps up to four decimals and drops trailing zeros, so a quantity of 3 prints "3
    // " and 1234.5 prints "1 234.5 ".
    numFormat4.setDecimalFormatSymbols(dfs);
    numFormat4.setNegativeSuffix("");
    numFormat4.setNegativePrefix("-");
    numFormat4.setPositiveSuffix(" ");
    numFormat4.setGroupingUsed(true);
    numFormat4.setGroupingSize(3);
  }

  @Override
  public PdfPTable firstHeader() throws DocumentException {
    TableBuilder tb = new TableBuilder();
    tb.add(makeEntete());
    tb.add(makeSpace(10));
    tb.add(makeEntetesColonnes());
    tb.add(makeSpace(5));
    return tb.getTable();
  }

  @Override
  public PdfPTable middleHeader(int lastLine) throws DocumentException {
    TableBuilder tb = new TableBuilder();
    tb.add(firstHeader());
    return tb.getTable();
  }

  @Override
  public PdfPTable lastFooter() throws DocumentException {
    TableBuilder tb = new TableBuilder();
    if (nbLines() > 0){
      tb.add(makeFinPage());
    }
    return tb.getTable();
  }

  @Override
  public PdfPTable middleFooter(int nbLinesPage, int lastLine) throws DocumentException {
    TableBuilder tb = new TableBuilder();
    tb.add(makeFinPage());
    return tb.getTable();
  }

  
  @Override
  public PdfPTable bodyLine(int numLine) throws DocumentException {
    // numLine is used directly as an index into dpa.lignes, so it must lie between 0 and the list
    // size minus one.
    LignePalmaresArticle lp = dpa.lignes.get(numLine);
    return makeLine(lp);
  }

  @Override
  public PdfPTable emptyLine(float emptyHeight) throws DocumentException {
    PdfPTable pptSpace = new PdfPTable(nbCols);
    return pptSpace;
  }

  @Override
  public int nbLines() {
    return dpa.getNbLignes();
  }


  @Override
  public int nbEx() {
    return 1;
  }
  
  @Override
  public Image imageFond(){
    return null;
  }
  
  
  // **** *****  *****  ****  ***** fonctions annexes ******  ****** **** 
  private PdfPTable makeSpace(int space){
    // A single borderless cell of fixed height gives a vertical gap of space points across the
    // full width.
    PdfPTable pptSpace = new PdfPTable(1);
    pptSpace.setWidthPercentage(100f);
    PdfPCell cell = new PdfPCell(pptSpace.getDefaultCell());
    cell.setBorder(Rectangle.NO_BORDER);
    cell.setFixedHeight(space);
    cell.setPhrase(new Phrase(""));
    pptSpace.addCell(cell);
    return pptSpace;
  }
  
  private PdfPTable makeEntete() throws DocumentException{
    PdfPTable bandeau = new PdfPTable(1);
    bandeau.setWidthPercentage(100);
    PdfPTable entete = new PdfPTable(3);
    // One cell is reused as a template for every header cell, and each setting stays on it for
    // later addCell calls. For that reason colspan is set back to 1 before each left-hand cell and
    // the alignment is switched each time. Each of the first four rows pairs a one-column left
    // cell with a right-aligned cell spanning two columns, which fills the three columns.
    PdfPCell cellEntete = new PdfPCell(entete.getDefaultCell());
    cellEntete.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cellEntete.setBorder(PdfPCell.NO_BORDER);
    cellEntete.setMinimumHeight(10f);
    cellEntete.setPhrase(new Phrase("Dossier : " + dpa.dossierId, font9N));
    entete.addCell(cellEntete);
    cellEntete.setPhrase(new Phrase(dpa.raisonSociale, font9N));
    cellEntete.setColspan(2);
    cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
    entete.addCell(cellEntete);
    cellEntete.setColspan(1);
    cellEntete.setPhrase(new Phrase("Date : " + dpa.dateCourante,font9N));
    cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
    entete.addCell(cellEntete);
    cellEntete.setPhrase(new Phrase(dpa.adresse, font9N));
    cellEntete.setColspan(2);
    cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
    entete.addCell(cellEntete);
    cellEntete.setColspan(1);
    // The left slot of the third row stays blank so the address lines keep their place on the
    // right.
    cellEntete.setPhrase(new Phrase("",font9N));
    cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
    entete.addCell(cellEntete);
    cellEntete.setPhrase(new Phrase(dpa.compAdresse, font9N));
    cellEntete.setColspan(2);
    cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
    entete.addCell(cellEntete);
    cellEntete.setColspan(1);
    // currentPage and totalPages are inherited and read now, so the text shows their values at the
    // time the header is built.
    cellEntete.setPhrase(new Phrase("Page : " + currentPage + " / "+ totalPages,font9N));
    cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
    entete.addCell(cellEntete);
    cellEntete.setPhrase(new Phrase(dpa.codePostal + " " + dpa.ville, font9N));
    cellEntete.setColspan(2);
    cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
    entete.addCell(cellEntete);

    cellEntete.setPhrase(new Phrase("Palmarès Article en " + dpa.monnaie, 
                                    new Font(Font.HELVETICA, 16, Font.BOLD)));
    // From here on the colspan stays 3, so the title, the 10-point spacer, the period and the
    // criteria each take a full row.
    cellEntete.setColspan(3);
    cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
    entete.addCell(cellEntete);
    
    cellEntete.setPhrase(new Phrase(""));
    cellEntete.setFixedHeight(10f);
    entete.addCell(cellEntete);

    cellEntete.setPhrase(new Phrase("Période du " + dpa.debutPeriodeStr + " au " + dpa.finPeriodeStr, font9N));
    cellEntete.setMinimumHeight(0f);
    cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
    entete.addCell(cellEntete);
    
    // criteres must not be null, since length() is called on it; an empty string adds no row.
    if (dpa.criteres.length() > 0){
      cellEntete.setPhrase(new Phrase(dpa.criteres, font9N));
      entete.addCell(cellEntete);
    }
    
    // Wrapping the inner table in a cell of a one-column table lets the 10-point padding surround
    // the whole block.
    PdfPCell cellBandeau = new PdfPCell(entete);
    cellBandeau.setPadding(10f);
    bandeau.addCell(cellBandeau);
    
    return bandeau;
  }
  
  private PdfPTable makeEntetesColonnes() throws DocumentException{
    // The column titles share widthsCols with makeLine so each heading sits over its values.
    PdfPTable pptCols = new PdfPTable(nbCols);
    pptCols.setWidthPercentage(100);
    pptCols.setWidths(widthsCols);
    PdfPCell cell = new PdfPCell(pptCols.getDefaultCell());
    cell.setMinimumHeight(30f);
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
    cell.setPhrase(new Phrase("Référence", font9G));
    pptCols.addCell(cell);
    cell.setPhrase(new Phrase("Article", font9G));
    pptCols.addCell(cell);
    cell.setPhrase(new Phrase("Quantité", font9G));
    pptCols.addCell(cell);
    cell.setPhrase(new Phrase("CA HT", font9G));
    pptCols.addCell(cell);
    return pptCols;
  }
  
  private PdfPTable makeFinPage(){
    // A 1-point-high cell with only its top border and no vertical padding draws a horizontal rule
    // across the full width.
    PdfPTable pptFP = new PdfPTable(1);
    pptFP.setWidthPercentage(100f);
    PdfPCell cell = new PdfPCell(pptFP.getDefaultCell());
    cell.setBorder(PdfPCell.TOP);
    cell.setPhrase(new Phrase(""));
    cell.setPaddingBottom(0f);
    cell.setPaddingTop(0f);
    cell.setFixedHeight(1f);
    pptFP.addCell(cell);
    return pptFP;
  }
  
  
  private PdfPTable makeLine(LignePalmaresArticle lp) throws  DocumentException {
    // The text columns keep the default alignment. From the quantity on, the cell is right-aligned
    // with 4 points of right padding, and both settings stay on the reused cell for the turnover
    // cell too.
    PdfPTable pptLine = new PdfPTable(nbCols);
    pptLine.setWidthPercentage(100f);
    pptLine.setWidths(widthsCols);
    PdfPCell cell = new PdfPCell(pptLine.getDefaultCell());
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

    cell.setPhrase(new Phrase(lp.numero, font9N));
    pptLine.addCell(cell);
    cell.setPhrase(new Phrase(lp.designation, font9N));
    pptLine.addCell(cell);
    cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
    cell.setPaddingRight(4f);
    cell.setPhrase(new Phrase(numFormat4.format(lp.qte), font9N));
    pptLine.addCell(cell);
    cell.setPhrase(new Phrase(numFormat.format(lp.caHT), font9N));
    pptLine.addCell(cell);    
   
    return pptLine;
  }
  
}
