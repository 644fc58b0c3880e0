package org.lordaria.compta.actions.transferts;

import java.util.ArrayList;

/**
 * Compte rendu d'un import : les erreurs, avec leur ligne dans le fichier quand elle est connue,
 * et les informations, dans l'ordre où elles arrivent.
 */
public class ErrorLog {

	private ArrayList<String> messages = new ArrayList<String>();
	private int nbError = 0;

	public void addError(String message) {
		messages.add("Erreur : " + message);
		nbError++;
	}

	public void addError(int line, String message) {
		addError("ligne " + line + " : " + message);
	}

	public void addInfo(String message) {
		messages.add(message);
	}

	public int getNbError() {
		return nbError;
	}

	public int size() {
		return messages.size();
	}

	/** Les messages, un par ligne. */
	public String toString() {
		return String.join("\n", messages);
	}
}
