/*
 * Writes the invoices listed in Liste_Facture into one PDF named after Id_Facture. For each
 * comma-separated id, a DataFacture feeds a FactureStd, and every invoice shares the same preview
 * flag and date. The models are added in list order to a GlobalDocument under lordaria.absdir/pdf,
 * which is closed after the loop.
 */
package org.lordaria.facturation.actions.documents;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.facturation.actions.documents.modeles.DataFacture;
import org.lordaria.facturation.actions.documents.modeles.FactureStd;
import org.lordaria.util.pdf.GlobalDocument;

public class GenFacture extends Action {
	public boolean serverSide() { return true; }
	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
	    String fichierPdf = "facture_"+new java.io.File(r.getParameter("Id_Facture")).getName()+".pdf";

	    String absdir = s.getAppConfiguration().get("lordaria.absdir");

	    boolean apercu = r.getParameter("Apercu") != null;	    
	    // Date_Factu is parsed only when Apercu is present, otherwise every invoice gets 0.
	    long dateFacture = apercu ? Long.parseLong(r.getParameter("Date_Factu")) : 0;
	    
	    String repPdf = absdir + "/pdf/";
        
	    String repTemp = repPdf;

	    GlobalDocument gd = new GlobalDocument(repPdf, fichierPdf);

	    boolean multi = r.getParameter("MultiEx") != null;

	    // A missing Liste_Facture throws before any invoice is added.
	    String[] factures = r.getParameter("Liste_Facture").split(",");
	    for(int z=0; z<factures.length; z++) {
	    	FactureStd facture = new FactureStd(repTemp, new DataFacture(s, factures[z], apercu, dateFacture));
	        facture.setMultiEx(multi);
	        gd.addInternal(facture);
	    }
		gd.close(1);
		return true;
	}
}
