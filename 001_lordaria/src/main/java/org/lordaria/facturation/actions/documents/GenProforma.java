/*
 * Builds one PDF holding a proforma invoice for each identifier in Liste_Proforma, in list order,
 * each loaded through DataProforma and rendered by ProformaStd. All of them are added to a single
 * GlobalDocument, which is closed once at the end.
 */
package org.lordaria.facturation.actions.documents;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.facturation.actions.documents.modeles.DataProforma;
import org.lordaria.facturation.actions.documents.modeles.ProformaStd;
import org.lordaria.util.pdf.GlobalDocument;

/**
 * Factures proforma. P : Id_Proforma (nom du fichier), Liste_Proforma (identifiants séparés par
 * des virgules), MultiEx. Ecrit pdf/proforma_{Id_Proforma}.pdf.
 */
public class GenProforma extends Action {
	public boolean serverSide() { return true; }
	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
	    // Only the last path element of Id_Proforma is kept: "a/b" gives proforma_b.pdf.
	    String fichierPdf = "proforma_"+new java.io.File(r.getParameter("Id_Proforma")).getName()+".pdf";

	    String repPdf = s.getAppConfiguration().get("lordaria.absdir") + "/pdf/";

	    GlobalDocument gd = new GlobalDocument(repPdf, fichierPdf);

	    // Any value of MultiEx counts; only its presence is tested.
	    boolean multi = r.getParameter("MultiEx") != null;

	    // The list is split on commas without trimming or skipping empty parts, so "12,,13" yields
	    // an empty identifier.
	    String[] proformas = r.getParameter("Liste_Proforma").split(",");
	    for(int z=0; z<proformas.length; z++) {
	    	ProformaStd proforma = new ProformaStd(repPdf, new DataProforma(s, proformas[z]));
	        proforma.setMultiEx(multi);
	        gd.addInternal(proforma);
	    }
		gd.close(1);
		return true;
	}
}
