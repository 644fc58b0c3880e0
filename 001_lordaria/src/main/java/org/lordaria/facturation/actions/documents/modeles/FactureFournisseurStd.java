package org.lordaria.facturation.actions.documents.modeles;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;

/**
 * Facture fournisseur imprimée d'après DataFactureFournisseur : le dossier émetteur, le
 * fournisseur, les lignes, la ventilation de la TVA et les totaux.
 */
public class FactureFournisseurStd extends DocumentStd
{
	private DataFactureFournisseur d;
	private String libelleNet;

	public FactureFournisseurStd(String tempdir, DataFactureFournisseur d)
	{
		this(tempdir, d, "FACTURE FOURNISSEUR", "Net à payer");
	}

	/** Un document d'achat de ce modèle, sous son nom et avec le libellé de son montant net. */
	protected FactureFournisseurStd(String tempdir, DataFactureFournisseur d, String nom, String libelleNet)
	{
		super(tempdir, nom, d.numero, d.date);
		this.d = d;
		this.libelleNet = libelleNet;
		setLignes(d.lignes, d.rist, false, false, false, false, false, false);
	}

	protected PdfPTable entete() throws DocumentException
	{
		return entete(emetteur(d.emetteur), null,
				adresse("Fournisseur", d.raisonSociale, d.adresse, d.compAdresse, d.codePostal + " " + d.ville,
						si("Code fournisseur : ", d.fournisseurId)),
				si("Échéance : ", date(d.dateEcheance)));
	}

	protected PdfPTable pied() throws DocumentException
	{
		return pied(tableTva(d.vtvas),
				totaux(d.montantBase, d.tRemise, d.mRemise, d.fraisPort, d.totalBase, d.totalTVA, d.montantTTC, d.tEscompte,
						d.mEscompte, 0, libelleNet, d.netAPayer),
				mentionsLegales(d.emetteur));
	}
}
