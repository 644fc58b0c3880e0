package org.lordaria.facturation.actions.editions;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.pdf.GlobalDocument;
import org.lordaria.util.tools.DateTime;

/**
 * Supplier ranking: Fichier, Date_Debut and Date_Fin ("yyyy:MM:dd", both included), Type_Detail
 * (N, D, F, A, or any other value for family/sub-family). Writes the PDF into pdf/.
 */
public class GenPalmaresFournisseur extends Action {
	public boolean serverSide() { return true; }

	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
		String rep = s.getAppConfiguration().get("lordaria.absdir")+"/pdf/";
		DataPalmaresFournisseur dpf = new DataPalmaresFournisseur(s,
				DateTime.parseDate(r.getParameter("Date_Debut"),"yyyy:MM:dd"), DateTime.parseDate(r.getParameter("Date_Fin"),"yyyy:MM:dd"),
				r.getParameter("Type_Detail"));
		GlobalDocument gd = new GlobalDocument(rep, r.getParameter("Fichier"));
		gd.addInternal(new PdfPalmaresFournisseur(rep, dpf));
		gd.close(1);
		gd.close();
		return true;
	}
}
