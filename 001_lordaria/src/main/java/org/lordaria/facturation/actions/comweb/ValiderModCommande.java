package org.lordaria.facturation.actions.comweb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.facturation.StockManager;
import org.lordaria.util.tools.DateTime;
import org.lordaria.util.tools.StringUtils;

/**
 * Classe qui vérifie et valide les commandes Web modifiées par le client
 * 
 */
public class ValiderModCommande extends Action {
    // connexion à la base de donnée
    private Connection con;

    // nom de la base de donnée
    private String base;

    // Id de la commande
    private int comWebId;

    // stock
    private StockManager stockManager;

    // historique des modifications
    private Historique historique;

    // login de l'utilisateur
    private String login;

    // statut de la commande
    private String statut = "";

    public boolean serverSide() {
	return true;
    }

    /**
     * Méthode qui vérifie tous les articles de la commande pour ajouter , effacer , modifier la commande
     */
    public boolean service(Session s, ServletRequest r, Object info)
	    throws Exception {
	// Applies the pending modifications of web order Com_Web_Id, which are the
	// ARTICLE_COMMANDE_WEB_MOD rows with Date=0. It logs each deleted, added or changed line and
	// adjusts customer-order stock only when the order status is "C". It then replaces the order
	// lines with the pending ones. Returns false on any error.
	try {
	    base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
	    login = s.getCookie().get("Login");

	    con = s.getConnection(null);
	    comWebId = Integer.parseInt(r.getParameter("Com_Web_Id"));
	    // One timestamp is used both as the Date of the snapshot rows in ARTICLE_COMMANDE_WEB_MOD
	    // and as the date of the history rows. Date=0 stays reserved for pending rows.
	    long dateHist = (new DateTime()).getTimeInMillis();

	    // création du stockManager et de l'historique
	    stockManager = new StockManager(con, base);
	    historique = new Historique(con, base, login, comWebId, dateHist);

	    // vérification du statut de la commande avant la validation
	    Statement stt = con.createStatement();
	    String reqStatut = "select Statut_Commande from " + base
		    + ".COMMANDE_WEB where Com_Web_Id=" + comWebId;
	    ResultSet rset = stt.executeQuery(reqStatut);
	    // Without an order row, statut keeps its previous value ("" on a new instance), so no
	    // stock change is made.
	    if (rset.next())
		statut = rset.getString("Statut_Commande");

	    // mise à jour du taux de TVA des articles modifiés
	    String upArticleMod=
		  "update " 
	      + base 
	      + ".ARTICLE_COMMANDE_WEB_MOD acwm, " + base +".TAUX_TVA t "
	      + "set acwm.Taux_TVA=t.Taux_TVA "
		  + "where acwm.Code_TVA=t.Code_TVA and Date=0 and Com_Web_Id="
		  + comWebId ;
	    // Must run before the copy into ARTICLE_COMMANDE_WEB, which takes Taux_TVA from the
	    // pending rows, and before the taux_TVA comparison below.
	    stt.executeUpdate(upArticleMod);

	    // copie de tous les articles dans l'historique
	    String histArticle = "insert into " + base + ".ARTICLE_COMMANDE_WEB_MOD"
		    + " (Date,Detail_Id,Com_Web_Id, Rank, Article_Id, Article_Web_Id, Type_Ligne, Designation, Quantite, Prix, Ristourne, Code_TVA, Commentaire, Commentaire_Avant,Libelle, Code_Stats, Nb_Pieces, Unite)"
		    + " select " + dateHist +",Detail_Id,Com_Web_Id, Rank, Article_Id, Article_Web_Id, Type_Ligne, Designation, Quantite, Prix, Ristourne, Code_TVA, Commentaire, Commentaire_Avant,Libelle, Code_Stats, Nb_Pieces, Unite"
		    + " from " + base + ".ARTICLE_COMMANDE_WEB where Com_Web_Id=" + comWebId;

	    String deleteArticle = "delete from  " + base
		    + ".ARTICLE_COMMANDE_WEB " + " where Com_Web_Id="
		    + comWebId;

	    String deleteArticleMod = "delete from  " + base
	    + ".ARTICLE_COMMANDE_WEB_MOD " + " where Date=0 and Com_Web_Id="
	    + comWebId;

	    // Non-positive Detail_Id values are written as 0; Com_Web_Id is forced to this order.
	    String newArticle = "insert into " + base
                    + ".ARTICLE_COMMANDE_WEB "
                    + " (Detail_Id,Com_Web_Id,Rank,Article_Id,Article_Web_Id,Type_Ligne,Designation,Quantite,Prix,Ristourne,Code_TVA,Taux_TVA,Commentaire,Commentaire_Avant,Libelle, Code_Stats, Unite, Nb_Pieces)"
                    + " select if(Detail_Id>0,Detail_Id,0) as Detail_Id,"+comWebId
                    + ",Rank,Article_Id,Article_Web_Id,Type_Ligne, Designation, Quantite,Prix,Ristourne,Code_TVA,Taux_TVA,Commentaire,Commentaire_Avant,Libelle, Code_Stats, Unite, Nb_Pieces "
                    + " from  " + base
                    + ".ARTICLE_COMMANDE_WEB_MOD where Date=0 and Com_Web_Id="
                    + comWebId;

	    String majCom = "update " + base
		    + ".COMMANDE_WEB set Modification=0 where Com_Web_Id="
		    + comWebId;
	    // vérification si articles supprimés, ajoutés ou modifiés
	    PreparedStatement psNew = con.prepareStatement(newArticle);

	    // articles ajoutés à la commande
	    String reqNew = "select * from " + base
		    + ".ARTICLE_COMMANDE_WEB_MOD acwm left join " + base
		    + ".ARTICLE_COMMANDE_WEB acw "
		    + " on acwm.Detail_Id=acw.Detail_Id"
		    + " and acwm.Com_Web_Id=acw.Com_Web_Id"
		    + " where Date=0 and acw.Article_Id is null"
		    + " and acwm.Com_Web_Id=" + comWebId
		    + " order by acw.Rank";

	    // articles supprimés de la commande
	    String reqDel = "select * from " + base
		    + ".ARTICLE_COMMANDE_WEB acw left join " + base
		    + ".ARTICLE_COMMANDE_WEB_MOD acwm "
		    + " on acwm.Detail_Id=acw.Detail_Id"
		    + " and acwm.Com_Web_Id=acw.Com_Web_Id and Date=0"
		    + " where acwm.Article_Id is null and acw.Com_Web_Id="
		    + comWebId;

	    // articles modifies de la commande
	    String reqUp = "select * from "
		    + base
		    + ".ARTICLE_COMMANDE_WEB_MOD acwm, "
		    + base
		    + ".ARTICLE_COMMANDE_WEB acw "
		    + " where Date=0 and acwm.Detail_Id=acw.Detail_Id and acwm.Com_Web_Id=acw.Com_Web_Id and acwm.Com_Web_Id="
		    + comWebId;

	    // réalisation de la requête suppression
	    rset = stt.executeQuery(reqDel);
	    // Current lines with no pending row of the same Detail_Id count as deleted; their quantity
	    // leaves customer orders.
	    while (rset.next()) {
		int detail_id = rset.getInt("acw.Detail_Id");

		if (statut.equals("C"))
		    stockManager.decComClients(rset.getString("acw.Article_Id"), rset
			    .getFloat("acw.Quantite"));

		historique.addHist(detail_id, rset.getString("acw.Article_Id"),
			"suppression de l'article " + rset.getString("acw.Article_Id"));
	    }

	    // réalisation de la requête ajout
	    rset = stt.executeQuery(reqNew);
	    // Pending rows with no current line of the same Detail_Id count as added.
	    while (rset.next()) {
		int detail_id = rset.getInt("acwm.Detail_Id");

		if (statut.equals("C"))
		    stockManager.incComClients(rset.getString("acwm.Article_Id"), rset
			    .getFloat("acwm.Quantite"));

		historique.addHist(detail_id, rset.getString("acwm.Article_Id"),
			"ajout de l'article " + rset.getString("acwm.Article_Id"));
	    }
	    psNew.executeBatch();

	    // réalisation de la requête modification
	    rset = stt.executeQuery(reqUp);
	    // Lines present on both sides are compared field by field, and each difference becomes one
	    // history row. Floats are compared exactly.
	    while (rset.next()) {
		// récupération de l'article de la commande
		int detail_id = rset.getInt("acw.Detail_Id");
		String type_ligne = rset.getString("acw.Type_Ligne");
		String article_id = rset.getString("acw.Article_Id");
		String designation = rset.getString("acw.Designation");
		float quantite = rset.getFloat("acw.Quantite");
		float prix = rset.getFloat("acw.Prix");
		float ristourne = rset.getFloat("acw.Ristourne");
		int code_tva = rset.getInt("acw.Code_TVA");
		float taux_tva = rset.getFloat("acw.taux_TVA");
		String commentaire = rset.getString("acw.Commentaire");
		String commentaire_avant = rset.getString("acw.Commentaire_Avant");
		String libelle = rset.getString("acw.Libelle");
		String code_stats = rset.getString("acw.Code_Stats");
		float nb_pieces = rset.getFloat("acw.Nb_Pieces");
		String unite = rset.getString("acw.Unite");

		// récupération de l'article modifié
		String article_id_mod = rset.getString("acwm.Article_Id");
		String designation_mod = rset.getString("acwm.Designation");
		float quantite_mod = rset.getFloat("acwm.Quantite");
		float prix_mod = rset.getFloat("acwm.Prix");
		float ristourne_mod = rset.getFloat("acwm.Ristourne");
		int code_tva_mod = rset.getInt("acwm.Code_TVA");
		float taux_tva_mod = rset.getFloat("acwm.taux_TVA");
		String commentaire_mod = rset.getString("acwm.Commentaire");
		String commentaire_avant_mod = rset.getString("acwm.Commentaire_Avant");
		String libelle_mod = rset.getString("acwm.Libelle");
		String code_stats_mod = rset.getString("acwm.Code_Stats");
		float nb_pieces_mod = rset.getFloat("acwm.Nb_Pieces");
		String unite_mod = rset.getString("acwm.Unite");

		// si l'article est hors catalogue
		if (type_ligne.equals("I")) {
		    // vérification si l'article a changé
		    if (!article_id.equals(article_id_mod))
			historique
				.addHist(
					detail_id,
					article_id_mod,
					"modification de la r\ufffdf\ufffdrence de l'article '"
						+ article_id_mod + "' : "
						+ article_id + " -> "
						+ article_id_mod);

		    // vérification si la désignation a changé
		    if (!designation.equals(designation_mod))
			historique.addHist(detail_id, article_id_mod,
				"modification de la d\ufffdsignation de l'article '"
					+ article_id_mod + "' : "
					+ designation + " -> "
					+ designation_mod);

		    // vérification si la quantité a changé
		    if (quantite != quantite_mod)
			historique.addHist(detail_id, article_id_mod,
				"modification de la quantit\ufffd de l'article '"
					+ article_id_mod + "' : " + quantite
					+ " -> " + quantite_mod);
		}
		// sinon si l'article est du catalogue
		else {
		    // vérification si la quantité a changé
		    if (quantite != quantite_mod) {
			// Stock moves by the difference only: going from 5 to 8 adds 3, and going from 8 to 5
			// removes 3. Lines of type "I" get no stock change for a quantity edit.
			if (statut.equals("C")) {
			    if (quantite < quantite_mod) {
				stockManager.incComClients(article_id_mod,
					quantite_mod - quantite);
			    } else {
				stockManager.decComClients(article_id_mod,
					quantite - quantite_mod);
			    }
			}
			historique.addHist(detail_id, article_id_mod,
				"modification de la quantit\ufffd de l'article '"
					+ article_id_mod + "' : " + quantite
					+ " -> " + quantite_mod);
		    }
		}

		// vérification si le prix a changé
		if (prix != prix_mod)
		    historique.addHist(detail_id, article_id_mod,
			    "modification du prix de l'article '"
				    + article_id_mod + "' : " + prix + " -> "
				    + prix_mod);

		// vérification si la ristourne a changé
		if (ristourne != ristourne_mod)
		    historique.addHist(detail_id, article_id_mod,
			    "modification de la ristourne de l'article '"
				    + article_id_mod + "' : " + ristourne
				    + " -> " + ristourne_mod);

		// vérification si le code TVA a changé
		if (code_tva != code_tva_mod)
		    historique.addHist(detail_id, article_id_mod,
			    "modification du code de tva de l'article '"
				    + article_id_mod + "' : " + code_tva
				    + " -> " + code_tva_mod);
		if (taux_tva != taux_tva_mod)
		    historique.addHist(detail_id, article_id_mod,
			    "modification du taux de tva de l'article '"
				    + article_id_mod + "' : " + taux_tva
				    + " -> " + taux_tva_mod);

		// vérification si le commentaire a changé
		if (!commentaire.equals(commentaire_mod))
		    historique.addHist(detail_id, article_id_mod,
			    "modification du commentaire de l'article '"
				    + article_id_mod + "' : " + commentaire
				    + " -> " + commentaire_mod);

		// vérification si le commentaire avant a changé
		if (!commentaire_avant.equals(commentaire_avant_mod))
		    historique.addHist(detail_id, article_id_mod,
			    "modification du commentaire avant de l'article '"
				    + article_id_mod + "' : "
				    + commentaire_avant + " -> "
				    + commentaire_avant_mod);

		// vérification si le libellé a changé
		if (!libelle.equals(libelle_mod))
		    historique.addHist(detail_id, article_id_mod,
			    "modification du libelle de l'article '"
				    + article_id_mod + "' : " + libelle
				    + " -> " + libelle_mod);

		// vérification si le code_stats a changé
		if (!code_stats.equals(code_stats_mod))
		    historique.addHist(detail_id, article_id_mod,
			    "modification du code stats de l'article '"
				    + article_id_mod + "' : " + code_stats
				    + " -> " + code_stats_mod);

		// vérification si le nombre de pièces a changé
		if (nb_pieces != nb_pieces_mod)
		    historique.addHist(detail_id, article_id_mod,
			    "modification du nb de pi\ufffdces de l'article '"
				    + article_id_mod + "' : " + nb_pieces
				    + " -> " + nb_pieces_mod);

		// vérification si l'unité a changé
		if (!unite.equals(unite_mod))
		    historique.addHist(detail_id, article_id_mod,
			    "modification de l'unit\ufffd de l'article '"
				    + article_id_mod + "' : " + unite
				    + " -> " + unite_mod);
	    }

	    // modification du statut de modification de la commande
	    stt.executeUpdate(majCom);

	    // enregistrement de l'historique
	    stt.executeUpdate(histArticle);

	    // suppression des articles de la commande
	    stt.executeUpdate(deleteArticle);

	    // enregistrement des nouveaux articles
	    stt.executeUpdate(newArticle);
	    
	    // Order matters. All reads above compare against the current lines, so the snapshot copy
	    // runs before those lines are deleted. The pending rows are deleted only after newArticle
	    // has copied them.
	    stt.executeUpdate(deleteArticleMod);

	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    // Updates already executed are not rolled back here; the caller only sees false.
	    return false;
	}
    }

}
