/*
 * Holds the data of one commission line: a commission total, a start and end value, client,
 * article, brand, family, sub-family and invoice references, a detail flag and a one-character
 * type. Fields are protected and only setters are given, so the values are read by subclasses or
 * classes of the same package.
 */
package org.lordaria.facturation.commerciaux;

public class LigneCommission {

	protected double totalCommission = 0.0;
	protected long dateDebut;
	protected long dateFin;
	/**
	 * Reference fields start as empty strings, not null, so a line whose setter was never called
	 * still reads as "".
	 */
	protected String refClient = "";
	protected String refArticle = "";
	protected String marque = "";
	protected String famille = "";
	protected String sousFamille = "";
	protected boolean detailCommissionPossible;
	protected String refFacture = "";
	/**
	 * Holds the zero char until setType is called, and no range of values is checked.
	 */
	protected char type;
	
	
	public void setTotalCommission(double totalCommission) {
		this.totalCommission = totalCommission;
	}
	
	public void setDateDebut(long dateDebut) {
		this.dateDebut = dateDebut;
	}
	
	public void setDateFin(long dateFin) {
		this.dateFin = dateFin;
	}
	
	public void setRefClient(String refClient) {
		this.refClient = refClient;
	}
	
	public void setRefArticle(String refArticle) {
		this.refArticle = refArticle;
	}
	
	public void setMarque(String marque) {
		this.marque = marque;
	}
	
	public void setFamille(String famille) {
		this.famille = famille;
	}
	
	public void setSousFamille(String sousFamille) {
		this.sousFamille = sousFamille;
	}
	
	public void setDetailCommissionPossible(boolean detailCommissionPossible) {
		this.detailCommissionPossible = detailCommissionPossible;
	}
	
	public void setRefFacture(String refFacture) {
		this.refFacture = refFacture;
	}
	
	public void setType(char type) {
		this.type = type;
	}
}
