package org.lordaria.compta.actions.transferts;

import java.math.BigDecimal;

import org.lordaria.util.tools.DataCheck;
import org.lordaria.util.tools.DateTime;

/**
 * Contrôle les valeurs lues dans le fichier d'import et consigne chaque faute, avec sa ligne, dans
 * le compte rendu. Dates au format jj/mm/aaaa, montants en unités avec le point décimal.
 */
public class CheckCompta {

	private long debutExercice;
	private long finExercice;
	private long periodeDebutExercice;
	private ErrorLog elog;

	public CheckCompta(long debutExercice, long finExercice, long periodeDebutExercice) {
		this.debutExercice = debutExercice;
		this.finExercice = finExercice;
		this.periodeDebutExercice = periodeDebutExercice;
	}

	public void setErrorLog(ErrorLog elog) {
		this.elog = elog;
	}

	public void erreur(int ligne, String message) {
		elog.addError(ligne, message);
	}

	/** Type G, C ou F ; numéro général (8 chiffres, classe 1 à 7) ou de tiers (8 caractères, commençant par 0). */
	public void checkCompte(int ligne, String numero, String type) {
		if (!DataCheck.isTypeCompte(type)) {
			erreur(ligne, "Type de compte '" + type + "' invalide");
		}
		else if (type.equalsIgnoreCase("G") ? !DataCheck.isCpteGen(numero) : !DataCheck.isCpteTiers(numero)) {
			erreur(ligne, "Numéro de compte '" + numero + "' invalide");
		}
	}

	/** Date d'une écriture (sa période) : du premier jour du mois où l'exercice commence à sa fin. */
	public long dateEcriture(int ligne, String texte) {
		return date(ligne, texte, periodeDebutExercice);
	}

	/** Date d'une opération : dans l'exercice. */
	public long dateOp(int ligne, String texte) {
		return date(ligne, texte, debutExercice);
	}

	/** Date d'échéance, facultative : 0 si absente. */
	public long dateEcheance(int ligne, String texte) {
		return texte.length() == 0 ? 0 : lire(ligne, texte);
	}

	private long date(int ligne, String texte, long debut) {
		long date = lire(ligne, texte);
		if (date != -1 && (date < debut || date > finExercice)) {
			erreur(ligne, "Date " + texte + " hors de l'exercice");
		}
		return date;
	}

	// -1, et une erreur, pour une date mal formée
	private long lire(int ligne, String texte) {
		long date = DateTime.parseDate(texte, "dd/MM/yyyy");
		if (date == -1) {
			erreur(ligne, "Date '" + texte + "' invalide");
		}
		return date;
	}

	/** Montant en centimes (deux décimales au plus) ; absent, il vaut 0. */
	public int montant(int ligne, String texte) {
		if (texte.length() == 0) {
			return 0;
		}
		try {
			return new BigDecimal(texte).movePointRight(2).intValueExact();
		}
		catch (NumberFormatException | ArithmeticException e) {
			erreur(ligne, "Montant '" + texte + "' invalide");
			return 0;
		}
	}
}
