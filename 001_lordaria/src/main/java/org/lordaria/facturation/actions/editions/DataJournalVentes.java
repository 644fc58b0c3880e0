/*
 * Builds a sales journal for an inclusive date range, all in the constructor. It loads the dossier
 * header, VAT breakdowns by rate for invoices, credit notes and their net, and one journal line
 * per invoice or credit note in date order with a running total. The breakdown passes must run
 * invoices first: the credit-note pass subtracts into net entries that the invoice pass may
 * already have created. Grand totals are then summed from each map, and journal lines are grouped
 * by account number in hmVCC before being copied into details.
 */
package org.lordaria.facturation.actions.editions;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.Arrondi;
import org.lordaria.util.tools.StringUtils;

public class DataJournalVentes
{
	protected ArrayList<LigneJournal> lignes = new ArrayList<LigneJournal>(10);
	protected ArrayList<LigneDetailCompte> details = new ArrayList<LigneDetailCompte>(10);
	/**
	 * Maps keyed by VAT rate: vtvasF for invoices, vtvasA for credit notes, vtvasN for invoices
	 * minus credit notes. Insertion order follows the queries' ascending rate order, and rates
	 * seen only in credit notes are appended to vtvasN after the invoice rates.
	 */
	protected LinkedHashMap<Double,VentilTVA> vtvasF = new LinkedHashMap<Double,VentilTVA>(2);
	protected LinkedHashMap<Double,VentilTVA> vtvasA = new LinkedHashMap<Double,VentilTVA>(2);
	protected LinkedHashMap<Double,VentilTVA> vtvasN = new LinkedHashMap<Double,VentilTVA>(2);
	/**
	 * Built from an empty HashMap, so it orders account numbers by natural String order, and
	 * details inherits that order.
	 */
	protected TreeMap<String,LigneDetailCompte> hmVCC = new TreeMap<String,LigneDetailCompte>(new HashMap(10));

	protected String dossierId;
	protected String raisonSociale;
	protected String adresse;
	protected String compAdresse;
	protected String codePostal;
	protected String ville;
	protected String monnaie;
	protected long dateCourante = System.currentTimeMillis();
	protected long dateDebut;
	protected long dateFin;

	protected int nbFactures = 0;
	protected int nbAvoirs = 0;

	/**
	 * Totals per map (A credit notes, F invoices, N net), each summed from the VentilTVA entries
	 * after both breakdown passes.
	 */
	protected double montantATVA = 0.0;
	protected double montantFTVA = 0.0;
	protected double montantNTVA = 0.0;
	protected double montantAHT = 0.0;
	protected double montantFHT = 0.0;
	protected double montantNHT = 0.0;
	protected double montantATTC = 0.0;
	protected double montantFTTC = 0.0;
	protected double montantNTTC = 0.0;

	private Arrondi r = new Arrondi(2); 

	public DataJournalVentes(Session s, long dateDebut, long dateFin)
	{
		try
		{
			Connection con = s.getConnection(null);
			Statement stt = con.createStatement();
			String base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));

			dossierId = s.getCookie().get("Dossier_Id");
			
			this.dateDebut = dateDebut;
			this.dateFin = dateFin;
			
			String reqDossier = "select Raison_Sociale, Adresse, Comp_Adresse, Code_Postal, Ville, Monnaie_Tenue from DOSSIER where Dossier_Id='" + s.sqlEncode(dossierId) + "'";
			ResultSet rset = stt.executeQuery(reqDossier);
			rset.next();
			raisonSociale = rset.getString("Raison_Sociale");
			adresse = rset.getString("Adresse");
			compAdresse = rset.getString("Comp_Adresse");
			codePostal = rset.getString("Code_Postal");
			ville = rset.getString("Ville");
			monnaie = rset.getString("Monnaie_Tenue");
			rset.close();

			ResultSet rsTTP = stt.executeQuery("select Taux_TVA from " + base + ".TAUX_TVA where Code_TVA=4");
			rsTTP.next();
			rsTTP.getDouble("Taux_TVA");
			rsTTP.close();   


			// Per invoice and VAT rate, the line base is price × quantity × (1 − ristourne/100) ×
			// (1 − invoice Remise/100), e.g. 10 × 3 × 0.9 × 0.95 = 25.65. Shipping costs are
			// unioned in at their own rate, then both parts are summed per invoice and rate. Only
			// invoices with Numero other than 0 dated within the range count, and article lines
			// need a positive rate or VAT code 1.
			String reqVTvasF = " select Taux_TVA, sum(Base_Montant) as Base_Montant, Escompte, Edition_TTC, Facture_Id from "
					+" ((select coalesce(a.Taux_TVA,0) as Taux_TVA, coalesce(sum(a.Prix * a.Quantite * (1-a.Ristourne/100) * (1-f.Remise/100)),0) as Base_Montant, f.Escompte, f.Edition_TTC, f.Facture_Id "
					+" from "+ base+".FACTURE f left join "+ base+".ARTICLE_FACTURE a on f.Facture_Id=a.Facture_Id, " + base + ".TAUX_TVA t "
					+" where a.Code_TVA=t.Code_TVA and (a.Taux_TVA>0 or t.Code_TVA=1)and f.Numero<>0 and f.Date_Facture>="
					+ dateDebut + " and f.Date_Facture<=" + dateFin + " group by f.Facture_Id, a.Taux_TVA order by a.Taux_TVA)"
					+" union all "
					+" (select Taux_TVA_Port as Taux_TVA, Frais_Port as Base_Montant, Escompte, Edition_TTC, Facture_Id from " + base + ".FACTURE "
					+" where Numero<>0 and Date_Facture>=" + dateDebut + " and Date_Facture<=" + dateFin + "))"
					+" as P group by Facture_Id, Taux_TVA order by Taux_TVA";

			rset = stt.executeQuery(reqVTvasF);
			while(rset.next())
			{
				double tauxTVA = rset.getDouble("Taux_TVA");
				boolean editionTTC = (rset.getInt("Edition_TTC") == 1) ? true : false;
				double baseMontant = rset.getDouble("Base_Montant");
				double tauxEscompte = rset.getDouble("Escompte");

				// A rate seen for the first time creates matching entries in vtvasF and vtvasN,
				// and later rows add to both. So when this loop ends, vtvasN holds every invoice
				// rate.
				VentilTVA vtvaF = vtvasF.get(new Double(tauxTVA));
				if(vtvaF == null)
				{
					vtvasF.put(new Double(tauxTVA), new VentilTVA(tauxTVA, baseMontant, editionTTC, tauxEscompte));
					vtvasN.put(new Double(tauxTVA), new VentilTVA(tauxTVA, baseMontant, editionTTC, tauxEscompte));
				} else
				{
					VentilTVA vtvaN = vtvasN.get(new Double(tauxTVA));

					vtvaF.add(baseMontant, editionTTC, tauxEscompte);
					vtvaN.add(baseMontant, editionTTC, tauxEscompte);
				}
			}
			rset.close();

			// Same construction as the invoice query, on AVOIR and ARTICLE_AVOIR filtered by
			// Date_Avoir.
			String reqVTvasA = " select Taux_TVA, sum(Base_Montant) as Base_Montant, Escompte, Edition_TTC, Avoir_Id from "
					+" ((select coalesce(a.Taux_TVA,0) as Taux_TVA, coalesce(sum(a.Prix * a.Quantite * (1-a.Ristourne/100) * (1-f.Remise/100)),0) as Base_Montant, f.Escompte, f.Edition_TTC, f.Avoir_Id "
					+" from "+ base+".AVOIR f left join "+ base+".ARTICLE_AVOIR a on f.Avoir_Id=a.Avoir_Id, " + base + ".TAUX_TVA t "
					+" where a.Code_TVA=t.Code_TVA and (a.Taux_TVA>0 or t.Code_TVA=1)and f.Numero<>0 and f.Date_Avoir>="
					+ dateDebut + " and f.Date_Avoir<=" + dateFin + " group by f.Avoir_Id, a.Taux_TVA order by a.Taux_TVA)"
					+" union all "
					+" (select Taux_TVA_Port as Taux_TVA, Frais_Port as Base_Montant, Escompte, Edition_TTC, Avoir_Id from " + base + ".AVOIR "
					+" where Numero<>0 and Date_Avoir>=" + dateDebut + " and Date_Avoir<=" + dateFin + "))"
					+" as P group by Avoir_Id, Taux_TVA order by Taux_TVA";

			rset = stt.executeQuery(reqVTvasA);
			while(rset.next())
			{
				double tauxTVA = rset.getDouble("Taux_TVA");
				boolean editionTTC = (rset.getInt("Edition_TTC") == 1) ? true : false;
				double baseMontant = rset.getDouble("Base_Montant");
				double tauxEscompte = rset.getDouble("Escompte");

				VentilTVA vtvaA = vtvasA.get(new Double(tauxTVA));
				if(vtvaA == null)
				{
					vtvasA.put(new Double(tauxTVA), new VentilTVA(tauxTVA, baseMontant, editionTTC, tauxEscompte));
				} else
				{
					vtvaA.add(baseMontant, editionTTC, tauxEscompte);
				}

				// Les avoirs viennent en déduction dans la ventilation nette
				VentilTVA vtvaN = vtvasN.get(new Double(tauxTVA));
				// A credit-note rate absent from invoices starts its net entry with a negative
				// base; otherwise the base is added negated. For example, 1000 of invoices then a
				// 200 credit note at one rate pass 1000 and −200 to that net entry.
				if(vtvaN == null)
				{
					vtvasN.put(new Double(tauxTVA), new VentilTVA(tauxTVA, -baseMontant, editionTTC, tauxEscompte));
				} else
				{
					vtvaN.add(-baseMontant, editionTTC, tauxEscompte);
				}
			}
			rset.close();



			Iterator li;

			// Each grand total sums the matching amount field over every rate of one map.
			li = vtvasN.keySet().iterator();
			while(li.hasNext())
			{
				VentilTVA vtva = vtvasN.get(li.next());
				montantNTVA += vtva.montantTVA;
				montantNHT += vtva.montantHT;
				montantNTTC += vtva.montantTTC;
			}

			li = vtvasF.keySet().iterator();
			while(li.hasNext())
			{
				VentilTVA vtva = vtvasF.get(li.next());
				montantFTVA += vtva.montantTVA;
				montantFHT += vtva.montantHT;
				montantFTTC += vtva.montantTTC;
			}

			li = vtvasA.keySet().iterator();
			while(li.hasNext())
			{
				VentilTVA vtva = vtvasA.get(li.next());
				montantATVA += vtva.montantTVA;
				montantAHT += vtva.montantHT;
				montantATTC += vtva.montantTTC;
			}

			String reqClientsDivers = "select Numero_Compte_Clients from PARAM_DOSSIER where Dossier_Id='"+s.sqlEncode(dossierId)+"'";
			rset = stt.executeQuery(reqClientsDivers);
			rset.next();
			// Fallback account number used by the journal query for documents whose client has no
			// FICHE_CLIENT row.
			String clientsDivers = rset.getString("Numero_Compte_Clients");

			// Invoices and credit notes come in one result, tagged 'F' or 'A' in column 1, with
			// credit-note amounts negated. TTC is net of the cash discount, e.g. 120 with Escompte
			// 2 gives 117.6, while TVA is TTC minus HT before that discount. Rows are ordered by
			// document date, then number.
			String reqFactures = "select 'F', f.Num_Entier as Num_Piece, f.Numero, f.Date_Facture as Date_Doc, f.Client_Id, f.Raison_Sociale, coalesce(fc.Numero_Compte, '"+ s.sqlEncode(clientsDivers) +"') as Numero_Compte, "
					+" f.Total_HT as Montant_HT, f.Montant_TTC * (1-f.Escompte/100) as Montant_TTC, f.Montant_TTC - f.Total_HT as Montant_TVA "
					+" from "+base+".FACTURE f left join "+base+".FICHE_CLIENT fc on fc.Client_Id=f.Client_Id"
					+" where f.Numero<>0 and Date_Facture>="+dateDebut+" and Date_Facture<="+dateFin+" union "
					+" select 'A', a.Num_Entier as Num_Piece, a.Numero, a.Date_Avoir as Date_Doc, a.Client_Id, a.Raison_Sociale, coalesce(fc.Numero_Compte, '"+s.sqlEncode(clientsDivers)+"') as Numero_Compte, "
					+" -a.Total_HT as Montant_HT,-(a.Montant_TTC * (1-a.Escompte/100)) as Montant_TTC, -(a.Montant_TTC - a.Total_HT) as Montant_TVA "
					+" from " + base + ".AVOIR a left join "+base+".FICHE_CLIENT fc on fc.Client_Id=a.Client_Id"
					+" where a.Numero<>0 and Date_Avoir>="+dateDebut+" and Date_Avoir<="+dateFin+" order by Date_Doc, Numero";
			
			rset = stt.executeQuery(reqFactures);
			double sousTotal = 0;

			while(rset.next())
			{
				LigneJournal lj = new LigneJournal();

				String typeDoc = rset.getString(1);

				lj.setDatePiece(rset.getLong("Date_Doc"));
				lj.setNumPiece(rset.getString("Num_Piece"));
				lj.setTiers(rset.getString("Raison_Sociale"));
				lj.setNumTiers(rset.getString("Client_Id"));
				lj.setNumCompte(rset.getString("Numero_Compte"));
				lj.setMontantHT(rset.getDouble("Montant_HT"));
				lj.setMontantTVA(rset.getDouble("Montant_TVA"));
				lj.setMontantTTC(rset.getDouble("Montant_TTC"));
				// Both branches add montantTTC because credit notes already arrive negative: an
				// invoice of 120 then a credit note of −30 give running totals of 120 and 90.
				if(typeDoc.equals("F"))
				{
					nbFactures++;
					sousTotal += lj.montantTTC;
				} else
				{
					nbAvoirs++;
					sousTotal += lj.montantTTC;
				}
				lj.setTotalProgressif(sousTotal);
				lignes.add(lj);

				// Groups lines by account: the first line of an account supplies the tiers name,
				// and later lines only add their HT and TTC amounts.
				LigneDetailCompte ldc = hmVCC.get(lj.numCompte);
				if(ldc == null)
				{
					hmVCC.put(lj.numCompte, new LigneDetailCompte(lj.numCompte, lj.tiers, lj.montantHT, lj.montantTTC));
				} else
				{
					ldc.add(lj.montantHT, lj.montantTTC);
				}
			}
			rset.close();

			// Replaces the initial empty list with the per-account summaries in ascending account
			// order.
			details = new ArrayList<LigneDetailCompte>(hmVCC.values());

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

	/**
	 * Number of distinct accounts in the per-account summary.
	 */
	public int getNbLignesDetails()
	{
		return details.size();
	}

}
