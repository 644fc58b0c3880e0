package org.lordaria.facturation.actions.editions;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.DateTime;

/**
 * Stock valuation listing: Fichier, Valorisation ("cump" or "dpa"), Date_Debut and Date_Fin
 * ("yyyy:MM:dd", shown only), Famille, Sous_Famille, Marque ("" = all), Stock_Entier ("true" also
 * lists articles without stock). Writes the tab listing into iobuffer/.
 */
public class GenEtatStock extends Action {
	public boolean serverSide() { return true; }

	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
		String buffer = s.getAppConfiguration().get("lordaria.absdir")+"/iobuffer/";
		DataEtatStock des = new DataEtatStock(s, r.getParameter("Valorisation"),
				DateTime.parseDate(r.getParameter("Date_Debut"),"yyyy:MM:dd"), DateTime.parseDate(r.getParameter("Date_Fin"),"yyyy:MM:dd"),
				r.getParameter("Famille"), r.getParameter("Sous_Famille"), r.getParameter("Marque"), r.getParameter("Stock_Entier").equals("true"));
		new CsvEtatStock(buffer, r.getParameter("Fichier"), des);
		return true;
	}
}
