package org.lordaria.facturation.actions.documents.modeles;

import java.util.List;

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

	/**
	 * Les frais de port rejoignent la ventilation de leur taux (hors NPR), comme sur les factures ;
	 * sans elle, des frais taxés en ouvrent une.
	 */
	static void ajouterPort(List<VentilTVA> vtvas, double basePort, double tauxPort){
		VentilTVA vPort = null;
		for (VentilTVA v : vtvas)
			if (!v.npr && v.tauxTVA == tauxPort)
				vPort = v;
		if (vPort != null)
			vPort.ajouterBase(basePort);
		else if (tauxPort > 0 && basePort != 0)
			vtvas.add(new VentilTVA(basePort, tauxPort));
	}
}
