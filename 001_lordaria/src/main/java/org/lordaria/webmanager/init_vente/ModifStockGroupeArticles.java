/*
 * Rewrites the web stock of one article, or of every non-deleted article of a site that matches
 * the chosen criteria, with one multi-table UPDATE. The request selects the filter, the
 * calculation mode and its value. The statement stores the computed Stock_Web, the mode letter,
 * the value, a reference date taken from the latest stock movement and a modified flag. A second
 * statement then replaces any null reference date with 0.
 */
package org.lordaria.webmanager.init_vente;

import java.sql.Connection;
import java.sql.Statement;

import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;

/**
 * Modifie le calcul du stock web d'un article ou d'un groupe d'articles
 */
public class ModifStockGroupeArticles extends org.experlog.openeas.api.Action{
	public boolean serverSide(){return true;}

	/**
	 * Quotes the database name as a backticked identifier and doubles any backtick inside it: a`b
	 * becomes `a``b`.
	 */
	private static String nomBase(String base){
		return "`" + base.replace("`", "``") + "`";
	}

	public boolean service(Session session, ServletRequest request, Object info) throws Exception{

	        String id_article = request.getParameter("id_article");
			String sous_famille = request.getParameter("sous_famille");   
			String famille = request.getParameter("famille");
			String marque = request.getParameter("marque");
			String collection = request.getParameter("collection");
			String reference = request.getParameter("reference");
			String designation = request.getParameter("designation");
			String couleur = request.getParameter("couleur");
			String taille = request.getParameter("taille");
			
			String typeCalcul = request.getParameter("typeCalcul");
			String valeur = request.getParameter("valeur");
			String base = nomBase(request.getParameter("base"));
			String site_id = request.getParameter("site_id");
			
			//La valeur si on veut des tampons
			double valeur_double = 0.0;
			// An empty value means 0; a non-numeric one throws NumberFormatException out of
			// service.
			if(!valeur.equals("")){
				valeur_double = Double.parseDouble(valeur);
			}
			
			Connection con = session.getConnection(null);
			
			String condWhere = "";
			//Si aucun article n'est choisi dans le menu déroulant, on filtre selon les critères
			if(id_article.equals("")){
				if(!marque.equals("[toutes]")){
					condWhere +=" AND Marque='"+session.sqlEncode(marque)+"'";
				}
	
				if(!sous_famille.equals("[toutes]")){
					condWhere +=" AND Sous_Famille='"+session.sqlEncode(sous_famille)+"'";
				}
				 
				if(!famille.equals("[toutes]")){
					condWhere +=" AND Famille='"+session.sqlEncode(famille)+"'";
				}
				
				if(!couleur.equals("[toutes]")){
					condWhere +=" AND Couleur='"+session.sqlEncode(couleur)+"'";
				}
				
				if(!collection.equals("[toutes]")){
					condWhere +=" AND Collection='"+session.sqlEncode(collection)+"'";
				}		
				
				if(!taille.equals("[toutes]")){
					condWhere +=" AND Taille='"+session.sqlEncode(taille)+"'";
				}		
			
				if(!reference.equals("")){
					condWhere +=" AND w.Article_Id LIKE '%"+session.sqlEncode(reference)+"%'";
				}
				
				if(!designation.equals("[toutes]")){				
					condWhere +=" AND Designation LIKE '%"+session.sqlEncode(designation)+"%'";
				}
			//Gestion de l'article
			}else{
				// A chosen article overrides every other criterion.
				condWhere = " AND w.Article_Id='"+session.sqlEncode(id_article)+"'";				
			}
			//On cree la requete
			
			String typeCalculBD = "";
			String calculBD = "";
			// TAMPON always subtracts the magnitude: value 5 builds (...)-5.0 and value -5 builds
			// (...)+-5.0, both leaving the web stock 5 below physical stock.
			if(typeCalcul.equals("TAMPON")){
				typeCalculBD = "T";
				if(valeur_double<0)
					calculBD = "(Stock_Init+Entrees-Sorties)+"+valeur_double;
				else
					calculBD = "(Stock_Init+Entrees-Sorties)-"+valeur_double;
				//Le tampon est garde negatif : CalculCaracsWeb ajoute Valeur_Stock au stock
				valeur_double = -Math.abs(valeur_double);
			}else if(typeCalcul.equals("PC_LORDARIA")){
				// Percentage of physical stock: value 80 with a stock of 50 gives 40.
				typeCalculBD = "P";
				calculBD = "((Stock_Init+Entrees-Sorties)*"+valeur_double+")/100";				
			}else if(typeCalcul.equals("MEME")){
				// Copies physical stock and records it as the percentage mode at 100.
				typeCalculBD = "P";
				calculBD = "(Stock_Init+Entrees-Sorties)";
				valeur_double = 100;
			}
			
			String reqMultiple="UPDATE "+base+".FICHE_ARTICLE_WEB w, ";
			reqMultiple+=" "+base+".STOCKS_ARTICLE s, "+base+".FICHE_ARTICLE a ";
			reqMultiple+=" SET w.Stock_Web="+calculBD;
			reqMultiple+=" ,w.Date_Stock_Ref=";
			reqMultiple+=" (";
			// Latest movement date per article; because of the left join, an article with no
			// movement yields NULL, which the repair statement below turns into 0.
			reqMultiple+=" 	SELECT MAX(Date_Mvt)";
			reqMultiple+=" 	FROM "+base+".STOCKS_ARTICLE s1 LEFT JOIN "+base+".MVT_STOCK m ON m.Article_Id=s1.Article_Id ";
			reqMultiple+=" 	WHERE s1.Article_Id=a.Article_Id";
			reqMultiple+=" 	GROUP BY (s1.Article_Id)";
			reqMultiple+=" )";
			reqMultiple+=", w.Calcul_Stock='"+typeCalculBD+"', w.Valeur_Stock="+valeur_double+",w.Stock_Modifie=1";
			// Only articles present in all three tables, not deleted and belonging to the site are
			// changed.
			reqMultiple+=" WHERE s.Article_Id=w.Article_Id AND w.Article_Id=a.Article_Id and a.Supprime=0";
			reqMultiple+=" AND w.Site_Id='"+session.sqlEncode(site_id)+"' "+condWhere;
			
			
			System.out.println("[Req qui tue(Stock)]"+reqMultiple);
			Statement state = con.createStatement();			
			state.executeUpdate(reqMultiple);
			
			//Reparation au cas ou une date de stock de ref a ete incorrectement mise à null
			String requeteReparation = "UPDATE "+base+".FICHE_ARTICLE_WEB SET Date_Stock_Ref=0 WHERE Date_Stock_Ref IS NULL"; 
			state.executeUpdate(requeteReparation);
			
			session.closeConnection(con, null);			
			
		return true;
	}
}
