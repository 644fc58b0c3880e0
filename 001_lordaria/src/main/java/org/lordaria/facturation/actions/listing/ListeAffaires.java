/*
 * Builds a tab listing of AFFAIRE rows with their linked customer order, filtered by state and by
 * deadline range and sorted by up to three columns from the request, then writes it to a file in
 * the iobuffer directory under lordaria.absdir. The database name comes from a cookie and the sort
 * keys from the request, and both pass through the two private checks before they enter the SQL
 * text. The connection taken from the session is closed after the file is written.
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

public class ListeAffaires extends Action {
	public boolean serverSide() { return true; }
	
	/**
	 * Each parameter read here is compared with equals, so each must be present. An empty Etat,
	 * Debut_Delai, Fin_Delai, Tri2 or Tri3 drops that filter or sort key, but Tri1 is always
	 * required.
	 */
	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
		String fichier = r.getParameter("Fichier");		
		String buffer  = s.getAppConfiguration().get("lordaria.absdir")+"/iobuffer/";
		String base    = nomBase(s.getCookie().get("BaseDossier"));
		String tri1    = r.getParameter("Tri1");
		String tri2    = r.getParameter("Tri2");
		String tri3    = r.getParameter("Tri3");
		String etat    = r.getParameter("Etat");
		String debutDelai = r.getParameter("Debut_Delai");
		String finDelai = r.getParameter("Fin_Delai");
		
		ListingFile lf = new ListingTabFile();
		// Eleven header cells. The row loop must add its cells in this same order.
		lf.newLine(); lf.addToLine("N\ufffd Affaire");
		      lf.addToLine("Intitulé");
		      lf.addToLine("Ouverture");
		      lf.addToLine("Cloture");
		      lf.addToLine("N\ufffd Client");
		      lf.addToLine("Client");
		      lf.addToLine("Etat"); 
		      lf.addToLine("Réf. Commande");
		      lf.addToLine("Date commande");
		      lf.addToLine("Délai");
		      lf.addToLine("Total HT");
		// Base
		Connection con = s.getConnection(null);
		Statement  stt = con.createStatement();
		// Requête
		String reqAffaires = "select a.*, c.Total_HT, c.Ref_Com, c.Delai, c.Date_Com from "+base+".AFFAIRE a left join "+base+".COM_CLIENT c on a.Affaire_Id=c.Affaire_Id";
		// A constant true condition lets every optional filter begin with and.
		reqAffaires += " where true ";
		// Doubling single quotes keeps the value inside its SQL literal, so O'X becomes O''X.
		if ( !etat.equals("") ) reqAffaires += " and a.Etat='"+etat.replaceAll("'","''")+"'";
		if ( !debutDelai.equals("") ) reqAffaires += " and c.Delai>="+DateTime.parseDate(debutDelai,"yyyy:MM:dd");
		if ( !finDelai.equals("") ) reqAffaires += " and c.Delai<="+DateTime.parseDate(finDelai,"yyyy:MM:dd");
		// Tri1 always goes through colonneTri, so an empty Tri1 throws. Tri2 and Tri3 are skipped
		// only when exactly empty, so a blank one still throws.
		reqAffaires += " order by "+colonneTri(tri1)+(tri2.equals("")?"":","+colonneTri(tri2))+(tri3.equals("")?"":","+colonneTri(tri3));
		ResultSet rset = stt.executeQuery(reqAffaires);
		// Remplissage du listing
		while ( rset.next() ) {
			lf.newLine();
			lf.addToLine(rset.getString("Num_Entier")); 
			lf.addToLine(rset.getString("Nom_Affaire"));
			lf.addToLine(DateTime.formatTime(rset.getLong("Date_Creation"),"dd/MM/yyyy"));
			// A zero closing date means the case is not closed yet and gives an empty cell.
			lf.addToLine(rset.getLong("Date_Cloture")==0 ? "" : DateTime.formatTime(rset.getLong("Date_Cloture"),"dd/MM/yyyy"));
			lf.addToLine(rset.getString("Client_Id"));
			lf.addToLine(rset.getString("Raison_Sociale"));
			String strEtat = rset.getString("Etat");
			// Known one-letter state codes become labels, and any other code is written as stored.
			if ( strEtat.equals("N") ) strEtat = "Nouvelle"; else
			if ( strEtat.equals("D") ) strEtat = "En cours"; else
			if ( strEtat.equals("V") ) strEtat = "Validée"; else
			if ( strEtat.equals("C") ) strEtat = "Cloturée";
			lf.addToLine(strEtat);
			// The decimal point becomes a comma, so a stored 1250.5 is written as 1250,5.
			String totalHT = rset.getString("Total_HT")==null ? "0" : rset.getString("Total_HT").replaceAll("\\.",",");
			String refCom  = rset.getString("Ref_Com")==null ? "" : rset.getString("Ref_Com");
			// A null or a zero deadline or order date gives an empty cell.
			String delai   = rset.getString("Delai")==null ? "" : (rset.getLong("Delai")==0?"":DateTime.formatTime(rset.getLong("Delai"),"dd/MM/yyyy"));
			String dateCom = rset.getString("Date_Com")==null ? "" : (rset.getLong("Date_Com")==0?"":DateTime.formatTime(rset.getLong("Date_Com"),"dd/MM/yyyy"));
			lf.addToLine(refCom);
			lf.addToLine(dateCom);
			lf.addToLine(delai);
			lf.addToLine(totalHT);
		}
		// Création du fichier
		lf.write(buffer, fichier, true);
		// Fin 
		s.closeConnection(con,null);
		return true;
	}

	/**
	 * Allows only letters, digits, underscore and dollar, because the name prefixes each table
	 * name. Null or any other value throws IllegalArgumentException before a connection is opened.
	 */
	private static String nomBase(String nom) {
		if ( nom == null || !nom.matches("[\\w$]+") )
			throw new IllegalArgumentException("Nom de base invalide : " + nom);
		return nom;
	}

	/**
	 * After trimming, accepts one column, optionally prefixed by an alias and followed by asc or
	 * desc in any case, so "a.Num_Entier DESC" passes. A list such as "Etat, Nom_Affaire" or an
	 * expression throws.
	 */
	private static String colonneTri(String tri) {
		String t = tri.trim();
		if ( !t.matches("[\\w$]+(\\.[\\w$]+)?(\\s+(?i:asc|desc))?") )
			throw new IllegalArgumentException("Critère de tri invalide : " + tri);
		return t;
	}
	
}
