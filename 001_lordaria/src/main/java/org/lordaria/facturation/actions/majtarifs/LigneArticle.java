/*
 * Stores, for one article reference, paired anc/nv values for a purchase price and for five
 * numbered slots each of coefficient, HT tariff, TTC tariff and margin, plus a single VAT rate.
 * The class only stores data: every field is written through its own setter. It has no getters, so
 * code reads the protected fields directly from the same package or from a subclass. No setter
 * derives or checks another field, so a caller that changes one value must set every dependent
 * value itself.
 */
package org.lordaria.facturation.actions.majtarifs;

public class LigneArticle
{
	//Attributs
	protected String refArticle;
	
	/**
	 * Fields that are never set keep the Java default 0.0, so a skipped setter reads as a zero
	 * price rather than as a missing value.
	 */
	protected double ancPrixAchat;
	protected double nvPrixAchat;
	
	/**
	 * The suffix 1 to 5 repeats across the coefficient, HT tariff, TTC tariff and margin blocks.
	 * Nothing in this class links slot n of one block to slot n of another, so keeping them
	 * consistent is up to the caller.
	 */
	protected double ancCoeff1;
	protected double nvCoeff1;
	protected double ancCoeff2;
	protected double nvCoeff2;
	protected double ancCoeff3;
	protected double nvCoeff3;
	protected double ancCoeff4;
	protected double nvCoeff4;
	protected double ancCoeff5;
	protected double nvCoeff5;
	
	/**
	 * HT and TTC tariffs are stored independently. Neither is computed from the other or from
	 * tauxTVA here, so a changed VAT rate leaves both untouched.
	 */
	protected double ancTarifHT1;
	protected double nvTarifHT1;
	protected double ancTarifHT2;
	protected double nvTarifHT2;
	protected double ancTarifHT3;
	protected double nvTarifHT3;
	protected double ancTarifHT4;
	protected double nvTarifHT4;
	protected double ancTarifHT5;
	protected double nvTarifHT5;
	
	protected double ancTarifTTC1;
	protected double nvTarifTTC1;
	protected double ancTarifTTC2;
	protected double nvTarifTTC2;
	protected double ancTarifTTC3;
	protected double nvTarifTTC3;
	protected double ancTarifTTC4;
	protected double nvTarifTTC4;
	protected double ancTarifTTC5;
	protected double nvTarifTTC5;
	
	/**
	 * Margins follow the same anc/nv, 1 to 5 layout. They are raw doubles whose scale this class
	 * neither fixes nor checks.
	 */
	protected double ancMarge1;
	protected double nvMarge1;
	protected double ancMarge2;
	protected double nvMarge2;
	protected double ancMarge3;
	protected double nvMarge3;
	protected double ancMarge4;
	protected double nvMarge4;
	protected double ancMarge5;
	protected double nvMarge5;
	
	/**
	 * tauxTVA is the only numeric field without an anc/nv pair, so one rate is shared by all five
	 * TTC slots of the line.
	 */
	protected double tauxTVA;
	
	
	//Setters
	public void setRefArticle(String refArticle) {this.refArticle = refArticle;}
	
	/**
	 * Each setter assigns its argument verbatim, with no range or sign check, so negative, zero or
	 * NaN values are accepted and passed on to readers.
	 */
	public void setAncPrixAchat(double ancPrixAchat) {this.ancPrixAchat = ancPrixAchat;}
	public void setNvPrixAchat(double nvPrixAchat) {this.nvPrixAchat = nvPrixAchat;}
	
	public void setAncCoeff1(double ancCoeff1) {this.ancCoeff1 = ancCoeff1;}
	public void setNvCoeff1(double nvCoeff1) {this.nvCoeff1 = nvCoeff1;}
	public void setAncCoeff2(double ancCoeff2) {this.ancCoeff2 = ancCoeff2;}
	public void setNvCoeff2(double nvCoeff2) {this.nvCoeff2 = nvCoeff2;}
	public void setAncCoeff3(double ancCoeff3) {this.ancCoeff3 = ancCoeff3;}
	public void setNvCoeff3(double nvCoeff3) {this.nvCoeff3 = nvCoeff3;}
	public void setAncCoeff4(double ancCoeff4) {this.ancCoeff4 = ancCoeff4;}
	public void setNvCoeff4(double nvCoeff4) {this.nvCoeff4 = nvCoeff4;}
	public void setAncCoeff5(double ancCoeff5) {this.ancCoeff5 = ancCoeff5;}
	public void setNvCoeff5(double nvCoeff5) {this.nvCoeff5 = nvCoeff5;}
	
	public void setAncTarifHT1(double ancTarifHT1) {this.ancTarifHT1 = ancTarifHT1;}
	public void setNvTarifHT1(double nvTarifHT1) {this.nvTarifHT1 = nvTarifHT1;}
	public void setAncTarifHT2(double ancTarifHT2) {this.ancTarifHT2 = ancTarifHT2;}
	public void setNvTarifHT2(double nvTarifHT2) {this.nvTarifHT2 = nvTarifHT2;}
	public void setAncTarifHT3(double ancTarifHT3) {this.ancTarifHT3 = ancTarifHT3;}
	public void setNvTarifHT3(double nvTarifHT3) {this.nvTarifHT3 = nvTarifHT3;}
	public void setAncTarifHT4(double ancTarifHT4) {this.ancTarifHT4 = ancTarifHT4;}
	public void setNvTarifHT4(double nvTarifHT4) {this.nvTarifHT4 = nvTarifHT4;}
	public void setAncTarifHT5(double ancTarifHT5) {this.ancTarifHT5 = ancTarifHT5;}
	public void setNvTarifHT5(double nvTarifHT5) {this.nvTarifHT5 = nvTarifHT5;}
	
	public void setAncTarifTTC1(double ancTarifTTC1) {this.ancTarifTTC1 = ancTarifTTC1;}
	public void setNvTarifTTC1(double nvTarifTTC1) {this.nvTarifTTC1 = nvTarifTTC1;}
	public void setAncTarifTTC2(double ancTarifTTC2) {this.ancTarifTTC2 = ancTarifTTC2;}
	public void setNvTarifTTC2(double nvTarifTTC2) {this.nvTarifTTC2 = nvTarifTTC2;}
	public void setAncTarifTTC3(double ancTarifTTC3) {this.ancTarifTTC3 = ancTarifTTC3;}
	public void setNvTarifTTC3(double nvTarifTTC3) {this.nvTarifTTC3 = nvTarifTTC3;}
	public void setAncTarifTTC4(double ancTarifTTC4) {this.ancTarifTTC4 = ancTarifTTC4;}
	public void setNvTarifTTC4(double nvTarifTTC4) {this.nvTarifTTC4 = nvTarifTTC4;}
	public void setAncTarifTTC5(double ancTarifTTC5) {this.ancTarifTTC5 = ancTarifTTC5;}
	public void setNvTarifTTC5(double nvTarifTTC5) {this.nvTarifTTC5 = nvTarifTTC5;}
	
	public void setAncMarge1(double ancMarge1) {this.ancMarge1 = ancMarge1;}
	public void setNvMarge1(double nvMarge1) {this.nvMarge1 = nvMarge1;}
	public void setAncMarge2(double ancMarge2) {this.ancMarge2 = ancMarge2;}
	public void setNvMarge2(double nvMarge2) {this.nvMarge2 = nvMarge2;}
	public void setAncMarge3(double ancMarge3) {this.ancMarge3 = ancMarge3;}
	public void setNvMarge3(double nvMarge3) {this.nvMarge3 = nvMarge3;}
	public void setAncMarge4(double ancMarge4) {this.ancMarge4 = ancMarge4;}
	public void setNvMarge4(double nvMarge4) {this.nvMarge4 = nvMarge4;}
	public void setAncMarge5(double ancMarge5) {this.ancMarge5 = ancMarge5;}
	public void setNvMarge5(double nvMarge5) {this.nvMarge5 = nvMarge5;}
	
	public void setTauxTVA(double tauxTVA) {this.tauxTVA = tauxTVA;}
}
