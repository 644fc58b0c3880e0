/*
 * Builds a paged PDF listing of clients with a number, a name, and turnover including and
 * excluding tax, from the lines of a DataPalmaresClient. When the data's detail flag is set, two
 * extra columns carry a group label and its pre-tax amount. Lines marked detailSeulement then
 * leave the four client columns blank so they read as sub-rows under a client. As a
 * MultiPagesDocument it supplies, for each page, a boxed title block with column titles as header,
 * a body row for a line index, and a thin rule as footer. The detail flag fixes column count and
 * widths in the constructor and is read again for titles and rows, so it must stay unchanged or
 * rows would no longer match nbCols.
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

public class PdfPalmaresClient extends MultiPagesDocument{

  private static final Font font9N = new Font(Font.HELVETICA, 9, Font.NORMAL);
  private static final Font font9G = new Font(Font.HELVETICA, 9, Font.BOLD);
  
  private DataPalmaresClient dpc;
  /**
   * Two-decimal format for all amounts: dot decimal, space thousands separator, a trailing space
   * on positives and a leading minus on negatives, so 1234.5 gives "1 234.50 " and -1234.5 gives
   * "-1 234.50".
   */
  private DecimalFormat numFormat = new DecimalFormat("0.00");  
  private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");  

  /**
   * Relative widths for setWidths, used for the titles and every row. Both sets sum to 100, so the
   * values are percentages, and the array length must match nbCols.
   */
  private int[] widthsCols;
  private int nbCols;
  
  public PdfPalmaresClient(String tempdir, DataPalmaresClient dpc){
    super(tempdir);

    this.dpc = dpc;

    // With detail there are six columns (number 14, client 28, TTC 14, HT 14, group 20, group
    // amount 10); otherwise four (20, 40, 20, 20).
    nbCols = dpc.detail ? 6 : 4;
    if (dpc.detail){
      int[] widths = new int[] {14, 28, 14, 14, 20, 10}; // 100%
      widthsCols = widths;
    }else{
      int[] widths = new int[] {20, 40, 20, 20}; // 100%
      widthsCols = widths;
    }
    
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
    // numLine indexes dpc.lignes directly, so it must lie between 0 and the list size minus one.
    LignePalmaresClient lp = dpc.lignes.get(numLine);
    return makeLine(lp);
  }

  @Override
  public PdfPTable emptyLine(float emptyHeight) throws DocumentException {
    PdfPTable pptSpace = new PdfPTable(nbCols);
    return pptSpace;
  }

  @Override
  public int nbLines() {
    return dpc.getNbLignes();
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
    // A borderless cell of fixed height makes a vertical gap of space points.
    PdfPTable pptSpace = new PdfPTable(1);
    pptSpace.setWidthPercentage(100f);
    PdfPCell cell = new PdfPCell(pptSpace.getDefaultCell());
    cell.setBorder(Rectangle.NO_BORDER);
    cell.setFixedHeight(space);
    cell.setPhrase(new Phrase(""));
    pptSpace.addCell(cell);
    return pptSpace;
  }
  
  public PdfPTable makeEntete() throws DocumentException{
    PdfPTable bandeau = new PdfPTable(1);
    bandeau.setWidthPercentage(100);
    PdfPTable entete = new PdfPTable(3);
    // One template cell is reused for every header cell, and each setting persists into later
    // addCell calls. That is why colspan goes back to 1 before each left cell and alignment is
    // reset every time. The first four rows each fill the three columns as one left cell plus a
    // right-aligned cell spanning two.
    PdfPCell cellEntete = new PdfPCell(entete.getDefaultCell());
    cellEntete.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cellEntete.setBorder(PdfPCell.NO_BORDER);
    cellEntete.setMinimumHeight(10f);
    cellEntete.setPhrase(new Phrase("Dossier : " + dpc.dossierId, font9N));
    entete.addCell(cellEntete);
    cellEntete.setPhrase(new Phrase(dpc.raisonSociale, font9N));
    cellEntete.setColspan(2);
    cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
    entete.addCell(cellEntete);
    cellEntete.setColspan(1);
    cellEntete.setPhrase(new Phrase("Date : " + dpc.dateCourante,font9N));
    cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
    entete.addCell(cellEntete);
    cellEntete.setPhrase(new Phrase(dpc.adresse, font9N));
    cellEntete.setColspan(2);
    cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
    entete.addCell(cellEntete);
    cellEntete.setColspan(1);
    // A blank left cell keeps the additional address line in the right-hand slot of the third row.
    cellEntete.setPhrase(new Phrase("",font9N));
    cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
    entete.addCell(cellEntete);
    cellEntete.setPhrase(new Phrase(dpc.compAdresse, font9N));
    cellEntete.setColspan(2);
    cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
    entete.addCell(cellEntete);
    cellEntete.setColspan(1);
    // Reads the inherited page counters at build time, so the text reflects the page being
    // produced when this is called.
    cellEntete.setPhrase(new Phrase("Page : " + currentPage + " / "+ totalPages,font9N));
    cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
    entete.addCell(cellEntete);
    cellEntete.setPhrase(new Phrase(dpc.codePostal + " " + dpc.ville, font9N));
    cellEntete.setColspan(2);
    cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
    entete.addCell(cellEntete);

    cellEntete.setPhrase(new Phrase("Palmarès Client en " + dpc.monnaie, 
                                    new Font(Font.HELVETICA, 16, Font.BOLD)));
    // The colspan stays 3 from here, so the title, the 10-point spacer, the period and the
    // criteria each take a whole row.
    cellEntete.setColspan(3);
    cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
    entete.addCell(cellEntete);
    
    cellEntete.setPhrase(new Phrase(""));
    cellEntete.setFixedHeight(10f);
    entete.addCell(cellEntete);

    cellEntete.setPhrase(new Phrase("Période du " + dpc.debutPeriodeStr + " au " + dpc.finPeriodeStr, font9N));
    cellEntete.setMinimumHeight(0f);
    cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
    entete.addCell(cellEntete);
    
    // criteres must be non-null because length() is called on it; an empty value adds no row.
    if (dpc.criteres.length() > 0){
      cellEntete.setPhrase(new Phrase(dpc.criteres, font9N));
      entete.addCell(cellEntete);
    }
    
    // Placing the inner table in a padded cell of a one-column table puts a 10-point margin around
    // the whole block.
    PdfPCell cellBandeau = new PdfPCell(entete);
    cellBandeau.setPadding(10f);
    bandeau.addCell(cellBandeau);
    
    return bandeau;
  }
  
  private PdfPTable makeEntetesColonnes() throws DocumentException{
    // Titles use the same widths as makeLine. With detail, the last title cell spans two columns,
    // so 4 + 2 cells fill the six columns.
    PdfPTable pptCols = new PdfPTable(nbCols);
    pptCols.setWidthPercentage(100);
    pptCols.setWidths(widthsCols);
    PdfPCell cell = new PdfPCell(pptCols.getDefaultCell());
    cell.setMinimumHeight(30f);
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
    cell.setPhrase(new Phrase("Numéro", font9G));
    pptCols.addCell(cell);
    cell.setPhrase(new Phrase("Client", font9G));
    pptCols.addCell(cell);
    cell.setPhrase(new Phrase("CA TTC", font9G));
    pptCols.addCell(cell);
    cell.setPhrase(new Phrase("CA HT", font9G));
    pptCols.addCell(cell);
    if (dpc.detail){
      cell.setColspan(2);
      cell.setPhrase(new Phrase("Détail par" + dpc.titreDetail , font9G));
      pptCols.addCell(cell);
    }
    return pptCols;
  }
  
  private PdfPTable makeFinPage(){
    // A 1-point-high cell with only a top border and no vertical padding draws a horizontal rule.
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
  
  
  private PdfPTable makeLine(LignePalmaresClient lp) throws DocumentException{
    // Each row gets four client cells, filled or blank, and with detail two more, so it holds 4 or
    // 6 cells and matches nbCols in both modes.
    PdfPTable pptLine = new PdfPTable(nbCols);
    pptLine.setWidthPercentage(100f);
    pptLine.setWidths(widthsCols);
    PdfPCell cell = new PdfPCell(pptLine.getDefaultCell());
    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

    if (!lp.detailSeulement){
      cell.setPhrase(new Phrase(lp.numero, font9N));
      pptLine.addCell(cell);
      cell.setPhrase(new Phrase(lp.client, font9N));
      pptLine.addCell(cell);
      // Right alignment and 4 points of right padding stay on the reused cell for both amounts.
      cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
      cell.setPaddingRight(4f);
      cell.setPhrase(new Phrase(numFormat.format(lp.caTTC), font9N));
      pptLine.addCell(cell);
      cell.setPhrase(new Phrase(numFormat.format(lp.caHT), font9N));
      pptLine.addCell(cell);    
    }else{
      // For detail-only lines, the same empty cell is added four times to keep the group columns
      // in place under the client row.
      cell.setPhrase(new Phrase("", font9N));
      pptLine.addCell(cell);
      pptLine.addCell(cell);
      pptLine.addCell(cell);
      pptLine.addCell(cell);
    }

    if (dpc.detail){
      cell.setHorizontalAlignment(Element.ALIGN_LEFT);
      // The group cell has no right border and the amount cell no left border, so the pair appears
      // as one box with no line between them.
      cell.setBorder(PdfPCell.TOP | PdfPCell.BOTTOM | PdfPCell.LEFT);
      cell.setPhrase(new Phrase(lp.groupe, font9N));
      pptLine.addCell(cell);
      cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
      cell.setPaddingRight(4f);
      cell.setBorder(PdfPCell.TOP | PdfPCell.RIGHT | PdfPCell.BOTTOM);
      cell.setPhrase(new Phrase(numFormat.format(lp.htGp), font9N));
      pptLine.addCell(cell);    
    }
   
    return pptLine;
  }
  
}
