/*
 * Loads the article ranking for the period and the family, sub-family and brand filters. It then
 * renders the ranking as a PdfPalmaresArticle inside a GlobalDocument written to the pdf
 * directory.
 */
package org.lordaria.facturation.actions.editions;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.pdf.GlobalDocument;
import org.lordaria.util.tools.DateTime;

/**
 * Article ranking: Fichier, Date_Debut and Date_Fin ("yyyy:MM:dd", both included), Famille,
 * Sous_Famille, Marque ("" = all). Writes the PDF into pdf/.
 */
public class GenPalmaresArticle extends Action {
	public boolean serverSide() { return true; }

	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
		// The directory comes from lordaria.absdir; the same path serves both the container and
		// the inner PDF.
		String rep = s.getAppConfiguration().get("lordaria.absdir")+"/pdf/";
		// The data object is fully built before the PDF is created, so the PDF only reads it.
		DataPalmaresArticle dpa = new DataPalmaresArticle(s,
				DateTime.parseDate(r.getParameter("Date_Debut"),"yyyy:MM:dd"), DateTime.parseDate(r.getParameter("Date_Fin"),"yyyy:MM:dd"),
				r.getParameter("Famille"), r.getParameter("Sous_Famille"), r.getParameter("Marque"));
		GlobalDocument gd = new GlobalDocument(rep, r.getParameter("Fichier"));
		gd.addInternal(new PdfPalmaresArticle(rep, dpa));
		gd.close(1);
		gd.close();
		return true;
	}
}
