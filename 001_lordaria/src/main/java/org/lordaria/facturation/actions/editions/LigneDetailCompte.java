/*
 * Accumulates amounts for one account and third party. The constructor and add sum the pre-tax and
 * tax-included amounts and derive VAT as their difference, while the setters replace a value after
 * passing it through r.round.
 */
package org.lordaria.facturation.actions.editions;

import org.lordaria.util.tools.Arrondi;

public class LigneDetailCompte {
	protected String tiers;

	protected String numCompte;

	protected double montantHT;
	
	protected double montantTVA;
	
	protected double montantTTC;

	private Arrondi r = new Arrondi(2);	

	public void setTiers(String tiers) {
		this.tiers = tiers;
	}
	public void setNumCompte(String numCompte) {
		this.numCompte = numCompte;
	}
	public void setMontantHT(double montantHT) {
		this.montantHT = r.round(montantHT);
	}
	public void setMontantTVA(double montantTVA) {
		this.montantTVA = r.round(montantTVA);
	}
	public void setMontantTTC(double montantTTC) {
		this.montantTTC = r.round(montantTTC);
	}

	public LigneDetailCompte(String numCompte, String tiers, double montantHT, double montantTTC) {
		this.numCompte = numCompte;
		this.tiers = tiers;
		add(montantHT, montantTTC);
	}

	/**
	 * Calling add(100, 120) and then add(50, 60) leaves HT 150, TTC 180 and TVA 30; these sums are
	 * not passed through r.round.
	 */
	public void add(double montantHT, double montantTTC) {
		this.montantHT += montantHT;
		this.montantTTC += montantTTC;
		this.montantTVA += (montantTTC - montantHT);
	}
}
