package org.lordaria.facturation.actions.documents.modeles;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;

import org.lordaria.util.pdf.TableBuilder;

/**
 * Bon de livraison imprimé d'après DataBonLivraison, sur le modèle du bon de préparation ; chiffré,
 * il montre aussi les prix, la ventilation de la TVA et les totaux.
 */
public class BonLivraisonStd extends BonPreparationStd
{
	private DataBonLivraison d;

	public BonLivraisonStd(String tempdir, DataBonLivraison d)
	{
		super(tempdir, d, "BON DE LIVRAISON");
		this.d = d;
	}

	/** true : prix, montants et totaux imprimés. */
	public void setBonChiffre(boolean chiffre)
	{
		this.chiffre = chiffre;
	}

	protected PdfPTable pied() throws DocumentException
	{
		if (!chiffre)
			return super.pied();
		TableBuilder tb = new TableBuilder();
		tb.add(super.pied());
		tb.add(pied(tableTva(d.vtvas),
				totaux(d.montantBase, 0, 0, 0, d.montantBase, d.totalTVA, d.montantTTC, 0, 0, 0, "Montant du bon", d.montantTTC),
				affCoord ? mentionsLegales(d.emetteur) : ""));
		return tb.getTable();
	}
}
