/*
 * Writes a chart-of-accounts report to a file. The request's sortie picks CSV under
 * absdir/iobuffer/ (1) or PDF under absdir/pdf/ (2). Its plan picks the general chart (1) or the
 * current dossier's chart filtered by choix (2). The Fichier name is checked by
 * fichierDansRepertoire before the matching Data object is built and passed to the Csv or Pdf
 * writer.
 */
package org.lordaria.compta.actions.etats;

import java.io.File;
import java.io.IOException;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.pdf.GlobalDocument;

/**
 * Générateur d'un plan comptable
 */
public class GenPlanComptable extends Action {

	public boolean serverSide() {
		return true;
	}

	public boolean service(Session s, ServletRequest request, Object info) throws Exception {
		// Session courante
		Session session = s;
		
		String fichier = "";
		String choix = "";
		String rep = "";
		String repTemp = "";
 		String absdir = s.getAppConfiguration().get("lordaria.absdir");
 		GlobalDocument gd = null;
 		
		// A missing or non-numeric sortie or plan throws NumberFormatException out of service. A
		// sortie other than 1 or 2 writes nothing and still returns true.
		Integer sortie = new Integer(request.getParameter("sortie"));
		Integer plan = new Integer(request.getParameter("plan"));
		choix = request.getParameter("choix");
 		
		//Fichier de sortie en csv
		if (sortie.intValue() == 1) {
			String buffer = absdir+"/iobuffer/";
			fichier = fichierDansRepertoire(buffer, request.getParameter("Fichier"));
			
			//Plan comptable général
			if (plan.intValue() == 1){
				DataPlanComptableGeneral lignesdata = new DataPlanComptableGeneral(session);
				new CsvPlanComptableGeneral(buffer, fichier, lignesdata);
			}
			
			//Plan comptable du dossier
			if (plan.intValue() == 2){
				DataPlanComptableDossier lignesdata = new DataPlanComptableDossier(session, choix);
				new CsvPlanComptableDossier(buffer, fichier, lignesdata);
			}
		}
		
		//Fichier de sortie en pdf
		else if (sortie.intValue() == 2) {
			rep = absdir + "/pdf/";
			repTemp = rep;
			fichier = fichierDansRepertoire(rep, request.getParameter("Fichier"));
			// Initialisation du cadre principal
			gd = new GlobalDocument(rep, fichier);		
			
			if (plan.intValue() == 1){
				DataPlanComptableGeneral lignesdata = new DataPlanComptableGeneral(session);
				PdfPlanComptableGeneral PlanComptable = new PdfPlanComptableGeneral(lignesdata, repTemp);
				gd.addInternal(PlanComptable);
			}
			else if (plan.intValue() == 2){
				DataPlanComptableDossier lignesdata = new DataPlanComptableDossier(session, choix);
				PdfPlanComptableDossier PlanComptable = new PdfPlanComptableDossier(lignesdata, repTemp);
				gd.addInternal(PlanComptable);
			}
			// Both close calls run even when plan matches neither branch and nothing was added to
			// gd.
			gd.close(1);
			gd.close();
		}
		return true;
	}

	/**
	 * Resolves both paths canonically and rejects a name that lands on the directory itself or
	 * outside it. With rep ending in /pdf/, "plan.pdf" is returned as given, while "../plan.pdf"
	 * resolves to the parent and throws IllegalArgumentException. Path.startsWith compares whole
	 * name elements, so a sibling directory such as "pdf2" also fails. A null name is returned
	 * unchanged.
	 */
	private static String fichierDansRepertoire(String rep, String fichier) throws IOException {
		if (fichier == null) {
			return fichier;
		}
		File base = new File(rep).getCanonicalFile();
		File cible = new File(base, fichier).getCanonicalFile();
		if (cible.equals(base) || !cible.toPath().startsWith(base.toPath())) {
			throw new IllegalArgumentException("Nom de fichier invalide : " + fichier);
		}
		return fichier;
	}
}
