/*
 * Holds one lot row in five fields set one by one; they are protected with no getters, so only
 * this package or subclasses read them.
 */
package org.lordaria.facturation.actions.documents.modeles;

public class LigneCourrierLot {

	protected String reference;
	protected String numLot;
	protected String refArticle;
	protected String designationArticle;
	protected double qte;
	
	/**
	 * Strings start empty and quantity at zero, so unset fields read as "" not null.
	 */
	public LigneCourrierLot(){
		this.reference = "";
		this.numLot = "";
		this.refArticle = "";
		this.designationArticle = "";
		this.qte = 0;
	}
	
	public void setReference(String reference){
		this.reference = reference;
	}
	
	public void setNumLot(String numLot){
		this.numLot = numLot;
	}
	
	public void setRefArticle(String refArticle){
		this.refArticle = refArticle;
	}
	
	public void setDesignationArticle(String designationArticle){
		this.designationArticle = designationArticle;
	}
	
	public void setQte(double qte){
		this.qte = qte;
	}
	
}
