package org.lordaria.facturation.actions.editions;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.pdf.GlobalDocument;
import org.lordaria.util.tools.DateTime;

/**
 * Client ranking: Fichier, Date_Debut and Date_Fin ("yyyy:MM:dd", both included), Famille (of
 * client, "" = all), Commercial ("" or a user id), Type_Detail (N, D, F, A, or any other value for
 * family/sub-family), Tarifs_Spe ("1" = clients with specific prices). Writes the PDF into pdf/.
 */
public class GenPalmaresClient extends Action {
	public boolean serverSide() { return true; }

	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
		String rep = s.getAppConfiguration().get("lordaria.absdir")+"/pdf/";
		DataPalmaresClient dpc = new DataPalmaresClient(s,
				DateTime.parseDate(r.getParameter("Date_Debut"),"yyyy:MM:dd"), DateTime.parseDate(r.getParameter("Date_Fin"),"yyyy:MM:dd"),
				r.getParameter("Famille"), r.getParameter("Commercial"), r.getParameter("Type_Detail"), r.getParameter("Tarifs_Spe"));
		GlobalDocument gd = new GlobalDocument(rep, r.getParameter("Fichier"));
		gd.addInternal(new PdfPalmaresClient(rep, dpc));
		gd.close(1);
		gd.close();
		return true;
	}
}
