/*
 * Reads an update report held as an array of rows, each row an array whose slots 0, 1 and 2 carry
 * a numeric code, a source and a comment. Each accessor casts the requested row and reads one
 * slot, and a code under 100 counts as success. getMessageUtilisateur turns known
 * ConstantesRapport codes into a French message quoting the source, and yADesEchecs folds aReussi
 * over all rows.
 */
package org.lordaria.webmanager.utils;

/**
 * Permet d'interpréter un rapport d'utilitaire de maj.
 * 
 * @todo : commentaires et etc...
 * @todo : rajouter des procedures de comparaison entre deux rapports
 * @todo : pouvoir exporter le rapport ?
 */

public class TraitementRapport {
	/**
	 * Kept by reference as given.
	 */
	Object[] rapport;

	public TraitementRapport(Object[] leRapport) {
		rapport = leRapport;
	}

	public int getTaille() {
		return rapport.length;
	}

	public boolean aReussi(int num_de_ligne) {
		Object[] contenu = (Object[]) rapport[num_de_ligne];
		// The code is parsed from its string form: "42" succeeds, "150" fails, and a non-numeric
		// slot throws NumberFormatException.
		int code = Integer.parseInt("" + contenu[0]);
		return (code < 100);
	}

	public String getSource(int num_de_ligne) {
		Object[] contenu = (Object[]) rapport[num_de_ligne];
		return "" + contenu[1];
	}

	public String getCommentaire(int num_de_ligne) {
		Object[] contenu = (Object[]) rapport[num_de_ligne];
		return "" + contenu[2];
	}

	public String getMessageUtilisateur(int num_de_ligne) {
		Object[] contenu = (Object[]) rapport[num_de_ligne];
		int code = Integer.parseInt("" + contenu[0]);
		String source = "" + contenu[1];
		switch (code) {
		// reussites
		case ConstantesRapport.CONNEXION_SERVEUR_BASE_OK:
			return "Connexion au serveur de la base de donn\ufffde '" + source
			+ "' r\ufffdussie";
		case ConstantesRapport.CONNEXION_BASE_OK:
			return "Connexion \ufffd la base de donn\ufffde '" + source + "' r\ufffdussie";
		case ConstantesRapport.INSERT_OK:
			return "Insertion de '" + source + "' r\ufffdussie";
		case ConstantesRapport.UPDATE_OK:
			return "Modification de '" + source + "' r\ufffdussie";
		case ConstantesRapport.DELETE_OK:
			return "Suppression de '" + source + "' r\ufffdussie";
		case ConstantesRapport.SELECT_OK:
			return "Lecture de '" + source + "' r\ufffdussie";
		// echecs
		case ConstantesRapport.CONNEXION_SERVEUR_BASE_KO:
			return "Connexion au serveur de la base de donn\ufffde '" + source
			+ "' \ufffdchou\ufffde";
		case ConstantesRapport.CONNEXION_BASE_KO:
			return "Connexion \ufffd la base de donn\ufffde '" + source + "' \ufffdchou\ufffde";
		case ConstantesRapport.INSERT_KO:
			return "Insertion de '" + source + "' \ufffdchou\ufffde";
		case ConstantesRapport.UPDATE_KO:
			return "Modification de '" + source + "' \ufffdchou\ufffde";
		case ConstantesRapport.DELETE_KO:
			return "Suppression de '" + source + "' \ufffdchou\ufffde";
		case ConstantesRapport.SELECT_KO:
			return "Lecture de '" + source + "' \ufffdchou\ufffde";
		}

		// Reached for any code no case lists; for 999 the message ends with 999.
		return " r\ufffdussite ou echec, telle est la question:" + code;
	}

	public boolean yADesEchecs() {
		// Starting at true makes an empty report show no failures; since && short-circuits, rows
		// after the first failure are no longer checked.
		boolean result = true;
		for (int i = 0; i < getTaille(); i++) {
			result = result && aReussi(i);
		}
		return !result;
	}
}
