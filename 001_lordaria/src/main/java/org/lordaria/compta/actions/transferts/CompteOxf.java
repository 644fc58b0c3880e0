/*
 * Immutable holder for one account's number, label and type, plus lineFrom, a line number given by
 * the caller, with no setters.
 */
package org.lordaria.compta.actions.transferts;

public class CompteOxf {
	
	private String numero;
	private String intitule;
	private String type;
	private int lineFrom;
	
	public CompteOxf(int lineFrom, String numero, String intitule, String type) {
		this.numero = numero;
		this.intitule = intitule;
		this.type = type;
		this.lineFrom = lineFrom;
	}
	
	public String getNumero() {
		return numero;
	}
	public String getIntitule() {
		return intitule;
	}
	public String getType() {
		return type;
	}
	public int getLineFrom() {
		return lineFrom;
	}

	
}
