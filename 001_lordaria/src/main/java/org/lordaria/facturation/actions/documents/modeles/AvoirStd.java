/*
 * Prints a customer credit note from the fields of DataAvoir: the constructor passes the title,
 * number, date and line options to DocumentStd, and the overridden entete, calcSousTotal and pied
 * hand the same data to DocumentStd's builders. The credit note keeps its own reference d because
 * each of these overrides reads it.
 */
package org.lordaria.facturation.actions.documents.modeles;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;

/**
 * Avoir client imprimé d'après DataAvoir.
 */
public class AvoirStd extends DocumentStd
{
	private DataAvoir d;

	public AvoirStd(String tempdir, DataAvoir d)
	{
		super(tempdir, "AVOIR", d.numeroAvoir, d.dateAvoir);
		this.d = d;
		// The flags after the lines and rebate choose which optional columns DocumentStd prints.
		setLignes(d.lignes, d.rist, d.coul, d.tail, d.unite, d.nbPieces, d.numLot, d.datePeremption);
		editionTTC = d.editionTTC;
		nbex = d.getNbEx();
		// Only a preview gets the preview background.
		if (d.apercu)
			urlFond = d.urlApercu;
	}

	protected PdfPTable entete() throws DocumentException
	{
		// The delivery address block is passed only when imprimerAdrLiv is set; otherwise null
		// takes its place.
		return entete(emetteur(d.urlLogo, d.logoAdr, d.raisonSociale, d.adresse, d.compAdresse, d.adresse3,
						d.codePostal + " " + d.ville, si("Tél. : ", d.tel), si("Fax : ", d.fax), d.email, d.web),
				d.imprimerAdrLiv ? adresse("Adresse de livraison", d.denominationLiv, d.interlocuteurLiv, d.adresse1Liv,
						d.adresse2Liv, d.adresse3Liv, d.codePostalLiv + " " + d.villeLiv, d.paysLiv) : null,
				adresse("Adresse de facturation", d.raisonSocialeDest, d.interlocuteur, d.adresseDest, d.compAdresseDest,
						d.adresseDest3, d.codePostalDest + " " + d.villeDest, d.paysDest, si("N° TVA : ", d.numTvaClient)),
				si("Code client : ", d.clientId), si("Votre code fournisseur : ", d.codeFournisseur));
	}

	/**
	 * Running subtotals come from DataAvoir, which knows the line amounts.
	 */
	protected double calcSousTotal(int derniereLigne)
	{
		return d.calcSousTotal(derniereLigne);
	}

	protected PdfPTable pied() throws DocumentException
	{
		// Shipping costs are printed as 0 when the note has no articles, and the net line is
		// labelled "Net de l'avoir".
		return pied(tableTva(d.vtvas),
				totaux(d.montantBase, d.tRemise, d.mRemise, d.sansarticles ? 0 : d.fraisPort, d.totalBase, d.totalTVA,
						d.montantTTC, d.tEscompte, d.mEscompte, 0, "Net de l'avoir", d.netAPayer),
				mentionsLegales(d.raisonSociale, d.typeSociete, d.capital, d.siren, d.rcs, d.tvaIntra),
				d.exonerationTVA ? "Exonération de TVA" : "", d.comFin, d.mentions);
	}
}
