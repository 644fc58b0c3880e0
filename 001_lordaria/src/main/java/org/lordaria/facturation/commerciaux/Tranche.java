package org.lordaria.facturation.commerciaux;

/**
 * Classe représentant une tranche de calcul commercial
 */
public class Tranche {
	/**
	 * Regle counts a single tranche whose bounds are both 0 as no tranches.
	 */
	public double binf;
	public double bsup;
	public double val;

	public Tranche(double binf, double bsup, double val){
		this.binf = binf;
		this.bsup = bsup;
		this.val = val;
	}
}
