/*
 * Estimates, for each web order with status C, how much of its remaining stock-line quantity
 * current stock can cover, how much remains to deliver, and its remaining non-stock quantity. The
 * constructor opens the connection and runs init. init first loads the real stock of the leaf
 * articles reachable from those orders, with kits expanded by ajoutliste. It then walks the orders
 * by validation date and lets calcul build each order's figures into listeCom. The stock, total
 * and horsstock accessors only read that map, so they reflect the database at construction time.
 */
package org.lordaria.facturation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.StringUtils;

public class CalculStock {
	private Connection con;
	private String base;
	private Session s;
	private PreparedStatement psListeArt,psListeCom,psListeArtCom;
	private PreparedStatement psListeArtComHorsStock;
	/**
	 * Per-order scratch state shared by init and calcul: init resets stock, total and horsStock
	 * before each order, calcul adds into stock and total, and valeur is the fresh three-slot
	 * array stored for that order.
	 */
	private Double[] valeur;
	private double stock;
	private double total;
	private double horsStock;
	private int comWebId;
	private String reqListeArt, reqListeCom, reqListeArtCom;
	private String reqListeArtComHorsStock;
	/**
	 * True when the constructor received dispo 1; calcul then subtracts what each order takes from
	 * listeArt, so orders handled later see only the leftover stock.
	 */
	private boolean calculStockReserve;

	/**
	 * Leaf article id to available quantity, starting at Stock_Init+Entrees-Sorties and shrinking
	 * in reserve mode.
	 */
	private HashMap<String,Double> listeArt = new HashMap<String, Double>(1000);
	/**
	 * Web order id to {quantity covered by stock, total to deliver, hors-stock quantity}.
	 */
	private HashMap<Integer, Double[]> listeCom = new HashMap<Integer, Double[]>(500);

	private String reqComposants;

	public CalculStock(String s_, int dispo) {
		try {
			s = Session.findClient(s_);
			con=s.getConnection(null);
			base=StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
			calculStockReserve = (dispo == 1);
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public CalculStock(Session s, int dispo) {
		try {
			this.s = s;
			con=s.getConnection(null);
			base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
			calculStockReserve = (dispo == 1);
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() {
		try {
			// Lists the components of a kit (Composition F) with their per-kit Quantite and real
			// stock; an article with no rows here is a leaf for ajoutliste and calcul.
			reqComposants = "select ArticleComp_Id, Quantite, coalesce(Stock_Init+Entrees-Sorties,0) as reel" +
					" from " + base + ".FICHE_ARTICLE a, " + base + ".COMPOSANT_ARTICLE c left join " + base + ".STOCKS_ARTICLE sa on sa.Article_Id=c.ArticleComp_Id" +
					" where a.Article_Id=c.Article_Id and a.Composition='F' and a.Article_Id=?";

			reqListeArt = "select distinct sa.Article_Id,coalesce(Stock_Init+Entrees-Sorties,0) as reel"
					+ " from " + base + ".COMMANDE_WEB cw join " + base + ".ARTICLE_COMMANDE_WEB acw on cw.Com_Web_Id=acw.Com_Web_Id";
			reqListeArt += " left join " + base + ".STOCKS_ARTICLE sa on sa.Article_Id=acw.Article_Id where acw.Type_Ligne='S' and Statut_Commande='C'";


			psListeArt = con.prepareStatement(reqListeArt);
			ResultSet rsetli = psListeArt.executeQuery();
			while (rsetli.next()) {
				ajoutliste(rsetli.getString("Article_Id"), rsetli.getDouble("reel"));
			}
			// For one order, per stock article: ordered quantity minus the quantity on delivery
			// lines whose note has Etat V, floored at 0; both placeholders take the same order id.
			reqListeArtCom = "select sa.Article_Id,if((coalesce(sum(acw.Quantite),0)- qr.BL)>0,(coalesce(sum(acw.Quantite),0)- qr.BL),0) as Quantite from "+base+".STOCKS_ARTICLE sa join "+base+".ARTICLE_COMMANDE_WEB acw on sa.Article_Id=acw.Article_Id"
					+" join (select acw2.Article_Id,coalesce(sum(if(bl2.Etat='V', abl2.Quantite, 0)),0) as BL from  "+base+".ARTICLE_COMMANDE_WEB acw2"
					+" left join "+base+".ARTICLE_BON_LIVRAISON abl2 on acw2.Detail_Id=abl2.Ref_Ligne_Web"
					+" left join "+base+".BON_LIVRAISON bl2 on abl2.Bon_Id=bl2.Bon_Id"
					+" where acw2.Com_Web_Id =? and Type_Ligne='S' group by acw2.Article_Id) as qr on qr.Article_Id=acw.Article_Id"
					+" where acw.Com_Web_Id =? and Type_Ligne='S' group by sa.Article_Id";
			psListeArtCom = con.prepareStatement(reqListeArtCom);

			reqListeArtComHorsStock = "select Com_Web_Id,coalesce(sum(acw.Quantite-qr.BL),0) as Quantite from "+base+".ARTICLE_COMMANDE_WEB acw"
					+" join (select acw2.Detail_Id,coalesce(sum(if(bl2.Etat='V', abl2.Quantite, 0)),0) as BL from  "+base+".ARTICLE_COMMANDE_WEB acw2"
					+" left join "+base+".ARTICLE_BON_LIVRAISON abl2 on acw2.Detail_Id=abl2.Ref_Ligne_Web"
					+" left join "+base+".BON_LIVRAISON bl2 on abl2.Bon_Id=bl2.Bon_Id"
					+" where acw2.Com_Web_Id =? and Type_Ligne='I' group by acw2.Detail_Id) as qr on qr.Detail_Id=acw.Detail_Id"
					+" where acw.Com_Web_Id =? and Type_Ligne='I' group by Com_Web_Id";

			psListeArtComHorsStock = con.prepareStatement(reqListeArtComHorsStock);

			// Ordering by Date_Validation matters in reserve mode, because earlier orders consume
			// stock first.
			reqListeCom = "select Com_Web_Id from " + base + ".COMMANDE_WEB where Statut_Commande='C' order by Date_Validation";
			psListeCom = con.prepareStatement(reqListeCom);
			ResultSet rsetcom = psListeCom.executeQuery();
			while (rsetcom.next()) {
				comWebId = rsetcom.getInt("Com_Web_Id");
				valeur = new Double[3];
				stock = 0;
				total = 0;
				horsStock = 0;
				psListeArtCom.setInt(1, comWebId);
				psListeArtCom.setInt(2, comWebId);
				ResultSet rsetArtcom = psListeArtCom.executeQuery();
				while (rsetArtcom.next()) {

					String article_id = rsetArtcom.getString("Article_Id");
					calcul(rsetArtcom, article_id, 1);
				}
				valeur[0] = stock;
				valeur[1] = total;

				psListeArtComHorsStock.setInt(1, comWebId);
				psListeArtComHorsStock.setInt(2, comWebId);
				ResultSet rsetArtcomHorsStock = psListeArtComHorsStock.executeQuery();
				while (rsetArtcomHorsStock.next()) {
					horsStock = rsetArtcomHorsStock.getDouble("Quantite");
				}
				valeur[2] = horsStock;
				
				listeCom.put(comWebId, valeur);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recurses through kit components down to leaves and records each leaf's real stock; a
	 * component reached twice is written again with the same database value.
	 */
	public void ajoutliste(String article_id, double reel) {
		try {
			PreparedStatement psCompStock = con.prepareStatement(reqComposants);
			psCompStock.setString(1, article_id);
			ResultSet rset = psCompStock.executeQuery();
			if (rset.next()) {
				do {
					ajoutliste(rset.getString("ArticleComp_Id"), rset.getDouble("reel"));
				} while (rset.next());
			} else {
				listeArt.put(article_id, reel);
			}
			psCompStock.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * multiple is the quantity of article_id in one ordered unit: the product of the component
	 * Quantite values along the path, so a kit inside a kit keeps the outer factor.
	 */
	public void calcul(ResultSet rsetArtcom, String article_id, double multiple) {
		try {
			PreparedStatement psComp = con.prepareStatement(reqComposants);
			psComp.setString(1, article_id);
			ResultSet rset = psComp.executeQuery();
			if (rset.next()) {
				do {
					calcul(rsetArtcom, rset.getString("ArticleComp_Id"), multiple * rset.getDouble("Quantite"));
				} while (rset.next());
			} else {
				double reel = listeArt.get(article_id);
				double alivrer = rsetArtcom.getDouble("Quantite") * multiple ;
				total += alivrer ;
				// Leaf step, for example reel 5 and 2 ordered kits of 3 units each (multiple 3):
				// alivrer is 6, total grows by 6 and ajout is min(5, 6) = 5; a reel of 0 or less
				// gives 0.
				double ajout = (reel > 0) ? ((reel <= alivrer && reel > 0) ? reel : alivrer) : 0;
				stock += ajout ;
				// In the example above the leaf drops to 0 here, so a later order gets nothing
				// from it.
				if (calculStockReserve) listeArt.put(article_id, reel - ajout);
			}
			psComp.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns slot 0 for the order, or 0 when init did not load that order id.
	 */
	public double stock(int Com_Web_Id) {
		try {

			return ((listeCom.containsKey(Com_Web_Id)) ? listeCom.get(Com_Web_Id)[0] : 0);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Slot 1, quantity still to deliver; 0 for an unknown order.
	 */
	public double total(int Com_Web_Id) {
		try {

			return ((listeCom.containsKey(Com_Web_Id)) ? listeCom.get(Com_Web_Id)[1] : 0);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}

	}
	/**
	 * Slot 2, the hors-stock quantity; 0 for an unknown order.
	 */
	public double horsstock(int Com_Web_Id) {
		try {

			return ((listeCom.containsKey(Com_Web_Id)) ? listeCom.get(Com_Web_Id)[2] : 0);
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Returns the connection through the session when one is set.
	 */
	@Override
	protected void finalize() {
		try {
			if (s != null) s.closeConnection(con, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
