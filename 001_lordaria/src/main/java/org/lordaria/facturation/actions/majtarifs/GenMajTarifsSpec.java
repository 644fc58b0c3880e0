package org.lordaria.facturation.actions.majtarifs;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.pdf.GlobalDocument;

/**
 * Specific tariffs update report: Fichier, Article, Element (4 = purchase price, other =
 * coefficient), Valeur (its new value). Writes the PDF into pdf/; no price is changed.
 */
public class GenMajTarifsSpec extends Action {
	public boolean serverSide() { return true; }

	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
		String rep = s.getAppConfiguration().get("lordaria.absdir")+"/pdf/";
		DataMajTarifs dmt = new DataMajTarifs(s, r.getParameter("Article"),
				Integer.parseInt(r.getParameter("Element")), Double.parseDouble(r.getParameter("Valeur")));
		GlobalDocument gd = new GlobalDocument(rep, r.getParameter("Fichier"));
		gd.addInternal(new PdfMajTarifsSpec(rep, dmt));
		gd.close(1);
		gd.close();
		return true;
	}
}
