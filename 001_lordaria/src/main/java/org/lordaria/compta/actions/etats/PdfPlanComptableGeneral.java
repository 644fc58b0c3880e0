/*
 * Lays out the general chart of accounts as a multi-page PDF through the callbacks
 * MultiPagesDocument calls: headers, footers, one body line per index below nbLines and padding
 * lines. The column widths are computed once, in the constructor, and every four-column table
 * reuses them so that headers, body and padding line up. All data comes from one
 * DataPlanComptableGeneral, read through its fields.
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
import java.text.SimpleDateFormat;

import org.lordaria.util.pdf.MultiPagesDocument;
import org.lordaria.util.pdf.PdfWidths;
import org.lordaria.util.pdf.TableBuilder;

/**
 * Le plan comptable général, mis en page comme PdfPlanComptableDossier : en-tête du dossier et
 * titre sur la première page, en-têtes de colonnes sur chaque page, une ligne par compte.
 */
public class PdfPlanComptableGeneral extends MultiPagesDocument {
	//Fonts
	private static final Font fontAdrSociete = new Font(Font.HELVETICA, 10, Font.NORMAL);
	private static final Font fontAdrSocieteGras = new Font(Font.HELVETICA, 11, Font.BOLD);
	private static final Font fontTitre = new Font(Font.HELVETICA, 16, Font.BOLD, Color.white);
	private static final Font fontEnteteColonne = new Font(Font.HELVETICA, 9, Font.BOLD);
	private static final Font fontInfosFact = new Font(Font.HELVETICA, 10, Font.NORMAL);
	private static final Font fontLine = new Font(Font.HELVETICA, 8, Font.NORMAL);

	/**
	 * The pattern gives dates such as 05/03/2024; it is used only for the print date in the first
	 * header.
	 */
	private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Filled by the constructor from PdfWidths and shared by bodyLine, emptyLine and
	 * makeEntetesColonnes.
	 */
	private float[] widthsCols;
	private int nbCols;

	//Lignes de données
	private DataPlanComptableGeneral lignesdata;

	public PdfPlanComptableGeneral(DataPlanComptableGeneral lignesdata, String tempdir) throws Exception {
		super(tempdir);
		this.lignesdata = lignesdata;

		// Colonnes Classe, Compte, Intitulé, Niveau
		PdfWidths pw = new PdfWidths();
		// The four columns must stay in the same order as the cells added in bodyLine and the
		// titles in makeEntetesColonnes.
		pw.addColonneVariableMin(2,10f);
		pw.addColonneVariableMin(2,15f);
		pw.addColonneVariableMin(6,40f);
		pw.addColonneVariableMin(2,10f);
		nbCols = pw.getNbCols();
		widthsCols = pw.getWidthsCols();
	}

	/**
	 * The first page stacks the folder header, a 5-point gap, the grey title, another gap and the
	 * column titles.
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
	 * Later pages repeat only the column titles; lastLine is not used.
	 */
	public PdfPTable middleHeader(int lastLine) throws DocumentException {
		TableBuilder tb = new TableBuilder();
		tb.add(makeEntetesColonnes());
		return tb.getTable();
	}

	/**
	 * Footers are empty tables, on the last page as on the others.
	 */
	public PdfPTable lastFooter() throws DocumentException {
		return new TableBuilder().getTable();
	}

	public PdfPTable middleFooter(int nbLinesPage, int lastLine) throws DocumentException {
		return lastFooter();
	}

	/**
	 * numLine is an index into lignesdata.lignes, so it must be below nbLines().
	 */
	public PdfPTable bodyLine(int numLine) throws DocumentException {
		LignePlanGeneral lp = lignesdata.lignes.get(numLine);
		PdfPTable pptLine = new PdfPTable(nbCols);
		pptLine.setWidthPercentage(100);
		pptLine.setWidths(widthsCols);
		// One cell object is reconfigured between addCell calls, so a setting stays in force until
		// changed: the left alignment set for Compte also applies to Intitulé.
		PdfPCell cell = new PdfPCell(pptLine.getDefaultCell());
		cell.setBorder(Rectangle.NO_BORDER);
		if ((numLine%2) == 0)
			cell.setBackgroundColor(new Color(175,175,175));
		cell.setPaddingLeft(5);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Phrase(""+lp.getNumClasse(), fontLine));
		pptLine.addCell(cell);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setPhrase(new Phrase(""+lp.getCode(), fontLine));
		pptLine.addCell(cell);
		cell.setPhrase(new Phrase(lp.getLibClasse(), fontLine));
		pptLine.addCell(cell);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPhrase(new Phrase(""+lp.getNiveau(), fontLine));
		pptLine.addCell(cell);
		return pptLine;
	}

	/**
	 * A blank line of the given height with the body's column widths, so padding keeps the table
	 * grid.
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

	/**
	 * The page layout asks for this many body lines, one per account.
	 */
	public int nbLines(){
		return lignesdata.getNbLignes();
	}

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
	 * Two columns: on the left the folder name, today's date and the page counter; on the right
	 * the folder's address block.
	 */
	private PdfPTable makeEntete() {
		PdfPTable pptEntete = new PdfPTable(2);
		pptEntete.setWidthPercentage(100);

		// infos dossier, date et page
		PdfPTable pptInfos = new PdfPTable(1);
		PdfPCell cell = new PdfPCell(pptInfos.getDefaultCell());
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPhrase(new Phrase("Dossier : "+lignesdata.raisonSociale,fontAdrSocieteGras));
		pptInfos.addCell(cell);
		cell.setPhrase(new Phrase("Date : "+formatDate.format(new Date(System.currentTimeMillis())),fontAdrSociete));
		pptInfos.addCell(cell);
		// currentPage and totalPages are inherited counters, so the value shown depends on when
		// the layout builds this header.
		cell.setPhrase(new Phrase("Page "+currentPage+" / "+totalPages,fontInfosFact));
		pptInfos.addCell(cell);
		PdfPCell cellDossier = new PdfPCell(pptInfos);
		cellDossier.setMinimumHeight(100f);
		cellDossier.setBorder(Rectangle.NO_BORDER);
		pptEntete.addCell(cellDossier);

		// adresse du dossier
		pptInfos = new PdfPTable(1);
		// The same cell is reused, so the right alignment is set only after the left block's cells
		// were added; every cell of the address block is right-aligned.
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setPhrase(new Phrase(lignesdata.raisonSociale,fontAdrSocieteGras));
		pptInfos.addCell(cell);
		cell.setPhrase(new Phrase(lignesdata.adresse,fontAdrSociete));
		pptInfos.addCell(cell);
		cell.setPhrase(new Phrase(lignesdata.codePostal+" "+lignesdata.ville,fontAdrSociete));
		pptInfos.addCell(cell);
		// Phone and fax share one line: tel "01" and fax "02" give "Tél: 01 - Fax: 02", an empty
		// tel gives "Fax: 02", and when both are empty no line is added.
		String telfax = lignesdata.tel.length()>0 ? "Tél: "+lignesdata.tel : "";
		if (lignesdata.fax.length()>0)
			telfax += (telfax.length()>0 ? " - " : "")+"Fax: "+lignesdata.fax;
		if (telfax.length()>0) {
			cell.setPhrase(new Phrase(telfax,fontAdrSociete));
			pptInfos.addCell(cell);
		}
		// An empty e-mail adds no line, so the address block may have three to five rows.
		if (lignesdata.email.length()>0) {
			cell.setPhrase(new Phrase("e-mail: "+lignesdata.email,fontAdrSociete));
			pptInfos.addCell(cell);
		}
		PdfPCell cellDossier2 = new PdfPCell(pptInfos);
		cellDossier2.setBorder(Rectangle.NO_BORDER);
		pptEntete.addCell(cellDossier2);
		return pptEntete;
	}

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
		cell.setPhrase(new Phrase("PLAN COMPTABLE GENERAL",fontTitre));
		pptTitre.addCell(cell);
		return pptTitre;
	}

	private PdfPTable makeEntetesColonnes() throws DocumentException {
		PdfPTable pptCols = new PdfPTable(nbCols);
		pptCols.setWidthPercentage(100);
		pptCols.setWidths(widthsCols);
		PdfPCell cell = new PdfPCell(pptCols.getDefaultCell());
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setPaddingBottom(4);
		cell.setMinimumHeight(40f);
		// Column titles get only top and bottom rules, unlike the borderless body cells.
		cell.setBorder(Rectangle.TOP+Rectangle.BOTTOM);
		String[] titres = {"Classe", "Compte", "Intitulé", "Niveau"};
		for (int i = 0; i < titres.length; i++) {
			cell.setPhrase(new Phrase(titres[i],fontEnteteColonne));
			pptCols.addCell(cell);
		}
		return pptCols;
	}

	/**
	 * Returning null gives pages without a background image.
	 */
	public Image imageFond(){
		return null;
	}

	public int nbEx(){
		return 1;
	}
}
