package org.lordaria.facturation.actions.documents.modeles;

import org.experlog.openeas.api.Session;

/*
 * Données d'un bon de livraison : celles de son bon de préparation, plus les totaux de la TVA de
 * ses lignes, que le bon chiffré imprime.
 */
public class DataBonLivraison extends DataBonPreparation {
	protected double totalTVA=0;
	protected double montantTTC=0;

	public DataBonLivraison(Session session,String bonId) throws Exception {
		super(session,bonId);
		for(VentilTVA v:this.vtvas) this.totalTVA+=v.montantTVA;
		this.montantTTC=this.montantBase+this.totalTVA;
	}
}
