package org.lordaria.webmanager.fonctions_periodiques;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.Arrays;

import org.lordaria.webmanager.utils.AppelServices;
import org.lordaria.webmanager.utils.FiltreRapports;
import org.lordaria.webmanager.utils.MultiRapports;
import org.lordaria.webmanager.utils.ToolsMAJ;

/**
 * One run of an automatic update of the web shop: a new object for each run, since the results
 * add up from the start (appelToutServiceReussi, lesRapports).
 */
public abstract class MAJ {
	String dateDebut, dateFin;
	/** Log file of the run; null: the log lines are printed. */
	String aEcrire;
	String type;
	boolean appelServiceReussi;
	boolean appelToutServiceReussi = true;
	/** Invoices or articles sent per call of the service. */
	int nbArticlesParEnvoi;
	int nbEchecs;
	int nbArticles;
	MultiRapports lesRapports = new MultiRapports();
	/** Reports kept per dossier, site and kind of update. */
	int lenbRapports;

	/**
	 * timeoutService, in milliseconds, is the wait for the shop's service (AppelServices).
	 */
	public MAJ(int nbArticles, int timeoutService, int lenbRapports, String fichier, String nomtype) {
		this.nbArticlesParEnvoi = nbArticles;
		this.lenbRapports = lenbRapports;
		this.aEcrire = fichier;
		this.type = nomtype;
		AppelServices.timeout = timeoutService;
	}

	public MAJ(int nbArticles, int timeoutService, int lenbRapports) {
		this(nbArticles, timeoutService, lenbRapports, null, "");
	}

	/** Runs the update for one site of one dossier; false when a call of the service failed. */
	public abstract boolean lancerMAJ(String serveur, String dossierRoot, String dossierId, Connection con, String base, String site_id);

	/**
	 * Writes the run's report to <dossierRoot>/maj_automatiques/rapport<numMaj>_<dossierId>_<site_id>_<ms>.txt
	 * (a heading, then one line per report line of the shop) and deletes the older reports of that
	 * prefix beyond the newest lenbRapports.
	 */
	void ecrireRapport(String dossierRoot, String dossierId, String site_id, String type, int numMaj) {
		File dossier = new File(dossierRoot, "maj_automatiques");
		dossier.mkdirs();
		String prefixe = "rapport" + numMaj + "_" + dossierId + "_" + site_id + "_";
		try (PrintWriter rapport = new PrintWriter(new File(dossier, prefixe + System.currentTimeMillis() + ".txt"), "UTF-8")) {
			rapport.println(type + " " + dateDebut + " - " + dateFin + " : " + nbArticles + " envoi(s), " + nbEchecs + " echec(s)");
			while (lesRapports.next()) {
				rapport.println((lesRapports.aReussi() ? "OK " : "ECHEC ") + lesRapports.getMessageUtilisateur() + " " + lesRapports.getCommentaire());
			}
		} catch (IOException e) {
			ToolsMAJ.ecrireLog(aEcrire, type, "ERREUR " + e);
		}
		// same-length millisecond stamps: the name order is the date order
		File[] rapports = dossier.listFiles(new FiltreRapports(prefixe));
		Arrays.sort(rapports);
		for (int i = 0; i < rapports.length - lenbRapports; i++) {
			rapports[i].delete();
		}
	}
}
