package org.lordaria.facturation.actions.documents.modeles;

/**
 * Avoir fournisseur imprimé d'après DataAvoirFournisseur, sur le modèle de la facture fournisseur.
 */
public class AvoirFournisseurStd extends FactureFournisseurStd
{
	public AvoirFournisseurStd(String tempdir, DataAvoirFournisseur d)
	{
		super(tempdir, d, "AVOIR FOURNISSEUR", "Net de l'avoir");
	}
}
