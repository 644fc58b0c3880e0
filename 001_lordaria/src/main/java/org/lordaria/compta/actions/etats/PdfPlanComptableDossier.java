/*
 * Builds a PDF report of a dossier's chart of accounts as a four-column table: account number,
 * label, type and counterpart account. The constructor fixes the shared column widths, and the
 * first-page header, repeated column headings, blank rows and data rows all reuse them so their
 * columns line up. The first page gets a block with the dossier name, date and page counter beside
 * the company address, then a titled band, then the column headings. Later pages repeat only the
 * headings, and each data row is read by index from the supplied DataPlanComptableDossier.
 */
package org.lordaria.compta.actions.etats;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

import org.lordaria.util.pdf.MultiPagesDocument;
import org.lordaria.util.pdf.PdfWidths;
import org.lordaria.util.pdf.TableBuilder;

public class PdfPlanComptableDossier extends MultiPagesDocument {
	//Fonts
	private static final Font fontAdrFacture = new Font(Font.HELVETICA, 11, Font.BOLD);
	
	private static final Font fontAdrSociete = new Font(Font.HELVETICA, 10, Font.NORMAL);
	private static final Font fontAdrSocieteGras = new Font(Font.HELVETICA, 11, Font.BOLD);
	
	private static final Font fontAdrLiv = new Font(Font.HELVETICA, 8, Font.NORMAL);
	private static final Font fontAdrContact = new Font(Font.HELVETICA, 7, Font.NORMAL);
	
	private static final Font fontTitre = new Font(Font.HELVETICA, 16, Font.BOLD, Color.white);
	private static final Font fontWeb = new Font(Font.HELVETICA, 10, Font.ITALIC);
	
	private static final Font fontCadre1 = new Font(Font.HELVETICA, 10, Font.BOLD);
	private static final Font fontCadre1Petit = new Font(Font.HELVETICA, 8, Font.NORMAL);
	private static final Font fontCadre1PetitGras = new Font(Font.HELVETICA, 8, Font.BOLD);
	
	private static final Font fontEnteteColonne = new Font(Font.HELVETICA, 9, Font.BOLD);
		
	private static final Font fontInfosFact = new Font(Font.HELVETICA, 10, Font.NORMAL);
	
	private static final Font fontLegale = new Font(Font.HELVETICA, 7, Font.NORMAL);
	private static final Font fontLine = new Font(Font.HELVETICA, 8, Font.NORMAL);

	private static final Font fontModalites = new Font(Font.HELVETICA, 10, Font.BOLD);
	
	private static final Font fontTotaux = new Font(Font.HELVETICA, 10, Font.NORMAL);
	private static final Font fontTTC = new Font(Font.HELVETICA, 10, Font.BOLD);
	
	private static final Font fontArtNom = new Font(Font.HELVETICA, 9, Font.ITALIC);
	
	private static final Font fontSmallTitre = new Font(Font.HELVETICA, 8, Font.BOLDITALIC, Color.WHITE);

	//Pour formattage chiffres
	private DecimalFormat numFormat = new DecimalFormat("0.00");
	/**
	 * Prints at least two and at most four decimals, so 1.5 gives "1.50" and 1.23456 gives
	 * "1.2346".
	 */
	private DecimalFormat numFormat4 = new DecimalFormat("0.00##");
	/**
	 * Prints up to two decimals and drops trailing zeros, so 2.0 gives "2" and 2.5 gives "2.5".
	 */
	private DecimalFormat numFormatCap = new DecimalFormat("0.##");
	//pour formatage dates
	private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");

	// Pour précision du nb de places sur une ligne 
	private float[] widthsCols;
	/**
	 * Both are filled once in the constructor and used by every multi-column table, so headings
	 * and rows share one layout.
	 */
	private int nbCols;

	//Colonnes à afficher
	private boolean numCompte, intitule, type, contrepartie;
	
	//Lignes de données
	private DataPlanComptableDossier lignesdata;

	public PdfPlanComptableDossier(DataPlanComptableDossier lignesdata, String tempdir) throws Exception {
		super(tempdir);
		this.lignesdata = lignesdata;
		// Choix du séparateur décimal
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		// A point is the decimal mark and a space groups thousands, whatever the default locale
		// gives.
		dfs.setDecimalSeparator('.');
		dfs.setGroupingSeparator(' ');
		numFormat.setDecimalFormatSymbols(dfs);
		// Negatives get a leading minus and no suffix, while positives get a trailing space, so
		// 1234.5 gives "1 234.50 " and -1234.5 gives "-1 234.50".
		numFormat.setNegativeSuffix("");
		numFormat.setNegativePrefix("-");
		numFormat.setPositiveSuffix(" ");
		numFormat.setGroupingUsed(true);
		numFormat.setGroupingSize(3);
		numFormat4.setDecimalFormatSymbols(dfs);
		numFormat4.setGroupingUsed(true);
		numFormat4.setGroupingSize(3);
		numFormatCap.setDecimalFormatSymbols(dfs);
		numFormatCap.setGroupingUsed(true);
		numFormatCap.setGroupingSize(3);
		
		
		//nb colonnes du tableau
		PdfWidths pw = new PdfWidths();
		
		// Columns are registered in display order (Compte, Intitulé, Type, Contrepartie); the
		// heading and row builders add exactly four cells in that same order.
		pw.addColonneVariableMin(2,20f);
		pw.addColonneVariableMin(4,40f);
		pw.addColonneVariableMin(4,20f);
		pw.addColonneVariableMin(4,20f);
		
		// Read only after every column is registered, so the count and widths cover all four.
		nbCols = pw.getNbCols();
		widthsCols = pw.getWidthsCols();

	}


	/**
	 * Stacks the company block, a 5-point gap, the title band, another gap and the column headings
	 * into one table for the first page.
	 */
	public PdfPTable firstHeader() throws DocumentException {
		TableBuilder tb = new TableBuilder();
		tb.add(makeEntete());
		tb.add(makeSpace(5));
		tb.add(makeTitre());
		tb.add(makeSpace(5));
		tb.add(makeEntetesColonnes());
		return tb.getTable();
	}


	/**
	 * Pages after the first repeat only the column headings; lastLine is not used.
	 */
	public PdfPTable middleHeader(int lastLine) throws DocumentException {
		TableBuilder tb = new TableBuilder();
		tb.add(makeEntetesColonnes());
		return tb.getTable();
	}

	/**
	 * Both footers are empty tables, so no page carries footer content.
	 */
	public PdfPTable lastFooter() throws DocumentException {
		TableBuilder tb = new TableBuilder();
		return tb.getTable();
	}

	public PdfPTable middleFooter(int nbLinesPage, int lastLine) throws DocumentException {
		return lastFooter();
	}

	/**
	 * numLine indexes lignesdata.lignes directly; even indices (0, 2, 4…) are shaded, so the first
	 * row is shaded and rows alternate from there.
	 */
	public PdfPTable bodyLine(int numLine) throws DocumentException {
		LignePlanDossier lp = lignesdata.lignes.get(numLine);
		return makeLinePlanD(lp, ((numLine%2) == 0));
	}

	/**
	 * Pads a page with a row of borderless, empty cells at the shared widths; zero top and bottom
	 * padding keeps it to the requested fixed height.
	 */
	public PdfPTable emptyLine(float emptyHeight) throws DocumentException {
		PdfPTable pptSpace = new PdfPTable(nbCols);
		pptSpace.setWidthPercentage(100);
		pptSpace.setWidths(widthsCols);
		PdfPCell cell = new PdfPCell(pptSpace.getDefaultCell());
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPaddingBottom(0);
		cell.setPaddingTop(0);
		cell.setFixedHeight(emptyHeight);
		cell.setPhrase(new Phrase(""));
		for (int i = 0; i < nbCols; i++) {
			pptSpace.addCell(cell);
		}
		return pptSpace;
	}

	
	public int nbLines(){
		return lignesdata.getNbLignes();
	}

	
	/**
	 * A one-column borderless spacer whose height is the given number of points, used between
	 * header blocks.
	 */
	private PdfPTable makeSpace(int space){
		PdfPTable pptSpace = new PdfPTable(1);
		PdfPCell cell = new PdfPCell(pptSpace.getDefaultCell());
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setFixedHeight(space);
		cell.setPhrase(new Phrase(""));
		pptSpace.addCell(cell);
		return pptSpace;
	}
		
	/**
	 * The left half holds dossier name, date and page counter and is at least 100 points tall; the
	 * right half holds the address block.
	 */
	private PdfPTable makeEntete() throws DocumentException {
		PdfPTable pptEntete = new PdfPTable(2);
		pptEntete.setWidthPercentage(100);
		
		// cellule 1 : infos dossier 
		PdfPCell cellDossier = new PdfPCell(makeInfosDossier());
		cellDossier.setMinimumHeight(100f);
		cellDossier.setBorder(Rectangle.NO_BORDER);
		
		pptEntete.addCell(cellDossier);

		// cellule 2 : adresses 
		PdfPCell cellDossier2 = new PdfPCell(makeInfosDossier2());
		cellDossier2.setBorder(Rectangle.NO_BORDER);
		pptEntete.addCell(cellDossier2);

		return pptEntete;
	}	

	private PdfPTable makeInfosDossier() {
		PdfPTable pptInfos = new PdfPTable(1);
		// One template cell is reused for every row; each addCell keeps the settings it had when
		// added, so later text or alignment changes affect only later rows.
		PdfPCell cell = new PdfPCell(pptInfos.getDefaultCell());
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setPhrase(new Phrase("Dossier : "+lignesdata.raisonSociale,fontAdrSocieteGras));
		pptInfos.addCell(cell);
		// The date is taken when the header is built, not from the data.
		String dateCourante = formatDate.format(new Date(System.currentTimeMillis()));
		cell.setPhrase(new Phrase("Date : "+dateCourante,fontAdrSociete));
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		pptInfos.addCell(cell);
		// currentPage and totalPages are read from the base class at the moment this header is
		// built.
		cell.setPhrase(new Phrase("Page "+currentPage+" / "+totalPages,fontInfosFact));
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);		
		pptInfos.addCell(cell);
		
		return pptInfos;
	}
	
	
	
	private PdfPTable makeInfosDossier2() {
		PdfPTable pptInfos = new PdfPTable(1);
		PdfPCell cell = new PdfPCell(pptInfos.getDefaultCell());		
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setPhrase(new Phrase(lignesdata.raisonSociale,fontAdrSocieteGras));
		pptInfos.addCell(cell);
		cell.setPhrase(new Phrase(lignesdata.adresse,fontAdrSociete));
		pptInfos.addCell(cell);
		cell.setPhrase(new Phrase(lignesdata.codePostal+" "+lignesdata.ville,fontAdrSociete));
		pptInfos.addCell(cell);
		String telfax = "";
		// tel, fax and email are compared with equals, so they must be non-null; with both tel and
		// fax the row reads "Tél: X - Fax: Y", with fax only "Fax: Y", and with neither no row is
		// added.
		if (!lignesdata.tel.equals("") || !lignesdata.fax.equals("")) {
			if (lignesdata.tel.length()>0) {
				telfax = "Tél: "+lignesdata.tel;
				if (lignesdata.fax.length()>0)
					telfax += " - Fax: "+lignesdata.fax;
			}
			else if (lignesdata.fax.length()>0) {
				telfax = "Fax: "+lignesdata.fax;
			}
			if (telfax.length()>0) {
				cell.setPhrase(new Phrase(telfax,fontAdrSociete));
				pptInfos.addCell(cell);
			}		
		}
		// The e-mail row appears only when an address is present.
		if (!lignesdata.email.equals("")) {
			cell.setPhrase(new Phrase("e-mail: "+lignesdata.email,fontAdrSociete));
			pptInfos.addCell(cell);
		}		
		// Two empty rows close the block, the second left-aligned, adding vertical space under the
		// address.
		cell.setPhrase(new Phrase(""));
		pptInfos.addCell(cell);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		pptInfos.addCell(cell);
		return pptInfos;
	}	
	

	/**
	 * A full-width band 30 points high with a grey background and the report title in white bold,
	 * centred.
	 */
	private PdfPTable makeTitre(){
		PdfPTable pptTitre = new PdfPTable(1);
		pptTitre.setWidthPercentage(100);
		
		PdfPCell cell = new PdfPCell(pptTitre.getDefaultCell());
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setBackgroundColor(new Color(175,175,175));
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);		
		cell.setFixedHeight(30f);
		cell.setPaddingBottom(5);		
		cell.setPhrase(new Phrase("PLAN COMPTABLE DOSSIER",fontTitre));
		pptTitre.addCell(cell);
		
		
		return pptTitre;
	}
	
	/**
	 * Top and bottom borders on all four headings, a left border on the first and a right border
	 * on the last, frame the headings as one box.
	 */
	private PdfPTable makeEntetesColonnes() throws DocumentException {
		PdfPTable pptCols = new PdfPTable(nbCols);
		pptCols.setWidthPercentage(100);	
		pptCols.setWidths(widthsCols);
		
		PdfPCell cell = new PdfPCell(pptCols.getDefaultCell());
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPaddingBottom(4);
		cell.setMinimumHeight(40f);
		
		cell.setPhrase(new Phrase("Compte",fontEnteteColonne));
		// Rectangle side constants are bit flags, so adding them combines borders.
		cell.setBorder(Rectangle.TOP+Rectangle.LEFT+Rectangle.BOTTOM);
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Intitulé", fontEnteteColonne));
		cell.setBorder(Rectangle.TOP+Rectangle.BOTTOM);
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Type", fontEnteteColonne));
		cell.setBorder(Rectangle.TOP+Rectangle.BOTTOM);
		pptCols.addCell(cell);
		cell.setPhrase(new Phrase("Contrepartie", fontEnteteColonne));
		cell.setBorder(Rectangle.TOP+Rectangle.BOTTOM+Rectangle.RIGHT);
		pptCols.addCell(cell);		

		return pptCols;
	}
	
	/**
	 * Builds one data row from a LignePlanDossier; pair selects the grey background and a left
	 * padding of 5 applies to every cell.
	 */
	private PdfPTable makeLinePlanD(LignePlanDossier lp, boolean pair) throws DocumentException {
		PdfPTable pptLine = new PdfPTable(nbCols);
		pptLine.setWidthPercentage(100);
		pptLine.setWidths(widthsCols);
		
		PdfPCell cell = new PdfPCell(pptLine.getDefaultCell());
		cell.setBorder(Rectangle.TOP+Rectangle.LEFT+Rectangle.BOTTOM+Rectangle.RIGHT);
		
		if (pair)
			cell.setBackgroundColor(new Color(175,175,175));
		
		cell.setPaddingLeft(5);
		// N Cpte
		cell.setPhrase(new Phrase(lp.numCompte,fontLine));
		// With no border the row's cells are separated only by the alternating background.
		cell.setBorder(Rectangle.NO_BORDER);;
		pptLine.addCell(cell);
		// Intitule		
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Phrase(lp.intitule, fontLine));
		pptLine.addCell(cell);
		
		// Type
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Phrase(lp.type, fontLine));
		pptLine.addCell(cell);
		
		// Contrepartie
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		// A missing counterpart prints as an empty cell, keeping the row at four cells so the
		// table fills.
		if (lp.contrepartie != null) {
			cell.setPhrase(new Phrase(lp.contrepartie, fontLine));
			pptLine.addCell(cell);
		}
		else {
			cell.setPhrase(new Phrase("", fontLine));
			cell.setBorder(Rectangle.NO_BORDER);
			pptLine.addCell(cell);				
		}
		
		return pptLine;
	}

	
	/**
	 * No background image is drawn behind the pages.
	 */
	public Image imageFond(){
		return null;
	}
	
	public int nbEx(){
		return 1;
	}
	
}
