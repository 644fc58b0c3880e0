/*
 * Writes every supplier credit note listed in Liste_Avoir into one PDF. Each comma-separated id
 * gets its own DataAvoirFournisseur and AvoirFournisseurStd, added in list order to a
 * GlobalDocument under lordaria.absdir/pdf. The document is closed once all of them are added.
 */
package org.lordaria.facturation.actions.documents;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.facturation.actions.documents.modeles.AvoirFournisseurStd;
import org.lordaria.facturation.actions.documents.modeles.DataAvoirFournisseur;
import org.lordaria.util.pdf.GlobalDocument;

public class GenAvoirFournisseur extends Action {
	public boolean serverSide() { return true; }

	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
	    // The file name comes from Id_Avoir, not from the list, and getName drops any directory
	    // part, so "a/7" gives avoir_7.pdf.
	    String fichierPdf = "avoir_"+new java.io.File(r.getParameter("Id_Avoir")).getName()+".pdf";

	    String absdir = s.getAppConfiguration().get("lordaria.absdir");
	    
	    String repPdf = absdir + "/pdf/";

	    String repTemp = repPdf;

	    GlobalDocument gd = new GlobalDocument(repPdf, fichierPdf);
	    
	    boolean multi = r.getParameter("MultiEx") != null;	    

	    // "3,5" yields two models. A missing Liste_Avoir throws before any model is added.
	    String[] avoirs = r.getParameter("Liste_Avoir").split(",");
	    for(int z=0; z<avoirs.length; z++) {
	    	AvoirFournisseurStd avoir = new AvoirFournisseurStd(repTemp, new DataAvoirFournisseur(s, avoirs[z]));
	        avoir.setMultiEx(multi);
	        gd.addInternal(avoir);
	    }
		gd.close(1);
		return true;
	}
}
