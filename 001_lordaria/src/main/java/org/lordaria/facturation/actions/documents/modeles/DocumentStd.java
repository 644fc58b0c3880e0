package org.lordaria.facturation.actions.documents.modeles;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lordaria.util.FormatNombre;
import org.lordaria.util.pdf.MultiPagesDocument;
import org.lordaria.util.pdf.TableBuilder;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

/**
 * Mise en page commune des documents commerciaux : cadre des pages, bloc de l'émetteur, adresses,
 * table des lignes et ses colonnes facultatives, report du sous-total à chaque saut de page,
 * ventilation de la TVA, totaux, mentions, fond d'aperçu et exemplaires.
 * Chaque document donne son nom, son numéro et sa date, ses lignes (setLignes), son en-tête de
 * première page (entete) et le bas de sa dernière page (pied), qu'il compose avec les blocs
 * ci-dessous. Un document non chiffré (chiffre à false) n'imprime ni prix, ni montants,
 * ni report.
 */
public abstract class DocumentStd extends MultiPagesDocument
{
	protected static final Font font8 = new Font(Font.HELVETICA, 8, Font.NORMAL);
	protected static final Font font8I = new Font(Font.HELVETICA, 8, Font.ITALIC);
	protected static final Font font8G = new Font(Font.HELVETICA, 8, Font.BOLD);
	protected static final Font font14G = new Font(Font.HELVETICA, 14, Font.BOLD);

	protected FormatNombre fMontant = new FormatNombre("0.00", true);
	protected FormatNombre fQte = new FormatNombre("0.##");
	protected SimpleDateFormat fDate = new SimpleDateFormat("dd/MM/yyyy");

	/** Montants TTC (entêtes et totaux) ; nombre d'exemplaires ; image de fond, ou null */
	protected boolean editionTTC;
	protected int nbex = 1;
	protected String urlFond;
	/** Prix, montants et report imprimés */
	protected boolean chiffre = true;

	private List<? extends LigneFacture> lignes = new ArrayList<LigneFacture>();
	private boolean rist, coul, tail, unite, nbPieces, numLot, datePeremption;
	private boolean multiEx;
	/** Nom du document en capitales, son numéro et sa date */
	private String nom, numero;
	private long date;

	public DocumentStd(String tempdir, String nom, String numero, long date)
	{
		super(tempdir);
		this.nom = nom;
		this.numero = numero;
		this.date = date;
	}

	/** En-tête de la première page, au-dessus des titres de colonnes. */
	protected abstract PdfPTable entete() throws DocumentException;

	/** Titre rappelé en haut des pages suivantes : « Facture N° … du … ». */
	protected String titre()
	{
		return nom.charAt(0) + nom.substring(1).toLowerCase() + " N° " + numero + " du " + date(date);
	}

	/** Cumul des montants des lignes jusqu'à derniereLigne comprise, 0 avant la première. */
	protected double calcSousTotal(int derniereLigne)
	{
		return derniereLigne < 0 ? 0 : lignes.get(derniereLigne).sousTotal;
	}

	/** Bas de la dernière page, sous les lignes. */
	protected abstract PdfPTable pied() throws DocumentException;

	/** Imprime les exemplaires demandés par le document, sinon un seul. */
	public void setMultiEx(boolean multiEx)
	{
		this.multiEx = multiEx;
	}

	/** Lignes du document, et les colonnes facultatives qu'elles demandent. */
	protected void setLignes(List<? extends LigneFacture> lignes, boolean rist, boolean coul, boolean tail, boolean unite,
			boolean nbPieces, boolean numLot, boolean datePeremption)
	{
		this.lignes = lignes;
		this.rist = rist;
		this.coul = coul;
		this.tail = tail;
		this.unite = unite;
		this.nbPieces = nbPieces;
		this.numLot = numLot;
		this.datePeremption = datePeremption;
	}

	public PdfPTable firstHeader() throws DocumentException
	{
		TableBuilder tb = new TableBuilder();
		tb.add(entete());
		tb.add(bandeau("", "Page " + currentPage + " / " + totalPages));
		tb.add(rangee(colonnes(null), font8G, Rectangle.BOX, 0));
		return tb.getTable();
	}

	public PdfPTable middleHeader(int lastLine) throws DocumentException
	{
		TableBuilder tb = new TableBuilder();
		tb.add(bandeau(titre(), "Page " + currentPage + " / " + totalPages));
		tb.add(rangee(colonnes(null), font8G, Rectangle.BOX, 0));
		if (chiffre)
			tb.add(report("Report", calcSousTotal(lastLine)));
		return tb.getTable();
	}

	public PdfPTable middleFooter(int nbLinesPage, int lastLine) throws DocumentException
	{
		return chiffre ? report("A reporter", calcSousTotal(lastLine)) : filet();
	}

	public PdfPTable lastFooter() throws DocumentException
	{
		TableBuilder tb = new TableBuilder();
		tb.add(filet());
		tb.add(pied());
		return tb.getTable();
	}

	/** Le trait qui ferme le cadre des lignes. */
	private PdfPTable filet()
	{
		PdfPTable filet = new PdfPTable(1);
		filet.setWidthPercentage(100);
		filet.addCell(cellule("", font8, Element.ALIGN_LEFT, Rectangle.TOP));
		return filet;
	}

	public PdfPTable bodyLine(int numLine) throws DocumentException
	{
		LigneFacture l = lignes.get(numLine);
		return rangee(colonnes(l), l.type == 'C' ? font8I : font8, Rectangle.LEFT | Rectangle.RIGHT, 0);
	}

	/** Colonnes vides jusqu'au pied : le cadre du tableau descend jusqu'en bas de page. */
	public PdfPTable emptyLine(float emptyHeight) throws DocumentException
	{
		ArrayList<String> vides = new ArrayList<String>();
		for (int i = colonnes(null).size(); i > 0; i--)
			vides.add("");
		return rangee(vides, font8, Rectangle.LEFT | Rectangle.RIGHT, emptyHeight);
	}

	public int nbLines()
	{
		return lignes.size();
	}

	public int nbEx()
	{
		return multiEx ? nbex : 1;
	}

	/** L'image de fond couvre la page. */
	public Image imageFond()
	{
		try
		{
			Image fond = image(urlFond);
			if (fond != null)
				fond.scaleAbsolute(PageSize.A4.getWidth(), PageSize.A4.getHeight());
			return fond;
		}
		catch (DocumentException e)
		{
			throw new ExceptionConverter(e);
		}
	}

	/** L'image du fichier url, ou null s'il n'existe pas. */
	protected Image image(String url) throws DocumentException
	{
		if (url == null || !new File(url).exists())
			return null;
		try
		{
			return Image.getInstance(url);
		}
		catch (IOException e)
		{
			throw new DocumentException(e);
		}
	}

	// ---------- table des lignes

	/**
	 * Colonnes imprimées, dans l'ordre : les valeurs de la ligne l, ou les titres pour null. Un
	 * commentaire n'a que sa désignation, un composant de nomenclature sa référence et sa quantité.
	 */
	private ArrayList<String> colonnes(LigneFacture l)
	{
		boolean t = (l == null);
		boolean a = t || l.type == 'A';
		ArrayList<String> c = new ArrayList<String>();
		c.add(t ? "Référence" : l.type == 'C' ? "" : l.reference);
		c.add(t ? "Désignation" : designation(l));
		if (coul)
			c.add(t ? "Couleur" : a ? l.couleur : "");
		if (tail)
			c.add(t ? "Taille" : a ? l.taille : "");
		if (numLot)
			c.add(t ? "N° lot" : a ? l.num_lot : "");
		if (datePeremption)
			c.add(t ? "Péremption" : a && l.date_peremption != 0 ? fDate.format(new Date(l.date_peremption)) : "");
		if (nbPieces)
			c.add(t ? "Pièces" : a ? String.valueOf(l.nb_pieces) : "");
		c.add(t ? "Qté" : a || l.type == 'N' ? fQte.get(l.quantite) : "");
		if (unite)
			c.add(t ? "Unité" : a ? l.unite : "");
		if (chiffre)
		{
			c.add(t ? (editionTTC ? "P.U. TTC" : "P.U. HT") : a ? fMontant.get(l.prixUnitaire) : "");
			if (rist)
				c.add(t ? "Rist. %" : a ? fQte.get(l.ristourne) : "");
			c.add(t ? (editionTTC ? "Montant TTC" : "Montant HT") : a ? fMontant.get(l.montant) : "");
		}
		return c;
	}

	private String designation(LigneFacture l)
	{
		if (l.type == 'N')
			return "   - " + l.designation;
		String d = l.designation;
		for (String suite : new String[] {l.detail_1, l.detail_2, l.refBL})
		{
			if (suite != null && suite.trim().length() > 0)
				d += "\n" + suite.trim();
		}
		return d;
	}

	/** Une rangée de la table des lignes ; une hauteur de 0 laisse la rangée à sa hauteur naturelle. */
	private PdfPTable rangee(ArrayList<String> valeurs, Font font, int bordure, float hauteur) throws DocumentException
	{
		ArrayList<String> titres = colonnes(null);
		int[] largeurs = new int[titres.size()];
		for (int i = 0; i < largeurs.length; i++)
		{
			String titre = titres.get(i);
			largeurs[i] = titre.equals("Désignation") ? 40 : titre.equals("Référence") ? 12
					: titre.startsWith("Montant") || titre.startsWith("P.U.") ? 11 : 8;
		}
		PdfPTable table = new PdfPTable(largeurs.length);
		table.setWidthPercentage(100);
		table.setWidths(largeurs);
		for (int i = 0; i < valeurs.size(); i++)
		{
			PdfPCell cell = new PdfPCell(new Phrase(valeurs.get(i), font));
			cell.setBorder(bordure);
			cell.setHorizontalAlignment(i < 2 ? Element.ALIGN_LEFT : Element.ALIGN_RIGHT);
			if (hauteur > 0)
				cell.setFixedHeight(hauteur);
			table.addCell(cell);
		}
		return table;
	}

	/** Sous-total reporté d'une page à l'autre. */
	private PdfPTable report(String libelle, double montant) throws DocumentException
	{
		PdfPTable table = new PdfPTable(2);
		table.setWidthPercentage(100);
		table.setWidths(new int[] {80, 20});
		table.addCell(cellule(libelle, font8G, Element.ALIGN_RIGHT, Rectangle.BOX));
		table.addCell(cellule(fMontant.get(montant), font8G, Element.ALIGN_RIGHT, Rectangle.BOX));
		return table;
	}

	/** Une ligne de texte à gauche, une autre à droite, sans cadre. */
	private PdfPTable bandeau(String gauche, String droite)
	{
		PdfPTable table = new PdfPTable(2);
		table.setWidthPercentage(100);
		table.addCell(cellule(gauche, font8G, Element.ALIGN_LEFT, Rectangle.NO_BORDER));
		table.addCell(cellule(droite, font8, Element.ALIGN_RIGHT, Rectangle.NO_BORDER));
		return table;
	}

	protected PdfPCell cellule(String texte, Font font, int alignement, int bordure)
	{
		PdfPCell cell = new PdfPCell(new Phrase(texte, font));
		cell.setHorizontalAlignment(alignement);
		cell.setBorder(bordure);
		return cell;
	}

	// ---------- blocs de l'en-tête et du pied

	/** prefixe + valeur, ou rien sans valeur. */
	protected static String si(String prefixe, String valeur)
	{
		return (valeur == null || valeur.trim().length() == 0) ? "" : prefixe + valeur;
	}

	protected String date(long date)
	{
		return date == 0 ? "" : fDate.format(new Date(date));
	}

	/** Un bloc de texte : le titre dans sa police, puis les lignes qui ne sont pas vides. */
	protected PdfPCell bloc(String titre, Font fontTitre, int bordure, String... lignes)
	{
		Paragraph p = new Paragraph();
		if (titre != null && titre.length() > 0)
			p.add(new Phrase(titre + "\n", fontTitre));
		for (String ligne : lignes)
		{
			if (ligne != null && ligne.trim().length() > 0)
				p.add(new Phrase(ligne.trim() + "\n", font8));
		}
		PdfPCell cell = new PdfPCell(p);
		cell.setBorder(bordure);
		cell.setPadding(4);
		return cell;
	}

	/** Une adresse encadrée sous son titre. */
	protected PdfPCell adresse(String titre, String... lignes)
	{
		return bloc(titre, font8G, Rectangle.BOX, lignes);
	}

	/**
	 * L'émetteur : son logo quand le fichier existe, puis sa raison sociale et ses coordonnées,
	 * sauf si le logo tient lieu d'adresse (logoAdr).
	 */
	protected PdfPCell emetteur(String urlLogo, boolean logoAdr, String raisonSociale, String... coordonnees)
			throws DocumentException
	{
		PdfPTable table = new PdfPTable(1);
		Image logo = image(urlLogo);
		if (logo != null)
		{
			logo.scaleToFit(200, 70);
			PdfPCell cell = new PdfPCell(logo, false);
			cell.setBorder(Rectangle.NO_BORDER);
			table.addCell(cell);
		}
		if (logo == null || !logoAdr)
			table.addCell(bloc(raisonSociale, font8G, Rectangle.NO_BORDER, coordonnees));
		PdfPCell cell = new PdfPCell(table);
		cell.setBorder(Rectangle.NO_BORDER);
		return cell;
	}

	/** Le dossier émetteur d'un document d'achat ou de livraison. */
	protected PdfPCell emetteur(Emetteur e) throws DocumentException
	{
		return emetteur(e.urlLogo, e.logoAdr, e.raisonSociale, e.adresse, e.compAdresse, e.codePostal + " " + e.ville,
				si("Tél. : ", e.tel), si("Fax : ", e.fax), e.email, e.web);
	}

	/**
	 * L'en-tête de la première page : l'émetteur à gauche, le nom du document, son numéro, sa date
	 * et ses autres références à droite, puis l'adresse de livraison (quand il y en a une) et celle
	 * de facturation.
	 */
	protected PdfPTable entete(PdfPCell emetteur, PdfPCell livraison, PdfPCell facturation, String... references)
	{
		ArrayList<String> lignes = new ArrayList<String>(Arrays.asList("N° " + numero, "Date : " + date(date)));
		lignes.addAll(Arrays.asList(references));
		PdfPTable table = new PdfPTable(2);
		table.setWidthPercentage(100);
		table.addCell(emetteur);
		table.addCell(bloc(nom, font14G, Rectangle.NO_BORDER, lignes.toArray(new String[0])));
		table.addCell(livraison != null ? livraison : cellule("", font8, Element.ALIGN_LEFT, Rectangle.NO_BORDER));
		table.addCell(facturation);
		return table;
	}

	/** Ventilation de la TVA par taux ; les taux NPR (non perçue récupérable) sont marqués. */
	protected PdfPTable tableTva(List<VentilTVA> vtvas)
	{
		PdfPTable table = new PdfPTable(3);
		for (String titre : new String[] {"Taux TVA", "Base HT", "Montant TVA"})
			table.addCell(cellule(titre, font8G, Element.ALIGN_CENTER, Rectangle.BOX));
		for (VentilTVA v : vtvas)
		{
			table.addCell(cellule(fQte.get(v.tauxTVA) + " %" + (v.npr ? " NPR" : ""), font8, Element.ALIGN_RIGHT, Rectangle.BOX));
			table.addCell(cellule(fMontant.get(v.baseHT), font8, Element.ALIGN_RIGHT, Rectangle.BOX));
			table.addCell(cellule(fMontant.get(v.montantTVA), font8, Element.ALIGN_RIGHT, Rectangle.BOX));
		}
		return table;
	}

	/**
	 * Les totaux du document, les lignes à 0 de remise, port, escompte et acompte omises. En
	 * édition TTC les montants comprennent déjà la TVA, qui n'est que rappelée.
	 */
	protected PdfPTable totaux(double montantBase, double tRemise, double mRemise, double fraisPort, double totalBase,
			double totalTVA, double montantTTC, double tEscompte, double mEscompte, double acompte, String libelleNet,
			double netAPayer)
	{
		PdfPTable table = new PdfPTable(2);
		total(table, editionTTC ? "Total brut TTC" : "Total brut HT", montantBase, font8);
		if (mRemise != 0)
			total(table, "Remise " + fQte.get(tRemise) + " %", -mRemise, font8);
		if (fraisPort != 0)
			total(table, "Frais de port", fraisPort, font8);
		if (editionTTC)
		{
			total(table, "Total TTC", montantTTC, font8G);
			total(table, "dont TVA", totalTVA, font8);
		}
		else
		{
			total(table, "Total HT", totalBase, font8G);
			total(table, "TVA", totalTVA, font8);
			total(table, "Total TTC", montantTTC, font8G);
		}
		if (mEscompte != 0)
			total(table, "Escompte " + fQte.get(tEscompte) + " %", -mEscompte, font8);
		if (acompte != 0)
			total(table, "Acompte", -acompte, font8);
		total(table, libelleNet, netAPayer, font8G);
		return table;
	}

	private void total(PdfPTable table, String libelle, double montant, Font font)
	{
		table.addCell(cellule(libelle, font, Element.ALIGN_LEFT, Rectangle.BOX));
		table.addCell(cellule(fMontant.get(montant), font, Element.ALIGN_RIGHT, Rectangle.BOX));
	}

	/** Raison sociale, forme, capital, SIREN, RCS et TVA intracommunautaire de l'émetteur. */
	protected String mentionsLegales(String raisonSociale, String typeSociete, double capital, String siren, String rcs,
			String tvaIntra)
	{
		return raisonSociale + si(" - ", typeSociete) + (capital != 0 ? " au capital de " + fMontant.get(capital) : "")
				+ si(" - SIREN ", siren) + si(" - RCS ", rcs) + si(" - N° TVA intracommunautaire ", tvaIntra);
	}

	protected String mentionsLegales(Emetteur e)
	{
		return mentionsLegales(e.raisonSociale, e.typeSociete, e.capital, e.siren, e.rcs, e.tvaIntra);
	}

	/**
	 * Le bas de la dernière page : la ventilation de la TVA à gauche, les totaux à droite, puis
	 * les textes (règlement, commentaires, mentions) et les mentions légales de l'émetteur.
	 */
	protected PdfPTable pied(PdfPTable tva, PdfPTable totaux, String mentionsLegales, String... textes)
			throws DocumentException
	{
		PdfPTable table = new PdfPTable(3);
		table.setWidthPercentage(100);
		table.setWidths(new int[] {50, 10, 40});
		PdfPCell cell = new PdfPCell(tva);
		cell.setBorder(Rectangle.NO_BORDER);
		table.addCell(cell);
		table.addCell(cellule("", font8, Element.ALIGN_LEFT, Rectangle.NO_BORDER));
		cell = new PdfPCell(totaux);
		cell.setBorder(Rectangle.NO_BORDER);
		table.addCell(cell);
		cell = bloc("", font8, Rectangle.NO_BORDER, textes);
		cell.setColspan(3);
		table.addCell(cell);
		cell = cellule(mentionsLegales, font8I, Element.ALIGN_CENTER, Rectangle.TOP);
		cell.setColspan(3);
		table.addCell(cell);
		return table;
	}
}
