/*
 * Holds one row of the specific-tariff update report. It carries an article reference, a client
 * reference and its raisonSociale, anc/nv pairs of purchase price, HT price, TTC price,
 * coefficient and margin, and a VAT rate. PdfMajTarifsSpec.makeLine reads these protected fields
 * directly and prints each number with two decimals.
 */
package org.lordaria.facturation.actions.majtarifs;

public class LigneTarifSpecifique
{
	//Attributs
	protected String refArticle;
	/**
	 * A null refClient or raisonSociale is passed unchanged into a PDF Phrase by makeLine.
	 */
	protected String refClient;
	protected String raisonSociale;
	
	/**
	 * Printed only when the report's element flag is 4. Otherwise these two values are stored but
	 * not shown.
	 */
	protected double ancPrixAchat;
	protected double nvPrixAchat;
	
	protected double ancPrixHT;
	protected double nvPrixHT;
	protected double ancPrixTTC;
	protected double nvPrixTTC;
	protected double ancCoeff;
	protected double nvCoeff;
	protected double ancMarge;
	protected double nvMarge;
	/**
	 * Not read by makeLine, so it does not appear in the report.
	 */
	protected double tauxTVA;
	
	
	//Setters
	public void setRefArticle(String refArticle) {this.refArticle = refArticle;}
	public void setRefClient(String refClient) {this.refClient = refClient;}
	public void setRaisonSociale(String raisonSociale) {this.raisonSociale = raisonSociale;}
	
	public void setAncPrixAchat(double ancPrixAchat) {this.ancPrixAchat = ancPrixAchat;}
	public void setNvPrixAchat(double nvPrixAchat) {this.nvPrixAchat = nvPrixAchat;}
	
	public void setAncPrixHT(double ancPrixHT) {this.ancPrixHT = ancPrixHT;}
	public void setNvPrixHT(double nvPrixHT) {this.nvPrixHT = nvPrixHT;}
	public void setAncPrixTTC(double ancPrixTTC) {this.ancPrixTTC = ancPrixTTC;}
	public void setNvPrixTTC(double nvPrixTTC) {this.nvPrixTTC = nvPrixTTC;}
	public void setAncCoeff(double ancCoeff) {this.ancCoeff = ancCoeff;}
	public void setNvCoeff(double nvCoeff) {this.nvCoeff = nvCoeff;}
	public void setAncMarge(double ancMarge) {this.ancMarge = ancMarge;}
	public void setNvMarge(double nvMarge) {this.nvMarge = nvMarge;}
	
	public void setTauxTVA(double tauxTVA) {this.tauxTVA = tauxTVA;}
}
