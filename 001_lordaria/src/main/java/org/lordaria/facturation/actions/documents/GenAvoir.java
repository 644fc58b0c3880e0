/*
 * Builds a credit-note PDF for a single credit note. The request gives the output file name and
 * the credit-note id. A DataAvoir loaded through the session feeds an AvoirStd model, which is
 * added to a GlobalDocument writing under lordaria.absdir/pdf and then closed.
 */
package org.lordaria.facturation.actions.documents;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.facturation.actions.documents.modeles.AvoirStd;
import org.lordaria.facturation.actions.documents.modeles.DataAvoir;
import org.lordaria.util.pdf.GlobalDocument;

public class GenAvoir extends Action {
	public boolean serverSide() { return true; }
	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
	    // getName keeps only the last path component, so "x/12" gives "12.pdf" inside the pdf
	    // folder.
	    String fichierPdf = new java.io.File(r.getParameter("Document_Id")).getName()+".pdf";

	    String absdir = s.getAppConfiguration().get("lordaria.absdir");
	    
	    String repPdf = absdir + "/pdf/";

	    String repTemp = repPdf;
          
	    boolean apercu = r.getParameter("Apercu") != null;	    
	    // The date is read only in preview mode, otherwise 0 is passed. In preview, a missing or
	    // non-numeric Date_Avoir throws NumberFormatException.
	    long dateAvoir = apercu ? Long.parseLong(r.getParameter("Date_Avoir")) : 0;

	    GlobalDocument gd = new GlobalDocument(repPdf, fichierPdf);

	    boolean multi = r.getParameter("MultiEx") != null;
	    
        AvoirStd avoir = new AvoirStd(repTemp, new DataAvoir(s, r.getParameter("Avoir_Id"), apercu, dateAvoir));
        avoir.setMultiEx(multi);
        gd.addInternal(avoir); 
		gd.close(1);
		return true;
	}
}
