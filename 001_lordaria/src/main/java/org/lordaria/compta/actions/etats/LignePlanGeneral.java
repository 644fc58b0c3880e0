package org.lordaria.compta.actions.etats;

public class LignePlanGeneral {
	protected int numClasse;
	protected String  libClasse="";
	protected int niveau;	
	protected int code;
	protected int codePlan;

	/**
	 * @return Returns the code.
	 */
	public int getCode() {
		return code;
	}
	/**
	 * @param code The code to set.
	 */
	public void setCode(int code) {
		this.code = code;
	}
	/**
	 * @return Returns the libClasse.
	 */
	public String getLibClasse() {
		return libClasse;
	}
	/**
	 * @param libClasse The libClasse to set.
	 */
	public void setLibClasse(String libClasse) {
		this.libClasse = libClasse;
	}
	/**
	 * @return Returns the niveau.
	 */
	public int getNiveau() {
		return niveau;
	}
	/**
	 * @param niveau The niveau to set.
	 */
	public void setNiveau(int niveau) {
		this.niveau = niveau;
	}
	/**
	 * @return Returns the numClasse.
	 */
	public int getNumClasse() {
		return numClasse;
	}
	/**
	 * @param numClasse The numClasse to set.
	 */
	public void setNumClasse(int numClasse) {
		this.numClasse = numClasse;
	}
	public int getCodePlan() {
		return codePlan;
	}
	public void setCodePlan(int codePlan) {
		this.codePlan = codePlan;
	}

}
