/*
 * Prints a proforma invoice from a single DataProforma. The constructor hands the number, date,
 * lines and print options to DocumentStd, then keeps the data. The protected methods supply the
 * header, title, running subtotal and footer, each read from that same object.
 */
package org.lordaria.facturation.actions.documents.modeles;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;

/**
 * Facture proforma imprimée d'après DataProforma.
 */
public class ProformaStd extends DocumentStd
{
	/**
	 * Kept so that every later method reads the same data the constructor was given.
	 */
	private DataProforma d;

	public ProformaStd(String tempdir, DataProforma d)
	{
		super(tempdir, "FACTURE PROFORMA", d.numeroProforma, d.dateProforma);
		this.d = d;
		// The lines go to the base document together with the per-line fields and flags that d
		// carries for them.
		setLignes(d.lignes, d.rist, d.coul, d.tail, d.unite, d.nbPieces, d.numLot, d.datePeremption);
		editionTTC = d.editionTTC;
		nbex = d.getNbEx();
	}

	protected PdfPTable entete() throws DocumentException
	{
		// The delivery block is built only when d.imprimerAdrLiv is set, otherwise null is passed.
		// Postal code and town are joined with one space, so a blank pair still gives " ".
		return entete(emetteur(d.urlLogo, d.logoAdr, d.raisonSociale, d.adresse, d.compAdresse,
						d.codePostal + " " + d.ville, si("Tél. : ", d.tel), si("Fax : ", d.fax), d.email, d.web),
				d.imprimerAdrLiv ? adresse("Adresse de livraison", d.denominationLiv, d.interlocuteurLiv, d.adresse1Liv,
						d.adresse2Liv, d.adresse3Liv, d.codePostalLiv + " " + d.villeLiv, d.paysLiv) : null,
				adresse("Adresse de facturation", d.raisonSocialeDest, d.interlocuteur, d.adresseDest, d.compAdresseDest,
						d.adresseDest3, d.codePostalDest + " " + d.villeDest, d.paysDest, si("N° TVA : ", d.numTvaClient)),
				si("Code client : ", d.clientId), si("Votre code fournisseur : ", d.codeFournisseur));
	}

	protected String titre()
	{
		return "Proforma N° " + d.numeroProforma + " du " + date(d.dateProforma);
	}

	protected double calcSousTotal(int derniereLigne)
	{
		// The subtotal up to derniereLigne is computed by the data object, not by the document.
		return d.calcSousTotal(derniereLigne);
	}

	protected PdfPTable pied() throws DocumentException
	{
		// The eco-participation line appears only for a non-zero ecoTaxe, formatted with fMontant.
		// The VAT exemption text appears only when exonerationTVA is set; otherwise an empty
		// string takes its place.
		return pied(tableTva(d.vtvas),
				totaux(d.montantBase, d.tRemise, d.mRemise, d.fraisPort, d.totalBase, d.totalTVA, d.montantTTC,
						d.tEscompte, d.mEscompte, d.acompte, "Net à payer", d.netAPayer),
				mentionsLegales(d.raisonSociale, d.typeSociete, d.capital, d.siren, d.rcs, d.tvaIntra),
				d.ecoTaxe != 0 ? "Dont éco-participation : " + fMontant.get(d.ecoTaxe) : "",
				si("Échéance : ", date(d.dateEcheance)), si("Mode de règlement : ", d.modeReglement),
				d.exonerationTVA ? "Exonération de TVA" : "", d.comFin, d.mentions);
	}
}
