/*
 * Pushes invoices not yet sent to the site, built from invoice, web-order and web-client rows, to
 * a remote service in batches, then flags each accepted batch as sent. lancerMAJ times the run and
 * hands the gathering and sending to appelService. It then stamps the last-update time and writes
 * the report. Each full batch, and the final remainder, goes through envoyerMaj, and after a
 * successful call validerDansLORDARIA flags the ids held in the shared listeId field.
 */
package org.lordaria.webmanager.fonctions_periodiques;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

import org.lordaria.webmanager.utils.AppelServices;
import org.lordaria.webmanager.utils.ArticleFactureStruct;
import org.lordaria.webmanager.utils.FactureStruct;
import org.lordaria.webmanager.utils.ListeArticleFactureStruct;
import org.lordaria.webmanager.utils.PersonneStruct;
import org.lordaria.webmanager.utils.ToolsMAJ;

public class MAJFactures extends MAJ{
	/**
	 * Facture_Id values of the batch being built, kept in step with the invoice list so
	 * validerDansLORDARIA flags exactly the invoices just sent.
	 */
	Vector<String> listeId; 
	
	public MAJFactures(int nbArticles, int timeoutService, int lenbRapports, String fichier, String nomtype){
		super(nbArticles, timeoutService, lenbRapports, fichier, nomtype);
	}

	public MAJFactures(int nbArticles, int timeoutService, int lenbRapports){
		super(nbArticles, timeoutService, lenbRapports);
	}
	
	/**
	 * Returns true only if every batch call of this run succeeded; the two dates bracket the
	 * gathering and sending phase.
	 */
	public boolean lancerMAJ(String serveur, String dossierRoot, String dossierId, Connection con, String base, String site_id){

		Date date = new Date();
		java.sql.Timestamp stamp = new java.sql.Timestamp(date.getTime());
		dateDebut = "" + stamp;

		appelService(serveur, con, base);

		date = new Date();
		stamp = new java.sql.Timestamp(date.getTime());
		dateFin = "" + stamp;

		//On met à jour la date de derniere MAJ
		try{
			ToolsMAJ.ecrireLog(aEcrire, type, "Je met la date");
			// Derniere_Maj receives the end time in epoch milliseconds for the FACTU row of this
			// site; a failure here is only printed and does not change the result.
			String requete = "UPDATE "+base+".MAJ_AUTO SET Derniere_Maj="+date.getTime()+" WHERE Site_Id="+site_id+" AND Type_Maj='FACTU'";
			Statement state = con.createStatement();
			state.executeUpdate(requete);
				
		}catch (Exception e){
			e.printStackTrace();
		}
	
		ecrireRapport(dossierRoot, dossierId, site_id, type, 7);

		return appelToutServiceReussi;
	}

	private void appelService(String serveur, Connection con, String base){
		try{
			String reqInfo = "";
			reqInfo += "SELECT  *";
			reqInfo += " FROM "+base+".FACTURE f, "+base+".COMMANDE_WEB cw, "+base+".CLIENT_WEB cli ";
			// Only invoices still flagged unsent and tied to a web order are picked; the joins
			// supply the site's order id and client id.
			reqInfo += " WHERE f.Envoyee_Au_Site=0 AND f.Com_Web_Id>0 AND f.Com_Web_Id=cw.Com_Web_Id AND cli.Client_Web_Id=cw.Client_Web_Id";
			 
			Statement state = con.createStatement();
			ResultSet resInfo = state.executeQuery(reqInfo);
			//Statement separe pour ne pas fermer le parcours des factures
			Statement stateProd = con.createStatement();
			
			Vector<Object> liste = new Vector<Object>();
			listeId = new Vector<String>();
			
			int compteur = 0;
			while(resInfo.next()){
				FactureStruct factureTemp = new FactureStruct();
				
				PersonneStruct personne = new PersonneStruct(); 

				//Remplissage des informations de la facture
				factureTemp.setString(0, resInfo.getString("cw.Com_Site_Id"));
				factureTemp.setDouble(1, resInfo.getDouble("f.Montant_TTC"));
				// The VAT amount is derived, not read: Montant_TTC 120 and Total_HT 100 give 20.
				factureTemp.setDouble(2, resInfo.getDouble("f.Montant_TTC") - resInfo.getDouble("f.Total_HT"));
				factureTemp.setDouble(3, resInfo.getDouble("f.Frais_Port"));
				factureTemp.setDouble(4, resInfo.getDouble("f.Remise"));
				factureTemp.setString(5, resInfo.getString("f.Num_Entier"));
				factureTemp.setLong(6, resInfo.getLong("f.Date_Facture"));
				factureTemp.setString(7, resInfo.getString("f.Mode_Reg"));
				factureTemp.setString(8, resInfo.getString("cli.Client_Site_Id"));
				factureTemp.setString(10, resInfo.getString("f.Numero"));
				
				//Remplissage des informations de la personne
				personne.setString(0, resInfo.getString("f.Civ_Inter"));
				personne.setString(1, resInfo.getString("f.Nom_Inter"));
				personne.setString(2, resInfo.getString("f.Prenom_Inter"));
				personne.setString(3, resInfo.getString("f.Raison_Sociale"));
				personne.setString(4, resInfo.getString("f.Adresse_Fact"));
				personne.setString(5, resInfo.getString("f.Comp_Adresse_Fact"));
				personne.setString(6, resInfo.getString("f.Adresse_3_Fact"));
				personne.setString(7, resInfo.getString("f.CP_Fact"));
				personne.setString(8, resInfo.getString("f.Ville_Fact"));
				factureTemp.setStruct(9, personne.getStruct());

				//On recupere les articles facture
				String reqprod = "SELECT *";
				reqprod += " FROM "+base+".ARTICLE_FACTURE";
				reqprod +=" WHERE Facture_Id="+resInfo.getInt("Facture_Id");
				ResultSet resProd = stateProd.executeQuery(reqprod);
				
				//On remplit une liste d'articles facturés
				ListeArticleFactureStruct listeArticle = new ListeArticleFactureStruct();
				while (resProd.next()){
					// Lines without a Reference are left out, so the sent invoice may list fewer
					// articles than the table holds.
					if(resProd.getString("Reference") != null){
						ArticleFactureStruct article = new ArticleFactureStruct(resProd.getString("Reference"));
						article.setDouble(2,resProd.getDouble("Quantite"));
						article.setDouble(1,resProd.getDouble("Prix"));					
						article.setDouble(5,resProd.getDouble("Taux_TVA"));
						article.setString(4,resProd.getString("Designation"));
						
						listeArticle.addArticle(article);
					}
				}
				factureTemp.setStruct(11, listeArticle.getListeStruct());
				
				liste.add(factureTemp.getStruct());
				listeId.add(resInfo.getString("Facture_Id"));
				compteur++;
				// With nbArticlesParEnvoi 50 and 120 invoices, batches go out at counts 50 and
				// 100, and the last 20 are sent after the loop.
				if(compteur%nbArticlesParEnvoi == 0){

					ToolsMAJ.ecrireLog(aEcrire, type, "Appel du service pour "+nbArticlesParEnvoi+" articles.");

					envoyerMaj(serveur, liste.toArray());

					// One failed batch keeps the overall result false; its invoices stay unsent
					// and are selected again by a later run.
					appelToutServiceReussi &= appelServiceReussi;
					
					if(appelServiceReussi){
						ToolsMAJ.ecrireLog(aEcrire, type, "Je valide ");
						validerDansLORDARIA(con, base);
					}else{
						nbEchecs += nbArticlesParEnvoi;						
					}	
					liste = new Vector<Object>();
					listeId = new Vector<String>();
				}
			}

			// nbArticles ends as the number of invoices read, not the number sent.
			nbArticles = compteur;
			if (liste.size()>0){

				ToolsMAJ.ecrireLog(aEcrire, type, "Appel du service pour "+nbArticlesParEnvoi+" articles.");
				envoyerMaj(serveur, liste.toArray());
				appelToutServiceReussi &= appelServiceReussi;
				if(appelServiceReussi){
					ToolsMAJ.ecrireLog(aEcrire, type, "Je valide ");
					validerDansLORDARIA(con, base);
				}else{
					nbEchecs += liste.size();					
				}				
			}
			ToolsMAJ.ecrireLog(aEcrire, type, "fini");
		}catch(Exception e){			
			ToolsMAJ.ecrireLog(aEcrire, type, "ERREUR "+e);
			
		}
	}	

	/**
	 * Sets appelServiceReussi, which the caller reads right after, resetting it to true first so
	 * an earlier failure does not carry over. The first element of the reply is stored as the
	 * report.
	 */
	private void envoyerMaj(String serveur, Object [] liste){
		appelServiceReussi = true;
		try{
			Object [] rep = (Object []) AppelServices.majFactures(serveur, liste);

			Object [] rapport = (Object[]) rep[0];
			
			lesRapports.addRapport(rapport);

		}catch (Exception e){
			ToolsMAJ.ecrireLog(aEcrire, type, "ERREUR:"+e);
			appelServiceReussi = false;
		}
	}

	/**
	 * Callers invoke this only after a successful batch, so listeId holds at least one id; ids 12
	 * and 15 give IN('12','15'). On error the invoices stay unsent.
	 */
	private void validerDansLORDARIA(Connection con, String base){
		//On marque les factures envoyees comme transmises au site
		try{
			String listeId_str = "";

			if(listeId.size() > 0)	listeId_str += listeId.size() > 0 ? "'"+ToolsMAJ.sqlEncode(listeId.elementAt(0))+"'":"";
			for( int i = 1; i < listeId.size(); i ++){
				listeId_str += ",'"+ToolsMAJ.sqlEncode(listeId.elementAt(i))+"'";
			}
			
			String req = "UPDATE "+base+".FACTURE SET Envoyee_Au_Site=1";
			req += " WHERE Facture_Id IN("+listeId_str+")";
			
			ToolsMAJ.ecrireLog(aEcrire, type, "La requete:"+req);

			Statement state = con.createStatement();
			state.executeUpdate(req);

		}catch(Exception e){
			ToolsMAJ.ecrireLog(aEcrire, type, "ERREUR "+e);
		}

	}
}
