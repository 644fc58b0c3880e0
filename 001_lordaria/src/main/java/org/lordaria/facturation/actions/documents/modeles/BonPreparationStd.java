package org.lordaria.facturation.actions.documents.modeles;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;

/**
 * Bon de préparation imprimé d'après DataBonPreparation : l'adresse de livraison, les lignes à
 * préparer sans leur prix, puis les colis.
 */
public class BonPreparationStd extends DocumentStd
{
	private DataBonPreparation d;
	protected boolean affCoord = true;

	public BonPreparationStd(String tempdir, DataBonPreparation d)
	{
		this(tempdir, d, "BON DE PRÉPARATION");
	}

	/** Un bon de ce modèle sous son nom, non chiffré. */
	protected BonPreparationStd(String tempdir, DataBonPreparation d, String nom)
	{
		super(tempdir, nom, d.numero, d.date);
		this.d = d;
		chiffre = false;
		setLignes(d.lignes, d.rist, false, false, false, false, false, false);
	}

	/** false : le bon ne montre ni le logo ni les coordonnées de l'émetteur. */
	public void setAffCoord(boolean affCoord)
	{
		this.affCoord = affCoord;
	}

	protected PdfPTable entete() throws DocumentException
	{
		return entete(affCoord ? emetteur(d.emetteur) : cellule("", font8, Element.ALIGN_LEFT, Rectangle.NO_BORDER), null,
				adresse("Adresse de livraison", d.nomLiv, d.adresseLiv, d.compAdresseLiv, d.adresse3Liv,
						d.codePostalLiv + " " + d.villeLiv, d.paysLiv));
	}

	/** Les colis : leur nombre et leur poids total, puis chacun avec son contenu. */
	protected PdfPTable pied() throws DocumentException
	{
		PdfPTable table = new PdfPTable(1);
		table.setWidthPercentage(100);
		table.addCell(bloc("Colis : " + d.colis.size() + "    Poids total : " + fQte.get(d.poidsTotal) + " kg", font8G,
				Rectangle.NO_BORDER, d.colis.toArray(new String[0])));
		return table;
	}
}
