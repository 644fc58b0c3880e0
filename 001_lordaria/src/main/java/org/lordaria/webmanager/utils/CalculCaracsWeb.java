/*
 * Recomputes the web price and web stock of one site's articles in a base, using one multi-table
 * UPDATE per calculation mode. Each statement only touches rows whose reference date is older than
 * the source data. It then moves that date forward and sets the matching *_Modifie flag, so a
 * second run changes nothing until the source changes. Both public methods quote the base with
 * identifiant and bind the site id through executer.
 */
package org.lordaria.webmanager.utils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Classe de prix et stocks...
 */
public class CalculCaracsWeb {

	/**
	 * Quotes a name with the driver's identifier quote and doubles any embedded quote; a null name
	 * or a blank quote string returns the name unchanged.
	 */
	private static String identifiant(Connection con, String nom) throws SQLException {
		String q = con.getMetaData().getIdentifierQuoteString();
		if (nom == null || q == null || q.trim().isEmpty()) {
			return nom;
		}
		q = q.trim();
		return q + nom.replace(q, q + q) + q;
	}

	/**
	 * Each statement passed here has exactly one placeholder, the site id; the statement is closed
	 * in finally even when the update throws.
	 */
	private static void executer(Connection con, String requete, String id_site) throws SQLException {
		PreparedStatement ps = con.prepareStatement(requete);
		try {
			ps.setString(1, id_site);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}


	public static void calculPrix(Connection con, String base, String id_site) throws SQLException{
	System.out.println("[CalculCaracsWeb] calculprix, base:"+base+", id_site:"+id_site);
		base=identifiant(con, base);

		String reqMultiple="";
		//FIXE
		reqMultiple="UPDATE "+base+".FICHE_ARTICLE_WEB w,"+base+".FICHE_ARTICLE a SET w.Date_Prix_Ref=a.Date_Maj";
		// Fixed mode 'F' only advances Date_Prix_Ref to Date_Maj and leaves Prix_Web as entered.
		reqMultiple+=" WHERE w.Article_Id=a.Article_Id AND Site_Id=? AND w.Calcul_Prix='F' AND a.Date_Maj>w.Date_Prix_Ref";
		
		executer(con, reqMultiple, id_site);
		
		
		//MARGE
		String calculMarge="";
		// Margin as an amount: a purchase price of 40 with Valeur_Prix 10 gives 50.
		calculMarge="a.Prix_Achat+w.Valeur_Prix";
		
		reqMultiple="UPDATE "+base+".FICHE_ARTICLE_WEB w,"+base+".FICHE_ARTICLE a SET w.Date_Prix_Ref=a.Date_Maj";
		reqMultiple+=", w.Prix_Web="+calculMarge+", w.Prix_Modifie=1 ";
		reqMultiple+=" WHERE w.Article_Id=a.Article_Id AND Site_Id=? AND w.Calcul_Prix='M'  AND a.Date_Maj>w.Date_Prix_Ref";
		executer(con, reqMultiple, id_site);
		
		
		//MARGE EN POURCENTAGE
		String calculMargeP="";
		// Margin as a share of the selling price: a purchase price of 60 with Valeur_Prix 25 gives
		// 60*(100/75) = 80, and 20 is 25% of 80.
		calculMargeP="a.Prix_Achat*(100/(100-w.Valeur_Prix))";
		
		reqMultiple="UPDATE "+base+".FICHE_ARTICLE_WEB w,"+base+".FICHE_ARTICLE a SET w.Date_Prix_Ref=a.Date_Maj";
		reqMultiple+=", w.Prix_Web="+calculMargeP+", w.Prix_Modifie=1 ";
		reqMultiple+=" WHERE w.Article_Id=a.Article_Id AND Site_Id=? AND w.Calcul_Prix='MP'  AND a.Date_Maj>w.Date_Prix_Ref";
		executer(con, reqMultiple, id_site);
		
		
		//PRIX DE VENTE
		String calculPV="";
		// Coefficient on Tarif_1: 30 with Valeur_Prix 1.5 gives 45.
		calculPV="a.Tarif_1*w.Valeur_Prix";
		
		reqMultiple="UPDATE "+base+".FICHE_ARTICLE_WEB w,"+base+".FICHE_ARTICLE a SET w.Date_Prix_Ref=a.Date_Maj";
		reqMultiple+=", w.Prix_Web="+calculPV+", w.Prix_Modifie=1 ";
		reqMultiple+=" WHERE w.Article_Id=a.Article_Id AND Site_Id=? AND w.Calcul_Prix='PV'  AND a.Date_Maj>w.Date_Prix_Ref";
		executer(con, reqMultiple, id_site);
		
		
		//PRIX D'ACHAT
		String calculPA="";
		// Coefficient on the purchase price: 20 with Valeur_Prix 2 gives 40.
		calculPA="a.Prix_Achat*w.Valeur_Prix";
		

		
		reqMultiple="UPDATE "+base+".FICHE_ARTICLE_WEB w,"+base+".FICHE_ARTICLE a SET w.Date_Prix_Ref=a.Date_Maj";
		reqMultiple+=", w.Prix_Web="+calculPA+", w.Prix_Modifie=1 ";
		reqMultiple+=" WHERE w.Article_Id=a.Article_Id AND Site_Id=? AND w.Calcul_Prix='PA'  AND a.Date_Maj>w.Date_Prix_Ref";
		executer(con, reqMultiple, id_site);
		
		System.out.println("[CalculCaracsWeb] -fin-");

	}

	public static void calculStock(Connection con, String base, String id_site) throws SQLException{
		System.out.println("[CalculCaracsWeb] calcul stock, base:"+base+", id_site:"+id_site);
		base=identifiant(con, base);

		String reqMultiple="";

		//TAMPON
		String calculTampon="";
		// Buffer mode 'T' adds Valeur_Stock to the current stock: 10+5-3 = 12 with Valeur_Stock -2
		// gives 10. Percentage mode 'P' keeps that share of the stock: 12 with 50 gives 6.
		calculTampon="(Stock_Init+Entrees-Sorties)+Valeur_Stock";
		
		String calculPourcent="";
		calculPourcent="((Stock_Init+Entrees-Sorties)*Valeur_Stock)/100";
		
		
		
		
		reqMultiple="UPDATE "+base+".FICHE_ARTICLE_WEB w, ";
		reqMultiple+=" "+base+".STOCKS_ARTICLE s, "+base+".FICHE_ARTICLE a ";
		reqMultiple+=" SET w.Stock_Web="+calculTampon;
		// The new reference date is the article's latest movement date; with no movement the LEFT
		// JOIN yields NULL.
		reqMultiple+=" ,w.Date_Stock_Ref=";
		reqMultiple+=" (";
		reqMultiple+=" \tSELECT MAX(Date_Mvt)";
		reqMultiple+=" \tFROM "+base+".STOCKS_ARTICLE s1 LEFT JOIN "+base+".MVT_STOCK m ON m.Article_Id=s1.Article_Id ";
		reqMultiple+=" \tWHERE s1.Article_Id=a.Article_Id";
		reqMultiple+=" \tGROUP BY (s1.Article_Id)";
		reqMultiple+=" )";
		reqMultiple+=",w.Stock_Modifie=1";
		reqMultiple+=" WHERE w.Calcul_Stock='T' AND s.Article_Id=w.Article_Id AND w.Article_Id=a.Article_Id AND w.Site_Id=?";
		// A row is updated only when a movement is newer than its stored reference date; a NULL on
		// either side makes the test unknown, so the row is skipped.
		reqMultiple+=" AND Date_Stock_Ref<";
		reqMultiple+=" (";
		reqMultiple+=" \tSELECT MAX(Date_Mvt)";
		reqMultiple+=" \tFROM "+base+".STOCKS_ARTICLE s2 LEFT JOIN "+base+".MVT_STOCK m2 ON m2.Article_Id=s2.Article_Id ";
		reqMultiple+=" \tWHERE s2.Article_Id=a.Article_Id";
		reqMultiple+=" \tGROUP BY (s2.Article_Id)";
		reqMultiple+=" )";
		executer(con, reqMultiple, id_site);
		Statement state =con.createStatement();
		
		
		reqMultiple="UPDATE "+base+".FICHE_ARTICLE_WEB w, ";
		reqMultiple+=" "+base+".STOCKS_ARTICLE s, "+base+".FICHE_ARTICLE a ";
		reqMultiple+=" SET w.Stock_Web="+calculPourcent;
		reqMultiple+=" ,w.Date_Stock_Ref=";
		reqMultiple+=" (";
		reqMultiple+=" \tSELECT MAX(Date_Mvt)";
		reqMultiple+=" \tFROM "+base+".STOCKS_ARTICLE s1 LEFT JOIN "+base+".MVT_STOCK m ON m.Article_Id=s1.Article_Id ";
		reqMultiple+=" \tWHERE s1.Article_Id=a.Article_Id";
		reqMultiple+=" \tGROUP BY (s1.Article_Id)";
		reqMultiple+=" )";
		reqMultiple+=",w.Stock_Modifie=1";
		reqMultiple+=" WHERE w.Calcul_Stock='P' AND s.Article_Id=w.Article_Id AND w.Article_Id=a.Article_Id AND w.Site_Id=?";
		reqMultiple+=" AND Date_Stock_Ref<";
		reqMultiple+=" (";
		reqMultiple+=" \tSELECT MAX(Date_Mvt)";
		reqMultiple+=" \tFROM "+base+".STOCKS_ARTICLE s2 LEFT JOIN "+base+".MVT_STOCK m2 ON m2.Article_Id=s2.Article_Id ";
		reqMultiple+=" \tWHERE s2.Article_Id=a.Article_Id";
		reqMultiple+=" \tGROUP BY (s2.Article_Id)";
		reqMultiple+=" )";

		executer(con, reqMultiple, id_site);
		
		// Turns NULL reference dates into 0, because a NULL never passes the Date_Stock_Ref test
		// above and that row would otherwise never be recomputed.
		String requeteReparation="UPDATE "+base+".FICHE_ARTICLE_WEB SET Date_Stock_Ref=0 WHERE Date_Stock_Ref IS NULL";
		state.executeUpdate(requeteReparation);
	}
	
	

}
