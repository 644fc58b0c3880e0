/*
 * Renders the per-customer-account detail of a sales journal as a paginated iText PDF, reading
 * every value from one DataJournalVentes. The inherited page callbacks draw four things. The
 * headers show a framed banner and the column headings. Each body row shows account number,
 * customer and three amounts for djv.details at the given index. The footers are a thin rule.
 * nbLines supplies the row count from djv. Body rows, headings and filler rows all use the shared
 * nbCols and widthsCols, so their five columns line up from page to page.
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

import org.lordaria.util.pdf.MultiPagesDocument;
import org.lordaria.util.pdf.TableBuilder;
import org.lordaria.util.tools.DateTime;
import org.lordaria.util.FormatNombre;

public class PdfDetailCC extends MultiPagesDocument {

	private static final Font fontEnteteColonne = new Font(Font.HELVETICA, 10, Font.BOLD);
	private static final Font fontLine = new Font(Font.HELVETICA, 9, Font.NORMAL);
	private static final Font font9N = new Font(Font.HELVETICA, 9, Font.NORMAL);

	/**
	 * Formats each of the three amount columns in makeLine with the pattern "0.00".
	 */
	private FormatNombre fnMonetaire = new FormatNombre("0.00", true);

	private DataJournalVentes djv;
	/**
	 * These are relative widths that sum to 100, giving 15/25/20/20/20 percent. The array length
	 * must equal nbCols, or PdfPTable.setWidths throws DocumentException.
	 */
	private int[] widthsCols;
	private int nbCols;

	public PdfDetailCC(String tempdir, DataJournalVentes djv) throws Exception {
		super(tempdir);
		this.djv = djv;
		this.nbCols = 5;
		int[] widths = {15, 25, 20, 20, 20};
		this.widthsCols = widths;
	}
	
	public PdfPTable firstHeader() throws DocumentException {
		TableBuilder tb = new TableBuilder();
		tb.add(makeEntete());
		tb.add(makeSpace(5));
		tb.add(makeEntetesColonnes());
		return tb.getTable();
	}
	
	/**
	 * Ignores lastLine and rebuilds the whole first-page header. Every page therefore gets the
	 * same banner and headings, and the page number is read fresh on each build.
	 */
	public PdfPTable middleHeader(int lastLine) throws DocumentException {
		TableBuilder tb = new TableBuilder();
		tb.add(firstHeader());
		return tb.getTable();
	}
	
	/**
	 * Both footers draw only the closing rule, because the body cells have left and right borders
	 * but no bottom border.
	 */
	public PdfPTable lastFooter() throws DocumentException {
		TableBuilder tb = new TableBuilder();
		tb.add(makeFinPage());
		return tb.getTable();
	}
	
	public PdfPTable middleFooter(int nbLinesPage, int lastLine) throws DocumentException {
		TableBuilder tb = new TableBuilder();
		tb.add(makeFinPage());
		return tb.getTable();
	}
	
	/**
	 * numLine indexes djv.details directly, so it must be below nbLines().
	 */
	public PdfPTable bodyLine(int numLine) throws DocumentException {
		LigneDetailCompte ld = djv.details.get(numLine);
		return makeLine(ld);
	}
	
	/**
	 * Builds a filler row of nbCols empty cells at a fixed height of emptyHeight. The cells keep
	 * only their left and right borders, so the column rules continue down the unused part of a
	 * page.
	 */
	public PdfPTable emptyLine(float emptyHeight) throws DocumentException {
		PdfPTable pptSpace = new PdfPTable(nbCols);
		pptSpace.setWidthPercentage(100f);
		pptSpace.setWidths(widthsCols);
		PdfPCell cell = new PdfPCell(pptSpace.getDefaultCell());
		cell.setBorder(Rectangle.LEFT | Rectangle.RIGHT);
		cell.setPaddingBottom(0);
		cell.setPaddingTop(0);
		cell.setFixedHeight(emptyHeight);
		cell.setPhrase(new Phrase(""));
		// The same cell object is added nbCols times. iText's addCell adds a copy, so each column
		// gets its own identical cell.
		for (int i = 0; i < nbCols; i++) {
			pptSpace.addCell(cell);
		}
		return pptSpace;
	}
	
	public int nbLines() {
		return djv.getNbLignesDetails();
	}
	
	public int nbEx() {
		return 1;
	}
	
	/**
	 * Returns null every time.
	 */
	public Image imageFond() {
		return null;
	}
	
	/**
	 * Builds a borderless single cell whose fixed height sets a vertical gap. For example,
	 * makeSpace(5) in firstHeader puts 5 points between the banner and the column headings.
	 */
	private PdfPTable makeSpace(int space) {
		PdfPTable pptSpace = new PdfPTable(1);
		PdfPCell cell = new PdfPCell(pptSpace.getDefaultCell());
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setFixedHeight(space);
		cell.setPhrase(new Phrase(""));
		pptSpace.addCell(cell);
		return pptSpace;
	}
	
	/**
	 * Lays the banner out on a 3-column grid. Each info row is a left cell with colspan 1 plus a
	 * right-aligned cell with colspan 2. A single cellEntete is changed and re-added each time, so
	 * each setter affects only the cells added after it.
	 */
	private PdfPTable makeEntete() throws DocumentException {
		PdfPTable bandeau = new PdfPTable(1);
		bandeau.setWidthPercentage(100f);

		PdfPTable entete = new PdfPTable(3);
		
		PdfPCell cellEntete = new PdfPCell(entete.getDefaultCell());
		cellEntete.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cellEntete.setBorder(Rectangle.NO_BORDER);
		cellEntete.setMinimumHeight(10f);
		
		cellEntete.setPhrase(new Phrase("Dossier : " + djv.dossierId, font9N));
		entete.addCell(cellEntete);
		cellEntete.setPhrase(new Phrase(djv.raisonSociale, font9N));
		cellEntete.setColspan(2);
		cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
		entete.addCell(cellEntete);
		
		// Colspan must go back to 1 here. If it stayed at 2, the left cell would take two columns
		// and push that row's right cell onto the next row.
		cellEntete.setColspan(1);
		cellEntete.setPhrase(new Phrase("Edité le " + DateTime.formatTime(djv.dateCourante, "dd/MM/yyyy \ufffd HH:mm"), font9N));
		cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
		entete.addCell(cellEntete);
		cellEntete.setPhrase(new Phrase(djv.adresse, font9N));
		cellEntete.setColspan(2);
		cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
		entete.addCell(cellEntete);
		
		// This empty left cell keeps compAdresse in the right two columns of its own row.
		cellEntete.setPhrase(new Phrase("", font9N));
		cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
		entete.addCell(cellEntete);
		cellEntete.setPhrase(new Phrase(djv.compAdresse, font9N));
		cellEntete.setColspan(2);
		cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
		entete.addCell(cellEntete);
		
		cellEntete.setColspan(1);
		// currentPage and totalPages are read when the header is built, so the header has to be
		// rebuilt for each page to show the right number.
		cellEntete.setPhrase(new Phrase("Page : " + currentPage + " / " + totalPages, font9N));
		cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
		entete.addCell(cellEntete);
		cellEntete.setPhrase(new Phrase(djv.codePostal + " " +  djv.ville, font9N));
		cellEntete.setColspan(2);
		cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
		entete.addCell(cellEntete);

		cellEntete.setPhrase(new Phrase("Journal des ventes en " + djv.monnaie, new Font(Font.HELVETICA, 16, Font.BOLD)));
		cellEntete.setColspan(3);
		cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
		entete.addCell(cellEntete);
		// This is a spacer with colspan 3 and a fixed height of 10. The fixed height stays set on
		// the period and title cells added after it.
		cellEntete.setPhrase(new Phrase(""));
		cellEntete.setFixedHeight(10f);
		entete.addCell(cellEntete);

		cellEntete.setPhrase(new Phrase("Période du " + DateTime.formatTime(djv.dateDebut, "dd/MM/yyyy") + " au " + DateTime.formatTime(djv.dateFin, "dd/MM/yyyy"), font9N));
		cellEntete.setMinimumHeight(0f);
		cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
		entete.addCell(cellEntete);
		
		cellEntete.setPhrase(new Phrase("Détail par comptes clients", font9N));
		entete.addCell(cellEntete);
		
		// Nests the three-column grid inside one cell with 10 points of padding, which gives the
		// banner its margin.
		PdfPCell cellBandeau = new PdfPCell(entete);
		cellBandeau.setPadding(10f);
		
		bandeau.addCell(cellBandeau);
		return bandeau;
	}

	private PdfPTable makeEntetesColonnes() throws DocumentException {
		PdfPTable pptCols = new PdfPTable(nbCols);
		pptCols.setWidthPercentage(100f);
		pptCols.setWidths(widthsCols);

		PdfPCell cell = new PdfPCell(pptCols.getDefaultCell());
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPaddingBottom(4);
		cell.setMinimumHeight(40f);
		
		// Only the phrase changes between the five headings. Border, centring, padding and the
		// 40-point minimum height stay the same for all of them.
		cell.setPhrase(new Phrase("N\ufffd Compte", fontEnteteColonne));
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Client", fontEnteteColonne));
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Montant HT", fontEnteteColonne));
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Montant TVA", fontEnteteColonne));
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Montant TTC", fontEnteteColonne));
		pptCols.addCell(cell);

		return pptCols;
	}
	
	/**
	 * A 1-point cell with only a top border draws a full-width horizontal rule.
	 */
	private PdfPTable makeFinPage() {
		PdfPTable pptFP = new PdfPTable(1);
		pptFP.setWidthPercentage(100f);
		PdfPCell cell = new PdfPCell(pptFP.getDefaultCell());
		cell.setBorder(Rectangle.TOP);
		cell.setPhrase(new Phrase(""));
		cell.setPaddingBottom(0);
		cell.setPaddingTop(0);
		cell.setFixedHeight(1f);
		pptFP.addCell(cell);
		return pptFP;
	}
	
	/**
	 * The first two columns are left-aligned with 5 points of left padding. The right alignment
	 * and 3-point right padding are set before the HT cell, so they apply only to the last three,
	 * which are the amount columns.
	 */
	private PdfPTable makeLine(LigneDetailCompte ld) throws DocumentException {
		PdfPTable pptLine = new PdfPTable(nbCols);
		pptLine.setWidthPercentage(100f);
		pptLine.setWidths(widthsCols);

		PdfPCell cell = new PdfPCell(pptLine.getDefaultCell());
		cell.setBorder(Rectangle.LEFT | Rectangle.RIGHT);
		cell.setPaddingLeft(5);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);

		cell.setPhrase(new Phrase(ld.numCompte, fontLine));
		pptLine.addCell(cell);
		cell.setPhrase(new Phrase(ld.tiers, fontLine));
		pptLine.addCell(cell);
		cell.setPaddingRight(3);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setPhrase(new Phrase(fnMonetaire.get(ld.montantHT), fontLine));
		pptLine.addCell(cell);
		cell.setPhrase(new Phrase(fnMonetaire.get(ld.montantTVA), fontLine));
		pptLine.addCell(cell);
		cell.setPhrase(new Phrase(fnMonetaire.get(ld.montantTTC), fontLine));
		pptLine.addCell(cell);

		return pptLine;
	}
	
}
