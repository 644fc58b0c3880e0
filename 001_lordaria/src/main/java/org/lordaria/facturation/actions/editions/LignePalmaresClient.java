/*
 * Holds one customer ranking row with a number, client name, group, HT and TTC turnover and htGp.
 * The setters store values unchanged, and same-package code reads the protected fields directly.
 */
package org.lordaria.facturation.actions.editions;

public class LignePalmaresClient {

	protected String numero;
	protected String client;
	protected String groupe;
	protected double caHT;
	protected double caTTC;
	protected double htGp;
	/**
	 * Stays false until setDetailSeulement is called, just as the numeric fields stay 0 and the
	 * strings stay null.
	 */
	protected boolean detailSeulement;

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public void setGroupe(String groupe) {
		this.groupe = groupe;
	}

	public void setCaHT(double caHT) {
		this.caHT = caHT;
	}

	public void setCaTTC(double caTTC) {
		this.caTTC = caTTC;
	}

	public void setHtGp(double htGp) {
		this.htGp = htGp;
	}

	public void setDetailSeulement(boolean detailSeulement) {
		this.detailSeulement = detailSeulement;
	}

}
