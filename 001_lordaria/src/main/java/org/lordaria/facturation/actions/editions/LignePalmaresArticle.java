/*
 * Holds one article ranking row with a number, designation, HT turnover and quantity. The setters
 * store values unchanged, and same-package code reads the protected fields directly.
 */
package org.lordaria.facturation.actions.editions;

public class LignePalmaresArticle {

	protected String numero;
	protected String designation;
	protected double caHT;
	protected double qte;

	public void setNumero(String numero) {
		this.numero = numero;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	public void setCaHT(double caHT) {
		this.caHT = caHT;
	}

	public void setQte(double qte) {
		this.qte = qte;
	}

}
