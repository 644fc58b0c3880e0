package org.lordaria.facturation.actions.idep;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.listing.ListingFile;
import org.lordaria.util.listing.ListingTabFile;
import org.lordaria.util.tools.DateTime;

/**
 * DEB/IDEP export: Date_Debut and Date_Fin ("yyyy:MM:dd", both included), Date_Reedition (0 for a
 * new run, which stamps the documents it takes, or the stamp of an earlier run to print it again),
 * Type_Export ("I" arrivals, other dispatches). Writes the lines as a tab listing into iobuffer/,
 * each followed by the declaration's settings, and hands its name back in FichierExport.
 * Values have 2 decimals, mass and supplementary units 3.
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
				"Unités supplémentaires", "Pays d'origine", "N° TVA partenaire", "Réf. facture", "Devise", "Valeur devise", "Valeur stat. devise",
				"Département", "Régime", "Nature transaction A", "Nature transaction B", "Conditions de livraison", "Mode de transport",
				"Situation du lieu"})
			lf.addToLine(titre);
		for (LigneExportIdep lei : dei.lignes) {
			lf.newLine();
			lf.addToLine(lei.provenanceDestination);
			lf.addToLine(nombre(lei.valeur, 2));
			lf.addToLine(lei.referenceProduit);
			lf.addToLine(lei.codeNGP9);
			lf.addToLine(lei.libelleProduit);
			lf.addToLine(nombre(lei.masseNette, 3));
			lf.addToLine(nombre(lei.valeurStatistique, 2));
			lf.addToLine(nombre(lei.unitesSupplementaires, 3));
			lf.addToLine(lei.paysOrigine);
			lf.addToLine(lei.numTVAPartenaire);
			lf.addToLine(lei.refFacture);
			lf.addToLine(lei.codeDevise);
			lf.addToLine(nombre(lei.valeurDevise, 2));
			lf.addToLine(nombre(lei.valeurStatDevise, 2));
			lf.addToLine(""+dei.departement);
			lf.addToLine(""+dei.codeRegime);
			lf.addToLine(""+dei.codeTransactionA);
			lf.addToLine(""+dei.codeTransactionB);
			lf.addToLine(dei.conditionsLiv);
			lf.addToLine(""+dei.codeTransport);
			lf.addToLine(""+dei.situationLieu);
		}
		lf.write(buffer, fichier, true);
		r.addParameter("FichierExport", fichier);
		r.addParameter("ActionError", "");
		return true;
	}

	// Arrondi à la moitié supérieure, virgule décimale comme les autres listings
	private static String nombre(double valeur, int decimales) {
		return BigDecimal.valueOf(valeur).setScale(decimales, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
	}
}
