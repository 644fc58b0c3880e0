package org.lordaria.facturation.actions.idep;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.listing.ListingFile;
import org.lordaria.util.listing.ListingTabFile;
import org.lordaria.util.tools.DateTime;

/**
 * DEB/IDEP export: Date_Debut and Date_Fin ("yyyy:MM:dd", both included), Date_Reedition (0 for a
 * new run, which stamps the documents it takes, or the stamp of an earlier run to print it again),
 * Type_Export ("I" arrivals, other dispatches). Writes the lines as a tab listing into iobuffer/
 * and hands its name back in FichierExport.
 */
public class GenExportIdep extends Action {
	public boolean serverSide() { return true; }

	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
		String buffer = s.getAppConfiguration().get("lordaria.absdir")+"/iobuffer/";
		String fichier = "export_idep.txt";
		DataExportIdep dei = new DataExportIdep(s,
				DateTime.parseDate(r.getParameter("Date_Debut"),"yyyy:MM:dd"), DateTime.parseDate(r.getParameter("Date_Fin"),"yyyy:MM:dd"),
				Long.parseLong(r.getParameter("Date_Reedition")), r.getParameter("Type_Export"));
		ListingFile lf = new ListingTabFile();
		lf.newLine();
		for (String titre : new String[] {"Pays", "Valeur", "NC8", "NGP9", "Libellé", "Masse nette (kg)", "Valeur statistique",
				"Unités supplémentaires", "Pays d'origine", "N° TVA partenaire", "Réf. facture", "Devise", "Valeur devise", "Valeur stat. devise"})
			lf.addToLine(titre);
		for (LigneExportIdep lei : dei.lignes) {
			lf.newLine();
			lf.addToLine(lei.provenanceDestination);
			lf.addToLine(nombre(lei.valeur));
			lf.addToLine(lei.referenceProduit);
			lf.addToLine(lei.codeNGP9);
			lf.addToLine(lei.libelleProduit);
			lf.addToLine(nombre(lei.masseNette));
			lf.addToLine(nombre(lei.valeurStatistique));
			lf.addToLine(nombre(lei.unitesSupplementaires));
			lf.addToLine(lei.paysOrigine);
			lf.addToLine(lei.numTVAPartenaire);
			lf.addToLine(lei.refFacture);
			lf.addToLine(lei.codeDevise);
			lf.addToLine(nombre(lei.valeurDevise));
			lf.addToLine(nombre(lei.valeurStatDevise));
		}
		lf.write(buffer, fichier, true);
		r.addParameter("FichierExport", fichier);
		r.addParameter("ActionError", "");
		return true;
	}

	// Virgule décimale, comme les autres listings
	private static String nombre(double valeur) {
		return (""+valeur).replace('.', ',');
	}
}
