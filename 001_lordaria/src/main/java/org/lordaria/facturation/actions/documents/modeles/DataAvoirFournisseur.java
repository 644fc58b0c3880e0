package org.lordaria.facturation.actions.documents.modeles;

import org.experlog.openeas.api.Session;

/*
 * Données d'un avoir fournisseur (AVOIR_FOURNISSEUR, ARTICLE_AVOIR_FOURNISSEUR et FICHE_FOURNISSEUR),
 * lues comme celles d'une facture fournisseur : un avoir n'a ni échéance, ni remise, ni escompte,
 * ni frais de port, ni ristourne.
 */
public class DataAvoirFournisseur extends DataFactureFournisseur {

	public DataAvoirFournisseur(Session session,String idAvoir) throws Exception {
		super(session,idAvoir,
			"select d.Num_Entier, d.Date_Avoir as Date_Doc, 0 as Echeance, 0 as Remise, 0 as Escompte, 0 as Frais_Port,"+
			" 0 as Taux_TVA_Port, d.Fournisseur_Id, d.Raison_Sociale, f.Adresse, f.Comp_Adresse, f.Code_Postal, f.Ville"+
			" from %1$s.AVOIR_FOURNISSEUR d, %1$s.FICHE_FOURNISSEUR f where f.Fournisseur_Id=d.Fournisseur_Id and d.Avoir_Id=?",
			"select Reference, Designation, Quantite, Prix, 0 as Ristourne, Taux_TVA from %1$s.ARTICLE_AVOIR_FOURNISSEUR"+
			" where Avoir_Id=?");
	}
}
