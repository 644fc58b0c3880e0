/*
 * Produces one PDF for a single Bon_Id that holds the preparation slip followed by the delivery
 * note, both built from the same id. They are added in that order to a GlobalDocument under
 * lordaria.absdir/pdf, which is then closed. The optional request flags tune only the delivery
 * note.
 */
package org.lordaria.facturation.actions.documents;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.facturation.actions.documents.modeles.BonLivraisonStd;
import org.lordaria.facturation.actions.documents.modeles.BonPreparationStd;
import org.lordaria.facturation.actions.documents.modeles.DataBonLivraison;
import org.lordaria.facturation.actions.documents.modeles.DataBonPreparation;
import org.lordaria.util.pdf.GlobalDocument;

public class GenBLBP extends Action {
	public boolean serverSide() { return true; }
	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
	    String fichierPdf = new java.io.File(r.getParameter("Document_Id")).getName()+".pdf";

	    String absdir = s.getAppConfiguration().get("lordaria.absdir");
	    
	    String repPdf = absdir + "/pdf/";

	    String repTemp = repPdf;

	    GlobalDocument gd = new GlobalDocument(repPdf, fichierPdf);
	    
	    boolean multi = r.getParameter("MultiEx") != null;	    
        String bonId = r.getParameter("Bon_Id");
        
        // Added first, so the preparation slip precedes the delivery note in the output. MultiEx
        // is applied only to the delivery note.
        BonPreparationStd bonPreparation = new BonPreparationStd(repTemp, new DataBonPreparation(s, bonId));
        gd.addInternal(bonPreparation);
        
        BonLivraisonStd bonLivraison = new BonLivraisonStd(repTemp, new DataBonLivraison(s, bonId));
        bonLivraison.setMultiEx(multi);
        // Only the value "1" turns pricing on and any other value turns it off. An absent
        // parameter leaves the model's own setting.
        if(r.getParameter("Chiffre") != null) bonLivraison.setBonChiffre(r.getParameter("Chiffre").equals("1"));

        // An Affichage of "R" or "r" turns coordinate display off, and any other value turns it
        // on.
        if(r.getParameter("Affichage") != null)
        	bonLivraison.setAffCoord(!r.getParameter("Affichage").equalsIgnoreCase("R"));
        
        gd.addInternal(bonLivraison); 
        
		gd.close(1);
		return true;
	}
}
