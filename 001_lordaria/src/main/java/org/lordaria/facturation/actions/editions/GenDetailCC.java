/*
 * Builds the sales journal data for the requested period, then renders it as a PdfDetailCC inside
 * a GlobalDocument in the pdf directory.
 */
package org.lordaria.facturation.actions.editions;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.pdf.GlobalDocument;
import org.lordaria.util.tools.DateTime;

/**
 * Sales journal detailed by customer account: Fichier, Date_Debut and Date_Fin ("yyyy:MM:dd",
 * both included). Writes the PDF into pdf/.
 */
public class GenDetailCC extends Action {
	public boolean serverSide() { return true; }

	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
		String rep = s.getAppConfiguration().get("lordaria.absdir")+"/pdf/";
		// Both bounds use the yyyy:MM:dd pattern. The journal is fully loaded before the PDF is
		// created from it.
		DataJournalVentes djv = new DataJournalVentes(s,
				DateTime.parseDate(r.getParameter("Date_Debut"),"yyyy:MM:dd"), DateTime.parseDate(r.getParameter("Date_Fin"),"yyyy:MM:dd"));
		GlobalDocument gd = new GlobalDocument(rep, r.getParameter("Fichier"));
		// The inner document writes into the same directory as the GlobalDocument.
		gd.addInternal(new PdfDetailCC(rep, djv));
		gd.close(1);
		gd.close();
		return true;
	}
}
