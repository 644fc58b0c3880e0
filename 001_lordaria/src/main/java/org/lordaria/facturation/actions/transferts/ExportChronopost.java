package org.lordaria.facturation.actions.transferts;

import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.facturation.expedition.CsvExportChronopost;
import org.lordaria.facturation.expedition.DataExpedition;
import org.lordaria.facturation.expedition.IExpedition;

/**
 * Export des bons de livraison validés au format Chronopost, avec les paramètres d'ExportExpe.
 * Le fichier est écrit dans iobuffer et son nom est renvoyé dans FichierExport.
 */
public class ExportChronopost extends ExportExpe {

	@Override
	boolean ecrireExport(Session session, ServletRequest request) throws Exception {
		// Le fichier Chronopost ne porte pas de numéro de compte client
		DataExpedition donnees = new DataExpedition(session, periode, "", debutPeriode, finPeriode, expediteur, colis, web, affaire);
		IExpedition expedition = new CsvExportChronopost();
		String fichier = expedition.getNomFichier();
		expedition.makeExpedition(session.getAppConfiguration().get("lordaria.absdir") + "/iobuffer/", fichier, donnees);
		request.addParameter("FichierExport", fichier);
		request.addParameter("ActionError", "");
		return true;
	}
}
