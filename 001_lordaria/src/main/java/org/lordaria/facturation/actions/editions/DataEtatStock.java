/*
 * Loads the current dossier's company header and one stock line per article that matches the
 * filters, all in the constructor. Stock is valued either by the latest opening-stock valuation
 * ("cump") or by the last purchase price ("dpa"). The article query is a chain of "condition and "
 * fragments closed by a fixed join clause. Each result row becomes a LigneEtatStock whose
 * available and virtual stock are derived from real stock and open orders, while totals and a
 * readable filter summary accumulate for the edition.
 */
package org.lordaria.facturation.actions.editions;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.DateTime;
import org.lordaria.util.tools.StringUtils;

public class DataEtatStock
{
	/**
	 * Lines in Article_Id order, filled only by the constructor; CsvEtatStock reads them by index
	 * up to getNbLignes().
	 */
	protected ArrayList<LigneEtatStock> lignes = new ArrayList<LigneEtatStock>(100);
	
	protected String dossierId;
	protected String raisonSociale;
	protected String adresse;
	protected String compAdresse;
	protected String codePostal;
	protected String ville;
	protected String monnaie;
	protected String finPeriodeStr;
	protected String debutPeriodeStr;
	protected String dateCourante;

	protected String familleArticle;
	protected String sousFamilleArticle;
	protected String marqueArticle;
	/**
	 * Sum over all lines of unit value times real stock; reelTotal beside it sums real stock
	 * alone.
	 */
	protected double valorisationTotale = 0;
	protected double reelTotal = 0;
	/**
	 * Readable list of the active filters, with segments joined by " - ", e.g. "Famille : X -
	 * Marque : Y". It stays empty when no filter is set.
	 */
	protected String criteres = "";
	protected boolean stockEntier;

	/**
	 * valorisation selects "cump" or "dpa"; any other value leaves the stock query string empty.
	 * An empty filter string means that filter is not applied.
	 */
	public DataEtatStock(Session s, String valorisation, long debutPeriode, long finPeriode, String familleArticle, String sousFamilleArticle, String marqueArticle, boolean stockEntier)
	{
		try
		{
			Connection con = s.getConnection(null);
			Statement stt = con.createStatement();
			String base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));

			dossierId = s.getCookie().get("Dossier_Id");
			dateCourante = DateTime.formatTime(System.currentTimeMillis(), "dd/MM/yyyy");
			finPeriodeStr = DateTime.formatTime(finPeriode, "dd/MM/yyyy");
			debutPeriodeStr = DateTime.formatTime(debutPeriode, "dd/MM/yyyy");
			this.familleArticle = familleArticle;
			this.sousFamilleArticle = sousFamilleArticle;
			this.marqueArticle = marqueArticle;
			this.stockEntier = stockEntier;
			DateTime dtPeriode = new DateTime();
			dtPeriode.setDay(1);
			dtPeriode.setMonth(dtPeriode.getMonth()+1);
			
			String reqLeDossier = "select * from DOSSIER where Dossier_Id='" + s.sqlEncode(dossierId) + "'";
			ResultSet rset = stt.executeQuery(reqLeDossier);
			// When no DOSSIER row matches, the header fields stay null.
			if(rset.next())
			{
				raisonSociale = rset.getString("Raison_Sociale");
				adresse = rset.getString("Adresse");
				compAdresse = rset.getString("Comp_Adresse");
				codePostal = rset.getString("Code_Postal");
				ville = rset.getString("Ville");
				monnaie = rset.getString("Monnaie_Tenue");
			}

			String reqStock = "";
			if(valorisation.equals("cump"))
			{
				// Valorisation prise sur le dernier stock à nouveau de chaque article
				reqStock = "select a.Marque,a.Article_Id, coalesce(stock.Valorisation, 0) as Valorisation, a.Designation, s.Stock_Init + s.Entrees - s.Sorties as Stock_Reel, s.Com_Clients, s.Com_Fournisseurs from "+base+".STOCKS_ARTICLE s,"+base+".FICHE_ARTICLE a ";
				// For each article, the subquery picks the STOCK_ANOUVEAU row with the highest
				// Periode. The left join plus coalesce turn a missing row into a valuation of 0.
				reqStock += "left join (select san.Article_Id,san.Valorisation from "+base+".STOCK_ANOUVEAU san join (select Article_Id,max(Periode) as Periode from  "+base+".STOCK_ANOUVEAU san group by Article_Id ) as max" 
						 +" on max.Article_Id=san.Article_Id and max.Periode=san.Periode) as stock on stock.Article_Id=a.Fiche_Article_Id";
						 
				// Every optional filter appends "condition and ", so the fixed clause added last
				// must close the chain for the SQL to be valid.
				reqStock += " where ";
				if(!familleArticle.equals(""))
				{
					reqStock += "a.Famille='" + s.sqlEncode(familleArticle) + "' and ";
					criteres += "Famille : " + familleArticle;

					// The sub-family filter is applied only inside a family filter; a sub-family
					// given alone is ignored.
					if(!sousFamilleArticle.equals(""))
					{
						reqStock += "a.Sous_Famille='" + s.sqlEncode(sousFamilleArticle) + "' and ";

						if(criteres.length() > 0)
							criteres += " - ";
						criteres += "Sous-Famille : " + sousFamilleArticle;
					}
				}

				if(!marqueArticle.equals(""))
				{
					reqStock += "a.Marque='" + s.sqlEncode(marqueArticle) + "' and ";

					if(criteres.length() > 0)
						criteres += " - ";
					criteres += "Marque : " + marqueArticle;
				}

				// Unless the whole stock is requested, only articles with positive real stock
				// (initial + entries − exits) are kept.
				if(!stockEntier)
					reqStock += " s.Stock_Init + s.Entrees - s.Sorties>0 and ";
				reqStock += "a.Article_Id=s.Article_Id and a.Supprime=0 order by a.Article_Id";

			} else
			if(valorisation.equals("dpa"))
			{
				// Valorisation au dernier prix d'achat
				reqStock = "select a.Marque,a.Article_Id, coalesce(a.Prix_Achat_Der, 0) as Valorisation, a.Designation, s.Stock_Init + s.Entrees - s.Sorties as Stock_Reel, s.Com_Clients, s.Com_Fournisseurs from "+base+".STOCKS_ARTICLE s,"+base+".FICHE_ARTICLE a  where ";
				if(!familleArticle.equals(""))
				{
					reqStock += "a.Famille='" + s.sqlEncode(familleArticle) + "' and ";
					criteres += "Famille : " + familleArticle;

					if(!sousFamilleArticle.equals(""))
					{
						reqStock += "a.Sous_Famille='" + s.sqlEncode(sousFamilleArticle) + "' and ";

						if(criteres.length() > 0)
							criteres += " - ";
						criteres += "Sous-Famille : " + sousFamilleArticle;
					}
				}

				if(!marqueArticle.equals(""))
				{
					reqStock += "a.Marque='" + s.sqlEncode(marqueArticle) + "' and ";

					if(criteres.length() > 0)
						criteres += " - ";
					criteres += "Marque : " + marqueArticle;
				}

				if(!stockEntier)
					reqStock += " s.Stock_Init + s.Entrees - s.Sorties>0 and ";
				reqStock += "a.Article_Id=s.Article_Id and a.Supprime=0 order by a.Article_Id";
			}
			rset = stt.executeQuery(reqStock);
			while(rset.next())
			{
				LigneEtatStock les = new LigneEtatStock();

				les.setNumero(rset.getString("Article_Id"));
				les.setMarque(rset.getString("Marque"));
				les.setDesignation(rset.getString("Designation"));
				les.setReel(rset.getDouble("Stock_Reel"));
				les.setComClient(rset.getDouble("Com_Clients"));
				les.setComFourn(rset.getDouble("Com_Fournisseurs"));
				// Available stock is real stock minus customer orders, and virtual stock adds
				// supplier orders back. For example, reel 10, comClient 3 and comFourn 5 give
				// dispo 7 and virtuel 12.
				les.setDispo(les.reel - les.comClient);
				les.setVirtuel(les.dispo + les.comFourn);
				les.setValorisation(rset.getDouble("Valorisation"));
				
				// For example, valuation 2.5 and real stock 4 add 10 to the total.
				valorisationTotale += les.valorisation * les.reel;
				reelTotal += les.reel;

				lignes.add(les);
			}
			rset.close();
			stt.close();
			s.closeConnection(con, null);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public int getNbLignes()
	{
		return lignes.size();
	}

}
