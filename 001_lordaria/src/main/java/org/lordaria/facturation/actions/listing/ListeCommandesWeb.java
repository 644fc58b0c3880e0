/*
 * Lists web orders from COMMANDE_WEB into a tab file in the iobuffer directory, one line per order
 * with its site, customer, status, shipping state, stock, payment state and amounts. Request
 * parameters build a filtered query, in which "T" means no filter for site, payment mode, order
 * status, payment status and blocking. The stock calculation mode of the dossier is read first and
 * passed to CalculStock. For each order, a prepared statement fetches the last validated delivery
 * date, and CalculStock gives the stock and the total. These decide whether the row is kept,
 * whether its status becomes restock, and which shipping label it gets.
 */
package org.lordaria.facturation.actions.listing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.facturation.CalculStock;
import org.lordaria.util.listing.ListingFile;
import org.lordaria.util.listing.ListingTabFile;
import org.lordaria.util.tools.DateTime;

public class ListeCommandesWeb extends Action
{
    public boolean serverSide() { return true; }

    public boolean service(Session s, ServletRequest r, Object info)
            throws Exception
    {
        // Paramètres de requête
        String fichier = r.getParameter("Fichier");
        String buffer  = s.getAppConfiguration().get("lordaria.absdir")+"/iobuffer/";
        String base    = nomBase(s.getCookie().get("BaseDossier"));
        String article_id  = r.getParameter("article_id");
        String facture_id  = r.getParameter("facture_id");
        String num_com_site = r.getParameter("num_com_site");
        String login = r.getParameter("login");// correspond à la colonne Client_Site_Id de la table CLIENT_WEB
        String montant_TTC = r.getParameter("montant_TTC");
        String nom_cli = r.getParameter("nom_cli");
        String date_debut  = r.getParameter("date_debut");
        String date_fin    = r.getParameter("date_fin");
        String site_id     = r.getParameter("site_id");
        String mode_p      = r.getParameter("mode_p");
        String statut_c    = r.getParameter("statut_c");
        String statut_p    = r.getParameter("statut_p");
        String bloque      = r.getParameter("bloque");
        // Divers
        String liste_stock="";
        // Ouvre une connexion à la base
        Connection con = s.getConnection(null);
        Statement  stt = con.createStatement();
        // Requête date
        String reqDate = "select coalesce(max(Date_Liv),0) as Date_Liv from "+base+".BON_LIVRAISON where Com_Web_Id=? and Etat='V'";
        PreparedStatement psreqDate = con.prepareStatement(reqDate);
        // Listing contenant les commandes web
        ListingFile lf = new ListingTabFile();

		// En-têtes du listing
		lf.newLine();
		// Thirteen header cells. The row block at the end adds exactly thirteen cells in this same
		// order.
		lf.addToLine("Date");
		lf.addToLine("N\ufffd Commande");
		lf.addToLine("Site");
		lf.addToLine("Login");
		lf.addToLine("Client");
		lf.addToLine("Statut");
		lf.addToLine("Stat Envoi");
		lf.addToLine("Stock");
		lf.addToLine("Expédition");
		lf.addToLine("Mode Paiement");
		lf.addToLine("Etat Paiement");
		lf.addToLine("Montant HT");
		lf.addToLine("Montant TTC");
		// Recherche du mode de calcul du stock
		int dispo = 0;
		// PARAM_DOSSIER is not prefixed by the base name. The dossier id comes from a cookie, and
		// when no row matches, the mode stays 0.
		String sqlregl = "select Type_Calcul_Stock from PARAM_DOSSIER where Dossier_Id = ?";
		PreparedStatement psregl = con.prepareStatement(sqlregl);
		psregl.setString(1, s.getCookie().get("Dossier_Id"));
		ResultSet rset = psregl.executeQuery();
		if (rset.next()) dispo = rset.getInt("Type_Calcul_Stock");
		CalculStock calcul = new CalculStock(s, dispo);
		// Requête des commandes
		String reqCom = "select Soldee,Date_Validation,coalesce(cw.Client_Site_Id,'') as Client_Site_Id,com.Total_TTC,com.Mode_Expedition,com.Com_Web_Id,c.Civ_Courte,com.Societe_Client,com.Nom_Inter,com.Prenom_Inter, com.Total_HT,Statut_Commande, Date_Commande";
		reqCom += ", Mode_Paiement, Statut_Paiement, com.Com_site_Id,com.Site_Id,coalesce(si.Denomination,'') as Nom_Site";
		// CIVILITE is also unprefixed and is joined in the where clause, so an order whose
		// Civ_Inter has no civility row is dropped. Site and customer are left joins, which is why
		// their columns are coalesced to an empty string.
		reqCom += " from CIVILITE c,"+base+".COMMANDE_WEB com";
		reqCom += " left join "+base+".CLIENT_WEB cw on com.Client_Web_Id=cw.Client_Web_Id";
		reqCom += " left join "+base+".SITE si on com.Site_Id=si.Site_Id";
		// The article and invoice tables are joined only when their filter is used. They can
		// repeat an order once per matching line, and the group by on Com_Web_Id folds these back
		// to one row.
		if(!article_id.equals(""))	reqCom += " left join "+base+".ARTICLE_COMMANDE_WEB d on com.Com_Web_Id=d.Com_Web_Id";
		if(!facture_id.equals(""))	reqCom += " left join "+base+".FACTURE f on com.Com_Web_Id=f.Com_Web_Id";
		reqCom += " where c.Civ_Id=com.Civ_Inter";
		// The order number, article and invoice filters match anywhere in the value. Login, TTC
		// amount and name match as prefixes, so the amount 12 also finds 120.50 and 12.99.
		if ( !num_com_site.equals("") ) reqCom += " AND com.Com_Site_Id LIKE '%"+num_com_site.replaceAll("'","''")+"%'";
		if ( !login.equals("") ) reqCom += " AND cw.Client_Site_Id LIKE '"+login.replaceAll("'","''")+"%'";
		if ( !montant_TTC.equals("") ) reqCom += " AND com.Total_TTC like '"+montant_TTC.replaceAll("'","''")+"%'";
		// The name prefix is checked against both the contact's last name and the company name.
		if ( !nom_cli.equals("") ) reqCom += " AND (com.Nom_Inter LIKE '"+nom_cli.replaceAll("'","''")+"%' or com.Societe_Client LIKE '"+nom_cli.replaceAll("'","''")+"%')";
		if ( !article_id.equals("") ) reqCom += " AND d.Article_Id LIKE '%"+article_id.replaceAll("'","''")+"%'";
		if ( !facture_id.equals("") ) reqCom += " AND f.Num_Entier LIKE '%"+facture_id.replaceAll("'","''")+"%'";
		if ( !date_debut.equals("") ){
			DateTime dd = new DateTime(DateTime.parseDate(date_debut,"yyyy:MM:dd"));
			reqCom += " AND Date_Commande>="+dd.getTimeInMillis();
		}
		if ( !date_fin.equals("") ){
			DateTime df = new DateTime(DateTime.parseDate(date_fin,"yyyy:MM:dd"));
			// The end date is moved one day forward and compared with a strict less-than, so the
			// bound stops just before the following day.
			df.setDay(df.getDay()+1);
			reqCom += " AND Date_Commande<"+df.getTimeInMillis();
		}
		if(!site_id.equals("T")){
			// Any value other than T must be an integer, or parseInt throws NumberFormatException.
			int sid= Integer.parseInt(site_id);
			reqCom += " AND com.Site_Id="+sid;
		}
		if ( !mode_p.equals("T") ) reqCom += " AND Mode_Paiement='"+mode_p.replaceAll("'","''")+"'";
		if ( !statut_c.equals("T") ) {
			// R selects orders stored as C. The loop then keeps only those whose stock does not
			// match the ordered total.
			if (statut_c.equals("R")) {
				reqCom += " AND Statut_Commande='C'";
			} else {
				reqCom += " AND Statut_Commande='" + statut_c.replaceAll("'","''") + "'";
			}
		}
		if ( !statut_p.equals("T") ) {
			// P selects both paid (1) and partly paid (2) orders, matching the labels in the
			// payment switch below.
			if (statut_p.equals("P")) reqCom += " AND Statut_Paiement in ('1','2')";
			else reqCom += " AND Statut_Paiement='"+statut_p.replaceAll("'","''")+"'";
		}
		if ( !bloque.equals("T") ) reqCom += " AND Bloque='"+bloque.replaceAll("'","''")+"'";
		// Only the first 1000 orders by ascending order date are read.
		reqCom += " group by com.Com_Web_Id order by Date_Commande limit 1000";

		rset = stt.executeQuery(reqCom);
		while (rset.next()){
			long Date_BL=0;
			int partiel=0;
			// récupération des infos
			int com_web_id = rset.getInt("Com_Web_Id");
			int soldee = rset.getInt("Soldee");
			// récupération statut actuel de la commande
			char statut = rset.getString("Statut_Commande")!=null?rset.getString("Statut_Commande").charAt(0):' ';
			// vérification si BL ou non
			psreqDate.setInt(1,com_web_id);
			ResultSet rset2 = psreqDate.executeQuery();
			// A validated note, meaning a date above 0, marks the order as at least partly sent
			// and keeps that date for the shipping label.
			if (rset2.next() && rset2.getLong("Date_Liv")>0 ){
				Date_BL=rset2.getLong("Date_Liv");
				partiel=1;
			}
			// récupération du stock nécessite à l'expédition de la commande
			double stock = calcul.stock(com_web_id);
			double total = calcul.total(com_web_id);
			// affichage des commandes
			liste_stock="";
			// With any statut_c other than C or R, every order is kept. R keeps orders with a
			// non-zero total that the stock does not match, and C keeps orders whose stock equals
			// the total. For example, stock 3 with total 5 passes R and fails C.
			if (
					(!statut_c.equals("C") && !statut_c.equals("R"))
					||
					(statut_c.equals("R") && stock!=total && total!=0) // R - stock différent de la quantité commandée
					||
					(statut_c.equals("C") && stock==total) // C - Quantité commandée identique au stock
			){
				// In the unfiltered view, an in-progress order that lacks stock is also shown as
				// restock: status C with stock 3 and total 5 gives R.
				if ( statut_c.equals("R") || (statut_c.equals("T") && statut=='C' && stock!=total) ) statut = 'R';

				if (statut_c.equals("C")){
					// Only the C view fills the stock cell, and the doubles print as, for example,
					// "5.0 / 5.0". Every view writes this cell with a leading apostrophe, even
					// when it is empty.
					liste_stock = stock + " / " + total;
				}
				// Statut envoi
				String liste_statut_envoi;
				// No validated note gives Non envoyé. A note on a sent or delivered order that is
				// not settled gives Complet with the note date. Any other order with a note gives
				// the partial label, either settled without a date or dated with the note date.
				if(partiel==0) {
					liste_statut_envoi="Non envoyé";
				} else if (partiel==1 && (statut=='E' || statut=='L') && soldee==0){
					liste_statut_envoi="Complet - "+DateTime.formatTime(Date_BL,"dd/MM/yyyy");
				} else {
					liste_statut_envoi=soldee==1?"Partiel - Sold\ufffde":"Partiel - "+DateTime.formatTime(Date_BL,"dd/MM/yyyy");
				}
				// Num commande
				String liste_num_com_site = rset.getString("Com_Site_Id");
				// Nom Site
				String liste_nom_site = rset.getString("Nom_Site");
				// Date de la commande
				String liste_date_com = DateTime.formatTime(rset.getLong("Date_Commande"),"dd/MM/yyyy HH:mm");
				// Nom du client
				String liste_nom_client;
				// Without a company, the name is civility, last name and first name. With a
				// company, the same text is prefixed by the company and a dash. Mixed-case labels
				// such as Prenom_inter still resolve, because JDBC column labels are not
				// case-sensitive.
				if ( rset.getString("Societe_Client").equals("") ) {
					liste_nom_client = (rset.getString("Civ_Courte")
							+ " " + rset.getString("Nom_Inter")
							+ " " + rset.getString("Prenom_inter")).trim();
				} else {
					liste_nom_client = rset.getString("Societe_Client").trim()+" - "+(rset.getString("Civ_courte")
							+ " " + rset.getString("Nom_Inter")
							+ " " + rset.getString("Prenom_Inter")).trim();
				}
				// Montant HT
				double liste_montant_HT = rset.getDouble("Total_HT");
				// Montant TTC
				double liste_montant_TTC = rset.getDouble("Total_TTC");
				// Statut
				String liste_statut;
				switch ( statut ) {
					case 'A' : liste_statut = "Annulée"; break;
					case 'C' : liste_statut = "En cours"; break;
					case 'E' : liste_statut = "Envoyée"; break;
					case 'L' : liste_statut = "Livrée"; break;
					case 'M' : liste_statut = "Non Aboutie"; break;
					case 'N' : liste_statut = "Nouvelle"; break;
					case 'R' : liste_statut = "Réassort"; break;
					default:liste_statut = "INCONNU"; break;
				}
				// Mode d'expedition
				String liste_mode_expe = rset.getString("Mode_Expedition");
				// Mode de paiement
				String liste_mpaie = rset.getString("Mode_Paiement");
				// Statut paiement
				int statutPaie = rset.getInt("Statut_Paiement");
				String liste_paye;
				// A null Statut_Paiement reads as 0 through getInt, so it shows as unpaid.
				switch ( statutPaie ) {
					case 0 : liste_paye = "Non payée"; break;
					case 1 : liste_paye = "Payée"; break;
					case 2 : liste_paye = "Partiel. payée"; break;
					default:liste_paye = "Inconnu"; break;
				}
				String liste_login = rset.getString("Client_Site_Id");
				// Mise à jour du listing
				lf.newLine();
				lf.addToLine(liste_date_com);
				lf.addToLine(liste_num_com_site);
				lf.addToLine(liste_nom_site);
				lf.addToLine(liste_login);
				lf.addToLine(liste_nom_client);
				lf.addToLine(liste_statut);
				lf.addToLine(liste_statut_envoi);
				lf.addToLine("'"+liste_stock);
				lf.addToLine(liste_mode_expe);
				lf.addToLine(liste_mpaie);
				lf.addToLine(liste_paye);
				// The amount goes from double to text, so 1234.5 is written as 1234,5.
				lf.addToLine((""+liste_montant_HT).replaceAll("\\.",",")); // pour remplacer le . par une ,
				lf.addToLine((""+liste_montant_TTC).replaceAll("\\.",","));
			}
		}
        // Création du fichier
        lf.write(buffer, fichier, true);
        // Ferme la connexion à la base
        s.closeConnection(con,null);
        // Fin
        return true;
    }

    /**
     * Allows only letters, digits, underscore and dollar, because the name prefixes every table.
     * Null or any other value throws IllegalArgumentException before a connection is opened.
     */
    private static String nomBase(String nom)
    {
        if ( nom == null || !nom.matches("[\\w$]+") )
            throw new IllegalArgumentException("Nom de base invalide : " + nom);
        return nom;
    }
}
