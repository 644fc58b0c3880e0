/*
 * Builds a PDF report of specific-tariff changes, one table row per LigneTarifSpecifique in
 * id.lignesTarifsSpecifiques, by supplying the page callbacks of MultiPagesDocument. The
 * constructor fixes the column count and widths once, adding two purchase-price columns only when
 * id.element is 4. makeEntetesColonnes and makeLine test the same flag, so headings and data cells
 * stay aligned with widthsCols. Every page carries the same header (company banner, title, column
 * headings) and the same footer (legal line), because the middle variants delegate to firstHeader
 * and lastFooter.
 */
package org.lordaria.facturation.actions.majtarifs;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.lordaria.util.pdf.MultiPagesDocument;
import org.lordaria.util.pdf.PdfWidths;
import org.lordaria.util.pdf.TableBuilder;

public class PdfMajTarifsSpec extends MultiPagesDocument
{
	//Attributs
	private static final Font fontLine = new Font(Font.HELVETICA, 8, Font.NORMAL);
	private static final Font fontColonne = new Font(Font.HELVETICA, 8, Font.BOLD);
	private static final Font fontTitre = new Font(Font.HELVETICA, 16, Font.BOLD, Color.WHITE);
	private static final Font fontLegale = new Font(Font.HELVETICA, 7, Font.NORMAL);
	
	private DataMajTarifs id; //Informations à charger sur la page
	
	/**
	 * Both are set once in the constructor. Any table given widthsCols must have exactly nbCols
	 * columns, or PdfPTable.setWidths throws a DocumentException.
	 */
	private float widthsCols[];
	private int nbCols;

	/**
	 * With the symbols set in the constructor, 1234.5 prints as "1 234.50 " with a trailing space,
	 * and -1234.5 prints as "-1 234.50".
	 */
	private DecimalFormat numFormat = new DecimalFormat("0.00");
	/**
	 * Used only for the capital in the legal line, where trailing zeros are dropped: 15000 gives
	 * "15 000" and 1234.5 gives "1 234.5".
	 */
	private DecimalFormat numFormatCap = new DecimalFormat("0.##");
	
	
	//Constructeurs
	public PdfMajTarifsSpec(String tempdir, DataMajTarifs id) throws Exception
	{
		super(tempdir);
		
		this.id = id;
		
		// Fixing the separators means the decimal point and thousands separator do not follow the
		// JVM default locale.
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		dfs.setGroupingSeparator(' ');
		numFormat.setDecimalFormatSymbols(dfs);
		// Positive numbers get a trailing space and negatives do not. Right-aligned positive and
		// negative values therefore end at different offsets.
		numFormat.setNegativeSuffix("");
		numFormat.setNegativePrefix("-");
		numFormat.setPositiveSuffix(" ");
		numFormat.setGroupingUsed(true);
		numFormat.setGroupingSize(3);
		
		numFormatCap.setDecimalFormatSymbols(dfs);
		numFormatCap.setGroupingUsed(true);
		numFormatCap.setGroupingSize(3);
		
		//Définition des colonnes du tableau
		PdfWidths pw = new PdfWidths();
		
		//Colonnes conservées en toutes circonstances
		pw.addColonneVariableMin(1, 10); //Réf. Article
		pw.addColonneVariableMin(1, 10); //Réf. Client
		pw.addColonneVariableMin(1, 10); //Raison Sociale
		
		//Colonnes facultatives affichées si modification des prix d'achat
		if (id.element == 4)
		{
			pw.addColonneVariableMin(1, 10); //Ancien Prix d'Achat
			pw.addColonneVariableMin(1, 10); //Nouveau Prix d'Achat
		}
		
		//Colonnes conservées en toutes circonstances
		pw.addColonneVariableMin(1, 10); //Ancien Coeff
		pw.addColonneVariableMin(1, 10); //Nouveau Coeff
		pw.addColonneVariableMin(1, 10); //Ancien Prix HT
		pw.addColonneVariableMin(1, 10); //Nouveau Prix HT
		pw.addColonneVariableMin(1, 10); //Ancien Prix TTC
		pw.addColonneVariableMin(1, 10); //Nouveau Prix TTC
		pw.addColonneVariableMin(1, 10); //Ancienne Marge
		pw.addColonneVariableMin(1, 10); //Nouvelle Marge
		
		// Read only after every column has been added, so the count and the widths array describe
		// the same set of columns.
		nbCols = pw.getNbCols();
		widthsCols = pw.getWidthsCols();
	}
	
	
	//Méthodes
	public PdfPTable firstHeader() throws DocumentException
	{
		// Stacks banner, 10pt gap, title, 5pt gap and column headings into one table, so the page
		// body starts directly under the headings.
		TableBuilder tb = new TableBuilder();
		
		tb.add(makeEntete());
		tb.add(makeSpace(10));
		tb.add(makeTitre());
		tb.add(makeSpace(5));
		tb.add(makeEntetesColonnes());
		
		return tb.getTable();
	}

	/**
	 * lastLine is ignored. Later pages get the same full header as the first, and only the page
	 * number in makeEntete can differ.
	 */
	public PdfPTable middleHeader(int lastLine) throws DocumentException
	{
		TableBuilder tb = new TableBuilder();
		
		tb.add(firstHeader());
		
		return tb.getTable();
	}

	public PdfPTable lastFooter() throws DocumentException
	{
		TableBuilder tb = new TableBuilder();
		
		tb.add(makeSpace(3));
		tb.add(makeInfosLegales());
		
		return tb.getTable();
	}

	/**
	 * Both parameters are ignored, so every page ends with the same 3pt gap and legal line.
	 */
	public PdfPTable middleFooter(int nbLinesPage, int lastLine) throws DocumentException
	{
		TableBuilder tb = new TableBuilder();
		
		tb.add(lastFooter());
		
		return tb.getTable();
	}

	public PdfPTable bodyLine(int numLine) throws DocumentException
	{
		// numLine goes straight to lignesTarifsSpecifiques.get, so the caller's line numbering
		// must match that list's indexing. nbLines reports the count through
		// getNbLignesTarifsSpec.
		LigneTarifSpecifique lts = id.lignesTarifsSpecifiques.get(numLine);
		
		return makeLine(lts);
	}

	public PdfPTable emptyLine(float emptyHeight) throws DocumentException
	{
		// A filler row uses the data columns and widths, so its top borders line up with the grid
		// of the rows above it.
		PdfPTable pptSpace = new PdfPTable(nbCols);
		pptSpace.setWidthPercentage(100);
		pptSpace.setWidths(widthsCols);
		
		// One cell object is added nbCols times. This relies on PdfPTable.addCell copying the
		// cell, the same pattern used by the other builders when they change a cell between adds.
		PdfPCell cell = new PdfPCell(pptSpace.getDefaultCell());
		cell.setBorder(Rectangle.TOP);
		cell.setPaddingBottom(0);
		cell.setPaddingTop(0);
		cell.setFixedHeight(emptyHeight);
		cell.setPhrase(new Phrase(""));
		
		for (int i=0; i<nbCols; i++)
			pptSpace.addCell(cell);
		
		return pptSpace;
	}

	public int nbLines()
	{
		return id.getNbLignesTarifsSpec();
	}

	public int nbEx()
	{
		return 1;
	}

	public Image imageFond() 
	{
		return null;
	}
	
	private PdfPTable makeSpace(int space)
	{
		// The width percentage keeps the library default. That does not show, because the single
		// cell has no border and no text and only adds vertical space.
		PdfPTable pptSpace = new PdfPTable(1);
		
		PdfPCell cell = new PdfPCell(pptSpace.getDefaultCell());
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setFixedHeight(space);
		cell.setPhrase(new Phrase(""));
		pptSpace.addCell(cell);
		
		return pptSpace;
	}

	private PdfPTable makeEntete() throws DocumentException
	{
		//Bandeau entête
		PdfPTable bandeau = new PdfPTable(1);
		bandeau.setWidthPercentage(100);
		
		//Coordonnées de la société
		PdfPTable entete = new PdfPTable(3);
		
		PdfPCell cellEntete = new PdfPCell(entete.getDefaultCell());
		cellEntete.setVerticalAlignment(Paragraph.ALIGN_MIDDLE);
		cellEntete.setBorder(Rectangle.NO_BORDER);
		cellEntete.setMinimumHeight(10);
		
		cellEntete.setPhrase(new Phrase("Dossier : "+id.dossierId, fontLine));
		entete.addCell(cellEntete);
		
		cellEntete.setPhrase(new Phrase(id.raisonSociale, fontLine));
		cellEntete.setColspan(2);
		cellEntete.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
		entete.addCell(cellEntete);
		cellEntete.setColspan(1);
		
		cellEntete.setPhrase(new Phrase("Date : "+id.dateCourante, fontLine));
		cellEntete.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
		entete.addCell(cellEntete);
		
		cellEntete.setPhrase(new Phrase(id.adresse, fontLine));
		cellEntete.setColspan(2);
		cellEntete.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
		entete.addCell(cellEntete);
		
		cellEntete.setPhrase(new Phrase("", fontLine));
		cellEntete.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
		entete.addCell(cellEntete);
		
		cellEntete.setPhrase(new Phrase(id.compAdresse, fontLine));
		cellEntete.setColspan(2);
		cellEntete.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
		entete.addCell(cellEntete);
		cellEntete.setColspan(1);
		
		// currentPage and totalPages are inherited from MultiPagesDocument, and their values at
		// the moment the header is built are printed.
		cellEntete.setPhrase(new Phrase("Page : "+currentPage+" / "+totalPages, fontLine));
		cellEntete.setHorizontalAlignment(Paragraph.ALIGN_LEFT);
		entete.addCell(cellEntete);
		
		cellEntete.setPhrase(new Phrase(id.codePostal+" "+id.ville, fontLine));
		cellEntete.setColspan(2);
		cellEntete.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
		entete.addCell(cellEntete);
				
		PdfPCell cellBandeau = new PdfPCell(entete);
		cellBandeau.setPadding(10);
		
		bandeau.addCell(cellBandeau);
		
		return bandeau;
	}
	
	private PdfPTable makeTitre()
	{
		// A 30pt grey band with the white 16pt bold title centred in it. The 5pt bottom padding
		// lifts the text within the fixed height.
		PdfPTable pptTitre = new PdfPTable(1);
		pptTitre.setWidthPercentage(100);
		
		PdfPCell cell = new PdfPCell(pptTitre.getDefaultCell());
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setBackgroundColor(new Color(175, 175, 175));
		cell.setVerticalAlignment(Paragraph.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
		cell.setFixedHeight(30);
		cell.setPaddingBottom(5);
		
		cell.setPhrase(new Phrase("MISE  A  JOUR  DES  TARIFS  SPECIFIQUES", fontTitre));
		
		pptTitre.addCell(cell);
		
		return pptTitre;
	}
	
	private PdfPTable makeEntetesColonnes() throws DocumentException
	{
		PdfPTable pptCols = new PdfPTable(nbCols);
		pptCols.setWidthPercentage(100);
		pptCols.setWidths(widthsCols);
		
		PdfPCell cell = new PdfPCell(pptCols.getDefaultCell());
		// A 30pt minimum height leaves room for headings that wrap onto two lines in narrow
		// columns.
		cell.setMinimumHeight(30);
		cell.setVerticalAlignment(Paragraph.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
		
		//Références Article / Client / Raison Sociale
		cell.setPhrase(new Phrase("Code Article", fontColonne));
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Réf. Client", fontColonne));
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Raison Sociale", fontColonne));
		pptCols.addCell(cell);
		
		//Prix d'Achat (si modification)
		if (id.element == 4)
		{
			cell.setPhrase(new Phrase("Anc. Prix Achat (€)", fontColonne));
			pptCols.addCell(cell);
			cell.setPhrase(new Phrase("Nv. Prix Achat (€)", fontColonne));
			pptCols.addCell(cell);
		}
		
		//Coeff / Prix HT / Prix TTC / Marge
		cell.setPhrase(new Phrase("Anc. Coeff", fontColonne));
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Nv. Coeff", fontColonne));
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Anc. Prix HT (€)", fontColonne));
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Nv. Prix HT (€)", fontColonne));
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Anc. Prix TTC (€)", fontColonne));
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Nv. Prix TTC (€)", fontColonne));
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Anc. Marge (%)", fontColonne));
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Nv. Marge (%)", fontColonne));
		pptCols.addCell(cell);
		
		return pptCols;
	}
	
	private PdfPTable makeLine(LigneTarifSpecifique lts) throws DocumentException
	{
		PdfPTable pptLine = new PdfPTable(nbCols);
		pptLine.setWidthPercentage(100);
		pptLine.setWidths(widthsCols);
		
		PdfPCell cell = new PdfPCell(pptLine.getDefaultCell());
		cell.setVerticalAlignment(Paragraph.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
		
		cell.setPhrase(new Phrase(lts.refArticle, fontLine));
		pptLine.addCell(cell);
		cell.setPhrase(new Phrase(lts.refClient, fontLine));
		pptLine.addCell(cell);
		cell.setPhrase(new Phrase(lts.raisonSociale, fontLine));
		pptLine.addCell(cell);
		// Every cell from this point on is right-aligned, so all numeric columns line up on their
		// last digit while the three text columns stay centred.
		cell.setHorizontalAlignment(Paragraph.ALIGN_RIGHT);
		
		if (id.element == 4)
		{
			cell.setPhrase(new Phrase(numFormat.format(lts.ancPrixAchat), fontLine));
			pptLine.addCell(cell);
			cell.setPhrase(new Phrase(numFormat.format(lts.nvPrixAchat), fontLine));
			pptLine.addCell(cell);
		}
		
		// Coefficients use the same two-decimal format as prices, so 1.5 prints as "1.50 ".
		cell.setPhrase(new Phrase(numFormat.format(lts.ancCoeff), fontLine));
		pptLine.addCell(cell);
		cell.setPhrase(new Phrase(numFormat.format(lts.nvCoeff), fontLine));
		pptLine.addCell(cell);
		cell.setPhrase(new Phrase(numFormat.format(lts.ancPrixHT), fontLine));
		pptLine.addCell(cell);
		cell.setPhrase(new Phrase(numFormat.format(lts.nvPrixHT), fontLine));
		pptLine.addCell(cell);
		cell.setPhrase(new Phrase(numFormat.format(lts.ancPrixTTC), fontLine));
		pptLine.addCell(cell);
		cell.setPhrase(new Phrase(numFormat.format(lts.nvPrixTTC), fontLine));
		pptLine.addCell(cell);
		// Margins are printed as stored, with no scaling, so the values must already be in the
		// unit shown by the "(%)" heading.
		cell.setPhrase(new Phrase(numFormat.format(lts.ancMarge), fontLine));
		pptLine.addCell(cell);
		cell.setPhrase(new Phrase(numFormat.format(lts.nvMarge), fontLine));
		pptLine.addCell(cell);
		
		return pptLine;
	}
	
	private PdfPTable makeInfosLegales()
	{
		//Bandeau infos légales
		PdfPTable pptLegales = new PdfPTable(1);
		pptLegales.setWidthPercentage(100);
		
		PdfPCell cell = new PdfPCell(pptLegales.getDefaultCell());
		cell.setVerticalAlignment(Paragraph.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(Paragraph.ALIGN_CENTER);
		cell.setBorder(Rectangle.NO_BORDER);
		
		// The capital clause appears only when id.capital is above zero. For example, 15000 adds "
		// au capital de 15 000 Euros", while 0 or a negative value omits it.
		cell.setPhrase(new Phrase(id.raisonSociale+" - "+id.typeSociete+(id.capital>0 ? " au capital de "+numFormatCap.format(id.capital)+" Euros" : "")+" - immatriculée au RCS "+id.rcs+" "+id.siren+" - N\ufffd TVA : "+id.tvaIntra, fontLegale));

		pptLegales.addCell(cell);
		
		return pptLegales;
	}
}
