package org.lordaria.facturation.actions.documents.modeles;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/*
 * Ce que les documents d'achat et de livraison ont en commun : le dossier émetteur, numéro et date,
 * les lignes d'articles et la ventilation de leur TVA.
 */
abstract class DataDocument {
	protected Emetteur emetteur;
	protected ArrayList<LigneFacture> lignes = new ArrayList<LigneFacture>(10);
	protected ArrayList<VentilTVA> vtvas = new ArrayList<VentilTVA>(2);
	protected String numero;
	protected long date;
	protected boolean rist=false;
	protected double montantBase=0;

	/** Ajoute la ligne d'article de la rangée : Reference, Designation, Quantite, Prix et Ristourne. */
	protected LigneFacture ajouterLigne(ResultSet rset) throws SQLException {
		LigneFacture l=new LigneFacture();
		l.setType('A');
		l.setReference(rset.getString("Reference"));
		l.setDesignation(rset.getString("Designation"));
		l.setQuantite(rset.getDouble("Quantite"));
		l.setPrixUnitaire(rset.getDouble("Prix"));
		l.setRistourne(rset.getDouble("Ristourne"));
		if(l.ristourne!=0) this.rist=true;
		l.setMontant(l.prixUnitaire*l.quantite*(1-l.ristourne/100));
		this.montantBase+=l.montant;
		l.setSousTotal(this.montantBase);
		this.lignes.add(l);
		return l;
	}

	/** Ajoute la base HT à la ligne de TVA de son taux, créée au besoin. */
	protected void ventiler(double base, double taux) {
		for(VentilTVA v:this.vtvas) {
			if(v.tauxTVA==taux) {
				v.ajouterBase(base);
				return;
			}
		}
		this.vtvas.add(new VentilTVA(base, taux));
	}
}
