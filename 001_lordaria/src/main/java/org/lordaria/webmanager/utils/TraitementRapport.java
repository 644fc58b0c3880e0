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
	 * Each line is an Object[] holding code, source and comment, in that order.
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
		// The code is parsed from its text form. A non-numeric value throws NumberFormatException.
		int code = Integer.parseInt("" + contenu[0]);
		// Codes below 100 are successes. Each failure is its success code plus 100, so 12 is a
		// successful insertion and 112 a failed one.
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
		case 10:
			return "Connexion au serveur de la base de donn\ufffde '" + source
			+ "' r\ufffdussie";
		case 11:
			return "Connexion \ufffd la base de donn\ufffde '" + source + "' r\ufffdussie";
		case 12:
			return "Insertion de '" + source + "' r\ufffdussie";
		case 13:
			return "Modification de '" + source + "' r\ufffdussie";
		case 14:
			return "Suppression de '" + source + "' r\ufffdussie";
		case 15:
			return "Lecture de '" + source + "' r\ufffdussie";
		// echecs
		case 110:
			return "Connexion au serveur de la base de donn\ufffde '" + source
			+ "' \ufffdchou\ufffde";
		case 111:
			return "Connexion \ufffd la base de donn\ufffde '" + source + "' \ufffdchou\ufffde";
		case 112:
			return "Insertion de '" + source + "' \ufffdchou\ufffde";
		case 113:
			return "Modification de '" + source + "' \ufffdchou\ufffde";
		case 114:
			return "Suppression de '" + source + "' \ufffdchou\ufffde";
		case 115:
			return "Lecture de '" + source + "' \ufffdchou\ufffde";
		}

		// Any code not listed above falls back to this generic message with the code appended.
		return " r\ufffdussite ou echec, telle est la question:" + code;
	}

	public boolean yADesEchecs() {
		boolean result = true;
		for (int i = 0; i < getTaille(); i++) {
			result = result && aReussi(i);
		}
		return !result;
	}
}
