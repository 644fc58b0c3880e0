/*
 * Holds one article-sales row that joins invoice-level data with line-level data. The invoice data
 * is the date as a long, number, company name, payment mode, HT, TVA and TTC totals and discount;
 * the line data is the reference, designation, quantity and unit price. The setters store values
 * unchanged and do no rounding, unlike the journal row's amount setters.
 */
package org.lordaria.facturation.actions.editions;

public class LigneVentesArticles {

	/**
	 * Every field starts at 0 or "", so a row filled by only some setters still has no null
	 * strings and no unset amounts.
	 */
	protected long date_facture = 0;
	protected String num_facture = "";
	protected String raison_sociale = "";
	protected String mode_reglement = "";
	protected double total_ht = 0;
	protected double montant_tva = 0;
	protected double montant_ttc = 0;
	protected double remise = 0;
	protected String reference = "";
	protected String designation = "";
	/**
	 * Quantity and unit price are kept separately, and nothing here derives a line total from
	 * them.
	 */
	protected double quantite = 0;
	protected double prix_unitaire = 0;
	
	public void setDateFacture (long date_facture) {
		this.date_facture = date_facture;
	}
	
	public void setNumFacture (String num_facture) {
		this.num_facture = num_facture;
	}
	
	public void setRaisonSociale (String raison_sociale) {
		this.raison_sociale = raison_sociale;
	}
	
	public void setModeReglement (String mode_reglement) {
		this.mode_reglement = mode_reglement;
	}
	
	public void setTotalHT (double total_ht) {
		this.total_ht = total_ht;
	}
	
	public void setMontantTVA (double montant_tva) {
		this.montant_tva = montant_tva;
	}
	
	public void setMontantTTC (double montant_ttc) {
		this.montant_ttc = montant_ttc;
	}
	
	public void setRemise (double remise) {
		this.remise = remise;
	}
	
	public void setReference (String reference) {
		this.reference = reference;
	}
	
	public void setDesignation (String designation) {
		this.designation = designation;
	}
	
	public void setQuantite (double quantite) {
		this.quantite = quantite;
	}
	
	public void setPrixUnitaire (double prix_unitaire) {
		this.prix_unitaire = prix_unitaire;
	}
	
}
