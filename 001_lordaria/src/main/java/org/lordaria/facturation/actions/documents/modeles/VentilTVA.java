package org.lordaria.facturation.actions.documents.modeles;

public class VentilTVA {
	protected double baseHT;
	protected double tauxTVA;
	protected double montantTVA;
	protected boolean npr = false;

	public VentilTVA(double baseHT, double tauxTVA){
		this.baseHT = baseHT;
		this.tauxTVA = tauxTVA;

		montantTVA = this.baseHT * this.tauxTVA / 100;
	}

	public void setNPR(boolean npr){
		this.npr = npr;
	}

	public void ajouterMontantTva(double montantTva){
		this.montantTVA += montantTva;
	}

	public void ajouterBase(double base){
		this.baseHT += base;
		this.montantTVA += base * tauxTVA / 100;
	}
}
