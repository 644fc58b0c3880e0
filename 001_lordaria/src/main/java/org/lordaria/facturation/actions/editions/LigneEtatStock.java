/*
 * Holds one stock-status row for an article: number, designation and brand, plus the figures reel,
 * comClient, comFourn, dispo, virtuel and valorisation, each set through its own setter.
 */
package org.lordaria.facturation.actions.editions;

public class LigneEtatStock {
	/**
	 * Fields default to empty strings and zero. Each setter stores its value alone, so dispo,
	 * virtuel and valorisation are not derived here from the other figures.
	 */
	protected String numero = "";
	protected String designation = "";
	protected String marque = "";
	protected double reel = 0;
	protected double comClient = 0;
	protected double comFourn = 0;
	protected double dispo = 0;
	protected double virtuel = 0;
	protected double valorisation = 0;

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	public void setMarque(String marque) {
		this.marque = marque;
	}

	public void setReel(double reel) {
		this.reel = reel;
	}

	public void setComClient(double comClient) {
		this.comClient = comClient;
	}

	public void setComFourn(double comFourn) {
		this.comFourn = comFourn;
	}

	public void setDispo(double dispo) {
		this.dispo = dispo;
	}

	public void setVirtuel(double virtuel) {
		this.virtuel = virtuel;
	}

	public void setValorisation(double valorisation) {
		this.valorisation = valorisation;
	}

}
