package org.lordaria.facturation.actions.transferts;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;

/**
 * Export des datas pour préparation des expéditions
 * Format en csv:
 * Donnée 1;Donnée 2;Donnée 3...
 * 
 */
public class ExportExpe extends Action {

	/**
	 * Set by service on every call and read by makeExpedition, so one instance must not serve two
	 * requests at once.
	 */
	long debutPeriode;
	long finPeriode;
	private String base;
	String periode;
	String[] expediteur;
	private String[] heure;
	boolean colis;
	boolean web;
	boolean affaire;
	private DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	
	
	public boolean serverSide() {
	    return true;
	}
	
	public boolean service(Session session, ServletRequest request, Object info) throws Exception {
		
		dfs.setDecimalSeparator('.');
			
			
		// Récupération des paramètres dans les cookies et dans la requête
		base = session.getCookie().get("BaseDossier");
		// Periode selects the filter: "dd" for an explicit date range, "A" from today at Heure,
		// "M" from the first day of the current month; any other value applies no date filter.
		periode = request.getParameter("Periode");
		expediteur = request.getParameter("Expediteur").split(",");
		heure = request.getParameter("Heure").split(":");
		// Only the exact string "true" enables each flag.
		colis = request.getParameter("Colis").equals("true");
		web = request.getParameter("Web").equals("true");
		affaire = request.getParameter("Affaire").equals("true");

		String dateDebut = request.getParameter("Date_Debut");
		String dateFin = request.getParameter("Date_Fin");
		Calendar calendar = Calendar.getInstance();
		// Clearing first makes the "dd" timestamps land exactly on midnight, with zero
		// milliseconds.
		calendar.clear();
		// Calcul de la période
		if (periode.equals("dd")) {
			// La date de début de période est le jour de début à 00:00:00
			calendar.set(2000+Integer.parseInt(dateDebut.substring(6, 8)), Integer.parseInt(dateDebut.substring(3, 5)) - 1, Integer.parseInt(dateDebut.substring(0, 2)), 0, 0, 0);
			this.debutPeriode = calendar.getTimeInMillis();
			// La date de fin de période est le lendemain de la date de fin à 00:00:00
			calendar.set(2000+Integer.parseInt(dateFin.substring(6, 8)), Integer.parseInt(dateFin.substring(3, 5)) - 1, Integer.parseInt(dateFin.substring(0, 2)) + 1, 0, 0, 0);
			this.finPeriode = calendar.getTimeInMillis();
		} else if (periode.equals("A")) {
			calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(heure[0]));
			calendar.set(Calendar.MINUTE, Integer.parseInt(heure[1]));
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Récupération du timestamp du début de la période
			this.debutPeriode = calendar.getTimeInMillis();
		} else if (periode.equals("M")) {
			calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Récupération du timestamp du début de la période
			this.debutPeriode = calendar.getTimeInMillis();
		}
		
		return ecrireExport(session, request);
	}
	
	/**
	 * Écrit le fichier d'export des bons retenus par les paramètres lus
	 */
	boolean ecrireExport(Session session, ServletRequest request) throws Exception {
		
		// Ouverture du flux en écriture sur le fichier d'export
		String fichier = session.getAppConfiguration().get("lordaria.absdir") + "/iobuffer/test_export.test"; 
		
		// Every call writes the same file name, and FileWriter truncates what an earlier export
		// left there.
		FileWriter fw = new FileWriter(fichier);
		BufferedWriter bw = new BufferedWriter(fw);
		
		Connection con = session.getConnection(null);
		
		this.makeExpedition(bw, con);

		// Fermeture du flux
		bw.close();
		
		session.closeConnection(con, null);
		
		// Le fichier d'export est prêt (/iobuffer), on l'envoie à l'html
		request.addParameter("FichierExport", "test_export.test");
		
		request.addParameter("ActionError", "");
		
		// Suppression du fichier d'export du serveur à l'arrêt
		try {
			File file = new File(fichier);
			// The file stays on disk until the JVM stops, so the page can still download it.
			file.deleteOnExit();
		} catch(SecurityException se){
			  session.trace("Impossible d'enregistrer le fichier \ufffd supprimer");
			  se.printStackTrace();
		}
		
		return true;
	}
	
	
	/**
	 * Écrit une ligne csv par bon de livraison retenu
	 * @param bw
	 * @param con
	 * @throws Exception
	 */
	private void makeExpedition(BufferedWriter bw, Connection con) throws Exception {
		
		
		Statement statement = con.createStatement();
		
		// The base name comes from a cookie, so it is quoted before being spliced into the SQL.
		String schema = quoteIdentifier(con, this.base);
		
		// Recherche de la liste des bons à exporter à partir des paramètres de la requête
		String bons = "select bl.*, p.Nom_FR";
		
		// PAYS is not prefixed with the schema, so it is looked up in the connection's default
		// schema.
		bons += " from " + schema + ".BON_LIVRAISON bl, PAYS p";
		bons += " where bl.Code_Pays_Liv=p.Code_Pays " +
				"and ";
		if (periode.equals("A") || periode.equals("M")) {
			// Date_Liv is compared with millisecond timestamps from Calendar.
			bons += " bl.Date_Liv>=" + this.debutPeriode + " and " ;
		} else if (periode.equals("dd")) {
			bons += " bl.Date_Liv>=" + this.debutPeriode + " and bl.Date_Liv<" + this.finPeriode + " and ";
		}
		
		// web sans affaire  => Com_Web_id≠0
		// affaire sans web  => Com_Web_id=0
		// affaire et web => pas de filtre
		if (web && !affaire) {
			bons += " bl.Com_Web_id!=0 and ";
		} else if (affaire && !web) {
			bons += " bl.Com_Web_id=0 and ";
		}
		
		// Seulement les bons sans colis
		if (colis) {
			bons += " bl.Bon_Id not in (select Bon_Id from " + schema + ".COLIS) and ";
		}
		
		// Filtre final et tri par numéro
		bons += " bl.Num_Entier!='non g\ufffdn\ufffdr\ufffd' and bl.Etat='V' order by bl.Num_Entier";

		ResultSet rset = statement.executeQuery(bons);
		
		String requete = "select * from " + schema + ".COMMANDE_WEB where Com_Web_Id=?";
		if (expediteur.length > 0) {
			requete += "  and (Mode_Expedition=?";
			for(int i = 1; i < expediteur.length; i++) {
				requete += " or Mode_Expedition=?";
			}
		}
		requete += ")";
		PreparedStatement psInfosSup = con.prepareStatement(requete);
		// Les modes d'expédition suivent l'identifiant de commande web
		for(int i = 0; i < expediteur.length; i++) {
			psInfosSup.setString(i + 2, this.expediteur[i]);
		}
		
		
		// The bons come out ordered by Num_Entier, which fixes the order of the csv lines.
		while(rset.next()) {
			
			// Only web orders are checked against the chosen expedition modes; a bon without a web
			// order is always written.
			if (rset.getInt("Com_Web_Id") > 0) {
				
				psInfosSup.setString(1, rset.getString("Com_Web_Id"));
				
				ResultSet rsIS = psInfosSup.executeQuery();
				
				if (rsIS.next()) {
					// The second field is always left empty.
					bw.write("\"" + rset.getString("Num_Entier") + "\";\"");
					bw.write("\";\"");
					bw.write(rset.getString("Nom_Liv") + "\";\"");
					bw.write(rset.getString("Adresse_Liv") + "\";\"");
					bw.write(rset.getString("Comp_Adresse_Liv") + "\";\"");
					bw.write(rset.getString("Adresse_3_Liv") + "\";\"");
					bw.write(rset.getString("CP_Liv") + "\";\"");
					bw.write(rset.getString("Ville_Liv") + "\";\"");
					bw.write(rset.getString("Nom_FR") + "\"");
					bw.newLine();
				}
				
			} else {
				
				bw.write("\"" + rset.getString("Num_Entier") + "\";\"");
				bw.write("\";\"");
				bw.write(rset.getString("Nom_Liv") + "\";\"");
				bw.write(rset.getString("Adresse_Liv") + "\";\"");
				bw.write(rset.getString("Comp_Adresse_Liv") + "\";\"");
				bw.write(rset.getString("Adresse_3_Liv") + "\";\"");
				bw.write(rset.getString("CP_Liv") + "\";\"");
				bw.write(rset.getString("Ville_Liv") + "\";\"");
				bw.write(rset.getString("Nom_FR") + "\"");
				
				bw.newLine();
			}
		}
		
		bw.flush();
		
		// Closing the statement also closes rset.
		statement.close();
		
	}
	
	/**
	 * Délimite un nom de base avec le caractère de citation du SGBD
	 */
	private static String quoteIdentifier(Connection con, String name) throws SQLException {
		String quote = con.getMetaData().getIdentifierQuoteString();
		// A blank quote string means the driver cannot quote identifiers, so the name goes in
		// unchanged.
		if (quote == null || quote.trim().isEmpty()) {
			return name;
		}
		quote = quote.trim();
		// Embedded quote characters are doubled, e.g. with " the name a"b becomes "a""b".
		return quote + name.replace(quote, quote + quote) + quote;
	}
	
}
