/*
 * Mutable holder for the values of one accounting entry line, read and written through plain
 * accessors. Its fields are package-private, so classes in this package can also reach them
 * directly. Text fields start as empty strings and amounts start at zero.
 */
package org.lordaria.compta.actions.etats;

public class LigneEcriture {
	String Numero_Compte="";
	String lettrage="";
	String type="";
	String raccourci="";
	double debit=0;
	double debitinf=0;
	double debitsup=0;
	double credit=0;
	double creditinf=0;
	double creditsup=0;
	/**
	 * date and echeance start null rather than empty. Like Numero_Compte, type and raccourci, they
	 * have no accessor, so only code in this package can read or set them.
	 */
	String date;
	String echeance;
	String libelle="";
	String numpiece="";
	String codejournal="";
	
	
	public String getCodejournal() {
		return codejournal;
		
	}
	public void setCodejournal(String codejournal) {
		this.codejournal = codejournal;
	}
	public double getCredit() {
		return credit;
	}
	public void setCredit(double credit) {
		this.credit = credit;
	}
	public double getCreditinf() {
		return creditinf;
	}
	public void setCreditinf(double creditinf) {
		this.creditinf = creditinf;
	}
	public double getCreditsup() {
		return creditsup;
	}
	public void setCreditsup(double creditsup) {
		this.creditsup = creditsup;
	}
	public double getDebit() {
		return debit;
	}
	public void setDebit(double debit) {
		this.debit = debit;
	}
	public double getDebitinf() {
		return debitinf;
	}
	public void setDebitinf(double debitinf) {
		this.debitinf = debitinf;
	}
	public double getDebitsup() {
		return debitsup;
	}
	public void setDebitsup(double debitsup) {
		this.debitsup = debitsup;
	}
	public String getLettrage() {
		return lettrage;
	}
	public void setLettrage(String lettrage) {
		this.lettrage = lettrage;
	}
	public String getLibelle() {
		return libelle;
	}
	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}
	public String getNumpiece() {
		return numpiece;
	}
	public void setNumpiece(String numpiece) {
		this.numpiece = numpiece;
	}

}
