/*
 * Holds one sales-journal row with a piece date as a long, the piece, third-party and account
 * identifiers, and HT, TVA, TTC and running-total amounts. The fields are protected and have only
 * setters, so code in the same package reads them directly.
 */
package org.lordaria.facturation.actions.editions;

import org.lordaria.util.tools.Arrondi;

public class LigneJournal {

	protected long datePiece;
	protected String numPiece;
	protected String tiers;
	protected String numTiers;
	protected String numCompte;
	protected double montantHT;
	protected double montantTVA;
	protected double montantTTC;
	protected double totalProgressif;
	/**
	 * Every amount setter passes its value through this one Arrondi, built with 2, and stores what
	 * round returns. The date and text setters store their values unchanged.
	 */
	private Arrondi arrondi = new Arrondi(2);
	
	public void setDatePiece(long datePiece) {
		this.datePiece =  datePiece;
	}

	public void setNumPiece(String numPiece) {
		this.numPiece = numPiece;
	}

	public void setTiers(String tiers) {
		this.tiers = tiers;
	}

	public void setNumTiers(String numTiers) {
		this.numTiers = numTiers;
	}

	public void setNumCompte(String numCompte) {
		this.numCompte = numCompte;
	}

	public void setMontantHT(double montantHT) {
		this.montantHT = arrondi.round(montantHT);
	}

	public void setMontantTVA(double montantTVA) {
		this.montantTVA = arrondi.round(montantTVA);
	}

	public void setMontantTTC(double montantTTC) {
		this.montantTTC = arrondi.round(montantTTC);
	}

	public void setTotalProgressif(double totalProgressif) {
		this.totalProgressif = arrondi.round(totalProgressif);
	}

}
