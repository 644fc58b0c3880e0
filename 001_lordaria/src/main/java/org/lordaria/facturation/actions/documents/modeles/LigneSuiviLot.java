/*
 * Holds one lot-tracking row: a recipient's address and contact, a date kept as text, a quantity,
 * a piece count and a type. Each field is set on its own through a setter; the fields are
 * protected with no getters, so only this package or subclasses read them.
 */
package org.lordaria.facturation.actions.documents.modeles;

public class LigneSuiviLot {

	protected String denomination;
	protected String adresse1;
	protected String adresse2;
	protected String adresse3;
	protected String codePostal;
	protected String ville;
	protected String codePays;
	protected String interlocuteur;
	protected String telInter;
	protected String date;
	protected double qte;
	protected int nbPieces;
	protected String type;
	
	/**
	 * All strings start empty and the numbers at zero, so unset fields never read as null; type
	 * alone starts at "BL".
	 */
	public LigneSuiviLot(){
		this.denomination = "";
		this.adresse1 = "";
		this.adresse2 = "";
		this.adresse3 = "";
		this.codePostal = "";
		this.ville = "";
		this.codePays = "";
		this.interlocuteur = "";
		this.telInter = "";
		this.date = "";
		this.qte = 0;
		this.nbPieces = 0;
		this.type = "BL";
	}
	
	/**
	 * Replaces the "BL" default; any string is taken, with no check.
	 */
	public void setType(String type){
		this.type = type;
	}

	public void setDenomination(String denomination) {
		this.denomination = denomination;
	}
	
	public void setAdresse1(String adresse1) {
		this.adresse1 = adresse1;
	}
	
	public void setAdresse2(String adresse2) {
		this.adresse2 = adresse2;
	}
	
	public void setAdresse3(String adresse3) {
		this.adresse3 = adresse3;
	}
	
	public void setCodePostal(String codePostal) {
		this.codePostal = codePostal;
	}
	
	public void setVille(String ville) {
		this.ville = ville;
	}
	
	public void setCodePays(String codePays) {
		this.codePays = codePays;
	}
	
	public void setInterlocuteur(String interlocuteur) {
		this.interlocuteur = interlocuteur;
	}
	
	public void setTelInter(String telInter) {
		this.telInter = telInter;
	}
	
	/**
	 * The date is stored as given, with no parsing or format check.
	 */
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setQte(double qte) {
		this.qte = qte;
	}
	
	public void setNbPieces(int nbPieces) {
		this.nbPieces = nbPieces;
	}
	
}
