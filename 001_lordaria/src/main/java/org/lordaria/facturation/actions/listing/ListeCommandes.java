/*
 * Builds a tab listing of supplier orders from COMMANDE joined to FICHE_FOURNISSEUR, filtered by
 * state and order-date range and sorted by up to three checked columns, then writes it into the
 * iobuffer directory. The steps run in a fixed order: read the parameters, write the header, run
 * one query, add one line per row, write the file and close the connection.
 */
package org.lordaria.facturation.actions.listing;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.listing.ListingFile;
import org.lordaria.util.listing.ListingTabFile;
import org.lordaria.util.tools.DateTime;

public class ListeCommandes extends Action {
	public boolean serverSide() { return true; }
	
	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
		String fichier = r.getParameter("Fichier");		
		String buffer  = s.getAppConfiguration().get("lordaria.absdir")+"/iobuffer/";
		String base    = nomBase(s.getCookie().get("BaseDossier"));
		String tri1    = r.getParameter("Tri1");
		String tri2    = r.getParameter("Tri2");
		String tri3    = r.getParameter("Tri3");
		String etat    = r.getParameter("Etat");
		String dateDebut = r.getParameter("Date_Debut");
		String dateFin = r.getParameter("Date_Fin");
		
		ListingFile lf = new ListingTabFile();
		// Seven header cells. Each row below adds its seven cells in this same order.
		lf.newLine(); lf.addToLine("N\ufffd Commande");
		      lf.addToLine("Intitulé");
		      lf.addToLine("Date Commande");
		      lf.addToLine("N\ufffd Fournisseur");
		      lf.addToLine("Fournisseur");
		      lf.addToLine("Etat");
		      lf.addToLine("Total HT");
		// Base
		Connection con = s.getConnection(null);
		Statement  stt = con.createStatement();
		// Requête
		String reqCommandes = "select c.Num_Entier, c.Intitule, c.Date_Commande, f.Fournisseur_Id, f.Raison_Sociale, c.Etat, c.Total_HT from "+base+".COMMANDE c, "+base+".FICHE_FOURNISSEUR f where c.Fournisseur_Id=f.Fournisseur_Id";
		if ( !etat.equals("") ) reqCommandes += " and c.Etat='"+etat.replaceAll("'","''")+"'";
		// Both date bounds are inclusive and compare the parsed yyyy:MM:dd value directly with
		// Date_Commande.
		if ( !dateDebut.equals("") ) reqCommandes += " and c.Date_Commande>="+DateTime.parseDate(dateDebut,"yyyy:MM:dd");
		if ( !dateFin.equals("") ) reqCommandes += " and c.Date_Commande<="+DateTime.parseDate(dateFin,"yyyy:MM:dd");
		// Tri1 is mandatory, because an empty value fails colonneTri.
		reqCommandes += " order by "+colonneTri(tri1)+(tri2.equals("")?"":","+colonneTri(tri2))+(tri3.equals("")?"":","+colonneTri(tri3));
		ResultSet rset = stt.executeQuery(reqCommandes);
		// Remplissage du listing
		while ( rset.next() ) {
			lf.newLine();
			lf.addToLine(rset.getString("Num_Entier")); 
			// The text cells for title and supplier name are wrapped in double quotes, while the
			// number and date cells are not.
			lf.addToLine("\""+rset.getString("Intitule")+"\"");
			lf.addToLine(DateTime.formatTime(rset.getLong("Date_Commande"),"dd/MM/yyyy"));
			lf.addToLine(rset.getString("Fournisseur_Id"));
			lf.addToLine("\""+rset.getString("Raison_Sociale")+"\"");
			String strEtat = rset.getString("Etat");
			// Codes N, B, P, V and F get labels, and any other code is kept as stored.
			if ( strEtat.equals("N") ) strEtat = "Nouvelle"; else
			if ( strEtat.equals("B") ) strEtat = "Bloquée"; else
			if ( strEtat.equals("P") ) strEtat = "Préparation"; else
			if ( strEtat.equals("V") ) strEtat = "Validée"; else
			if ( strEtat.equals("F") ) strEtat = "Finie";
			lf.addToLine(strEtat);
			// A null total shows as 0. Otherwise the decimal point becomes a comma, so 99.9 is
			// written as 99,9.
			String totalHT = rset.getString("Total_HT")==null ? "0" : rset.getString("Total_HT").replaceAll("\\.",",");
			lf.addToLine(totalHT);
		}
		// Création du fichier
		lf.write(buffer, fichier, true);
		// Fin 
		s.closeConnection(con,null);
		return true;
	}

	/**
	 * Null, or any character other than a letter, digit, underscore or dollar, throws
	 * IllegalArgumentException before the name reaches the SQL text.
	 */
	private static String nomBase(String nom) {
		if ( nom == null || !nom.matches("[\\w$]+") )
			throw new IllegalArgumentException("Nom de base invalide : " + nom);
		return nom;
	}

	/**
	 * After trimming, accepts one column, optionally qualified, with an optional asc or desc.
	 * "c.Date_Commande desc" passes, while "Date_Commande+1" throws.
	 */
	private static String colonneTri(String tri) {
		String t = tri.trim();
		if ( !t.matches("[\\w$]+(\\.[\\w$]+)?(\\s+(?i:asc|desc))?") )
			throw new IllegalArgumentException("Critère de tri invalide : " + tri);
		return t;
	}
	
}
