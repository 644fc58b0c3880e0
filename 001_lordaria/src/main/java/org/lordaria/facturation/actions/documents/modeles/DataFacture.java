/*
 * Loads one invoice and everything needed to print it from the database, and keeps the results in
 * protected fields for the layer that prints them. The constructor runs in a fixed order: issuing
 * dossier, invoice header, dossier print settings, billing-country site details that override the
 * dossier's, VAT breakdowns, affair/order/delivery references, client settings, then the article
 * rows as LigneFacture entries, and finally the totals. The totals use montantBase, which only the
 * article loop builds up. The rate list vtvas is filled before the loop and completed afterwards
 * with shipping and NPR entries. All queries share one Session connection, which is released in
 * the finally block.
 */
package org.lordaria.facturation.actions.documents.modeles;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.Arrondi;
import org.lordaria.util.tools.StringUtils;

/**
 * Only the constructor assigns the fields. Afterwards, chercheTauxVentile only adds to the base of
 * an existing VentilTVA entry, and the public methods only read.
 */
public class 	DataFacture
{
	/**
	 * The constructor sets '.' as the decimal separator in these symbols and then gives them to
	 * numFormatQte, so quantities print the same whatever the default locale is.
	 */
	private DecimalFormatSymbols dfs2 = new DecimalFormatSymbols();
	/**
	 * Formats delivered quantities with at most two decimals and no trailing zeros: 2.0 prints as
	 * "2" and 2.456 as "2.46".
	 */
	private DecimalFormat numFormatQte = new DecimalFormat("0.##");
	/**
	 * Two-digit day, month and year separated by dots, used for delivery-note dates in the
	 * per-line references.
	 */
	private SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yy");

	/**
	 * Rows in print order: 'C' comment rows, 'A' article rows and 'N' component rows. Each row
	 * carries the running pre-tax subtotal reached at that point.
	 */
	protected ArrayList<LigneFacture> lignes = new ArrayList<LigneFacture>(10);
	protected String raisonSociale, adresse, compAdresse, adresse3, codePostal, ville, pays, tel, fax, email, web;
	protected double capital;
	protected String typeSociete, tvaIntra, rcs, siren;
	protected String clientId, raisonSocialeDest, adresseDest, compAdresseDest, adresseDest3,
									 codePostalDest, villeDest, paysDest;
	protected String denominationLiv, adresse1Liv, adresse2Liv, adresse3Liv, codePostalLiv, villeLiv, paysLiv, codePaysLiv;
	protected String numTvaClient = "";
	protected String numeroFacture;
	protected String interlocuteur = "";
	protected String interlocuteurLiv = "";
	/**
	 * Comes from the delivery country (PAYS p2), not the billing country, and feeds
	 * exonerationTVA.
	 */
	protected boolean zoneUE = false;
	protected String modeReglement, typeReglement, comFin = "", mentions = "";
	protected String codeFournisseur;
	protected String refCommande, refAffaire, refBL;
	protected long dateFacture, dateEcheance;
	/**
	 * tRemise and tEscompte are percentages read from the invoice; mRemise and mEscompte are the
	 * amounts derived from them.
	 */
	protected double tRemise = 0, tEscompte = 0, mRemise = 0, mEscompte = 0;
	protected double acompte = 0, fraisPort = 0, montantBase = 0, totalBase = 0;
	protected double totalTVA = 0, montantTTC = 0, netAPayer = 0, tauxTvaPort = 0, ecoTaxe = 0;
	/**
	 * Each ...Ind amount is the matching total multiplied by tauxInd.
	 */
	protected double montantBaseInd, mRemiseInd, fraisPortInd = 0, totalBaseInd = 0;
	protected double totalTVAInd = 0, montantTTCInd = 0, netAPayerInd = 0, mEscompteInd = 0, acompteInd = 0, tauxInd = 0;
	protected boolean sansarticles = false;
	protected boolean editionTTC = false;
	/**
	 * Each flag becomes true as soon as one article row uses that column, so the printer can show
	 * the column only when needed.
	 */
	protected boolean rist = false, coul = false, tail = false, unite = false;
	protected boolean nbPieces = false, numLot=false, datePeremption=false;
	protected boolean logoAdr;
	protected String urlLogo = "", urlApercu = "", urlFlecheHautLCR = "", urlFlecheBasLCR = "";
	protected String urlPetiteFlecheLCR = "";
	/**
	 * nbex is the number of copies to print. The affair, order and delivery-note lookups run only
	 * when directe is 0.
	 */
	protected int nbex, directe;
	protected boolean imprimerAdrLiv, imprimerLCR, apercu;
	protected String regimeTVA = "G";
	protected boolean exonerationTVA = false;
	private int comWebId;
	protected boolean assujetti, TVALiv;
	protected String typePays;

	/**
	 * One entry per VAT rate with its taxable base; the shipping and NPR entries are added after
	 * the article loop, then the list is sorted.
	 */
	protected ArrayList<VentilTVA> vtvas = new ArrayList<VentilTVA>(2);
	/**
	 * NPR entries are kept apart until totals are done, so that chercheTauxVentile cannot merge
	 * shipping into them.
	 */
	protected ArrayList<VentilTVA> vtvasNpr = new ArrayList<VentilTVA>(2);

	/**
	 * Used only to round the early-payment discount amount mEscompte.
	 */
	private Arrondi r = new Arrondi(2);
	/**
	 * Billing country code; it selects the PARAM_PAYS_WEB row whose site details replace the
	 * dossier's.
	 */
	private String codePays;

	/**
	 * Non-preview load: the 0L date is ignored because apercu is false, so the stored invoice date
	 * is used.
	 */
	public DataFacture(Session s, String factureId) throws Exception
	{
		this(s, factureId, false, 0L);	
	}
	
	/**
	 * factureId must parse as a long, or a NumberFormatException is thrown. The dossier, invoice
	 * and PARAM_DOSSIER rows must exist, because their first row is read directly. Any exception
	 * is printed and rethrown, and the connection is returned to the session in every case.
	 */
	public DataFacture(Session s, String factureId, boolean apercu, long dateFacture) throws Exception
	{
		Connection con = s.getConnection(null);
		try 
		{
			Statement stt = con.createStatement();
			Statement stt2 = con.createStatement();
			Statement stt3 = con.createStatement();
			ResultSet rset;
			String reqFacturante, reqCommande, reqArticles, reqFacture, reqEcoTaxe;
			// Both values come from the session cookie; the database name goes through
			// StringUtils.identifiantSql because it is concatenated into table names.
			String dossierId = s.getCookie().get("Dossier_Id");
			String base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
			
			String reqNomenclature, reqInfosSup, libelle;
			
			// Image paths are absolute under lordaria.absdir; the logo file is named after the
			// dossier id.
			urlLogo = s.getAppConfiguration().get("lordaria.absdir")+"/logos/"+dossierId+".jpg";
			urlApercu = s.getAppConfiguration().get("lordaria.absdir")+"/images/apercu.jpg";
			urlFlecheHautLCR = s.getAppConfiguration().get("lordaria.absdir")+"/images/fleche_haut.jpg";
			urlFlecheBasLCR = s.getAppConfiguration().get("lordaria.absdir")+"/images/fleche_bas.jpg";
			urlPetiteFlecheLCR = s.getAppConfiguration().get("lordaria.absdir")+"/images/petite_fleche.jpg";
			
			this.apercu = apercu;
			
			// Must run before the article loop, which formats quantities with numFormatQte.
			dfs2.setDecimalSeparator('.');
			numFormatQte.setDecimalFormatSymbols(dfs2);

			// Informations sur le documentaire
			reqFacturante = "select Ville_RCS, Num_TVA_Intra, Type_Societe, Montant_Capital, "+
											"Num_SIRET, Raison_Sociale, Adresse, Comp_Adresse, Code_Postal, "+
											"Ville, Telephone, Fax, Email, Site_Web " +
											"from DOSSIER where Dossier_Id=?";
			PreparedStatement psFacturante = con.prepareStatement(reqFacturante);
			psFacturante.setString(1, dossierId);
			rset = psFacturante.executeQuery();
			rset.next();

			raisonSociale = rset.getString("Raison_Sociale");
			adresse = rset.getString("Adresse");
			compAdresse = rset.getString("Comp_Adresse");
			adresse3 = "";
			codePostal = rset.getString("Code_Postal");
			ville = rset.getString("Ville");
			tel = rset.getString("Telephone");
			fax = rset.getString("Fax");
			email = rset.getString("Email");
			web = rset.getString("Site_Web");
			// The dossier's SIRET is stored here already grouped as a SIREN.
			siren = formatSiren(rset.getString("Num_SIRET"));
			typeSociete = rset.getString("Type_Societe");
			capital = rset.getDouble("Montant_Capital");
			tvaIntra = rset.getString("Num_TVA_Intra");
			rcs = rset.getString("Ville_RCS");
			rset.close();
			psFacturante.close();

			// L'identifiant de la facture est inséré tel quel dans les requêtes : il doit être numérique
			factureId = String.valueOf(Long.parseLong(factureId.trim()));

			// Informations sur le document comercial
			reqFacture = "select f.*, c1.Civ_Courte as Civ_Courte_Fact, c2.Civ_Courte as Civ_Courte_Liv, "+
						 "p1.Nom_FR as Pays, p2.Nom_FR as Pays_Liv, p2.Zone_UE, p2.Type_Pays, " +
						 "r.Type_R "+
						 "from "+base+".FACTURE f, CIVILITE c1, CIVILITE c2, PAYS p1, PAYS p2, "+base+".MODE_REGLEMENT r";
			// Joins the civility of the billing and delivery contacts, the billing country (p1)
			// and the delivery country (p2), and the payment type. Zone_UE and Type_Pays therefore
			// describe the delivery country.
			reqFacture += " where c1.Civ_Id=f.Civ_Inter and c2.Civ_Id=f.Civ_Inter_Liv "+
				          "and f.Code_Pays=p1.Code_Pays and f.Code_Pays_Liv=p2.Code_Pays "+
				          "and f.Mode_Reg=r.Mode_R and f.Facture_Id="+factureId;
			rset = stt.executeQuery(reqFacture);
				
			rset.next();
			numeroFacture = rset.getString("Num_Entier");
			// In preview, the date passed by the caller replaces the stored one.
			this.dateFacture = this.apercu ? dateFacture : rset.getLong("Date_Facture");
			tEscompte = rset.getDouble("Escompte");
			acompte = rset.getDouble("Acompte");
			tRemise = rset.getDouble("Remise");
			fraisPort = rset.getDouble("Frais_Port");
			dateEcheance = rset.getLong("Echeance");
			raisonSocialeDest = rset.getString("Raison_Sociale");
			adresseDest = rset.getString("Adresse_Fact");
			compAdresseDest = rset.getString("Comp_Adresse_Fact");
			adresseDest3 = rset.getString("Adresse_3_Fact");
			codePostalDest = rset.getString("CP_Fact");
			villeDest = rset.getString("Ville_Fact");
			paysDest = rset.getString("Pays");
			codePays = rset.getString("Code_Pays");
			denominationLiv = rset.getString("Denomination_Liv");
			adresse1Liv = rset.getString("Adresse_1_Liv");
			adresse2Liv = rset.getString("Adresse_2_Liv");
			adresse3Liv = rset.getString("Adresse_3_Liv");
			codePostalLiv = rset.getString("Code_Postal_Liv");
			villeLiv = rset.getString("Ville_Liv");
			paysLiv = rset.getString("Pays_Liv");
			codePaysLiv = rset.getString("Code_Pays_Liv");
			clientId = rset.getString("Client_Id");
			numTvaClient = rset.getString("Num_TVA_Intra");
			zoneUE = rset.getInt("Zone_UE") == 1;
			comWebId = rset.getInt("Com_Web_Id");
			editionTTC = rset.getInt("Edition_TTC") == 1;
			directe = rset.getInt("Directe");
			typeReglement = rset.getString("Type_R");
			modeReglement = rset.getString("Mode_Reg");
			tauxTvaPort = rset.getDouble("Taux_TVA_Port");
			ecoTaxe = rset.getDouble("Eco_Taxe");
			assujetti = rset.getInt("Assujetti_TVA") == 1;
			TVALiv = rset.getInt("TVA_Liv") == 1;
			typePays = rset.getString("Type_Pays");
			tauxInd = rset.getDouble("Taux_Indicatif");
			regimeTVA = rset.getString("Regime_TVA");
			
			// Builds "civility NAME First name", with the last name in upper case; an empty
			// Nom_Inter gives an empty contact line.
			if(rset.getString("Nom_Inter").equals(""))
			{
				interlocuteur = "";
			}else
			{
				interlocuteur = rset.getString("Civ_Courte_Fact") + " "+
					  			rset.getString("Nom_Inter").toUpperCase()+ " "+
					  			rset.getString("Prenom_Inter");
			}

			if(rset.getString("Nom_Inter_Liv").equals(""))
			{
				interlocuteurLiv = "";
			}else
			{
				interlocuteurLiv = rset.getString("Civ_Courte_Liv") + " "+
					  			   rset.getString("Nom_Inter_Liv").toUpperCase()+ " "+
					  			   rset.getString("Prenom_Inter_Liv");
			}
			
			// The invoice comment is printed only when Imp_Com is 1 and the text is not empty; it
			// starts on a new line.
			if(rset.getInt("Imp_Com") == 1 && rset.getString("Commentaires").length() > 0)
			{
				comFin = "\n" + rset.getString("Commentaires");
			}

			// Mentions always get two leading newlines, even when the stored text is empty.
			mentions = "\n\n" + rset.getString("Mentions");
			rset.close();

			// Regime "E" is always exempt; regime "G" is exempt only when the delivery country is
			// outside the EU zone. For example, G with zoneUE false gives true.
			exonerationTVA = (regimeTVA.equals("E") || (regimeTVA.equals("G") && !zoneUE));

			// Les paramètres de la facture
			reqCommande = "select Com_Fact, Logo_Adr, Imprimer_Adr_Liv, Imp_LCR from PARAM_DOSSIER "+
						  "where Dossier_Id=?";

			PreparedStatement psParamDossier = con.prepareStatement(reqCommande);
			psParamDossier.setString(1, dossierId);
			rset = psParamDossier.executeQuery();
			rset.next();
			
			logoAdr = (rset.getInt("Logo_Adr") == 1);
			
			// Commentaire de fin de la facture
			if(rset.getString("Com_Fact").length() > 0)
				comFin += "\n\n" + rset.getString("Com_Fact");
			// The delivery address prints when the dossier setting asks for it, or whenever the
			// delivery country code is not "FR".
			imprimerAdrLiv = (rset.getInt("Imprimer_Adr_Liv") == 1 
							  || !codePaysLiv.equals("FR"));
			// The LCR slip prints only when the dossier enables it and the payment type is "LCR".
			imprimerLCR = (rset.getInt("Imp_LCR") == 1 && typeReglement.equals("LCR"));
			rset.close();
			psParamDossier.close();

			// Coordonnées du documentaire
			// - celles du site web paramétrées pour le pays de facturation
			// - sinon celles du dossier
			String reqParamPaysWeb = "select * from " + base + ".SITE s,"
									 + base + ".PARAM_PAYS_WEB ppw " 
									 + " where ppw.Site_Id=s.Site_Id "
									 + "and ppw.Code_Pays=?";
			PreparedStatement psParamPaysWeb = con.prepareStatement(reqParamPaysWeb);
			psParamPaysWeb.setString(1, codePays);
			rset = psParamPaysWeb.executeQuery();
			// Only the first matching site is used. Capital, RCS, SIREN and website stay those of
			// the dossier.
			if(rset.next())
			{
				raisonSociale = rset.getString("Denomination");
				adresse = rset.getString("Adresse_1");
				compAdresse = rset.getString("Adresse_2");
				adresse3 = rset.getString("Adresse_3");
				codePostal = rset.getString("Code_Postal");
				ville = rset.getString("Ville");			
				tel = rset.getString("Tel");
				fax = rset.getString("Fax");
				email = rset.getString("Email");
				tvaIntra = rset.getString("Numero_TVA");
			}
			rset.close();
			psParamPaysWeb.close();

			// Ventilation des taux de TVA
			String reqVTvas = "select a.Taux_TVA, sum(a.Prix * a.Quantite * (1-a.Ristourne/100)) as Base_Montant from "+
			base + ".ARTICLE_FACTURE a, " + base + ".TAUX_TVA t "+
					"where Facture_Id=" + factureId + " and a.Code_TVA=t.Code_TVA group by a.Taux_TVA order by a.Taux_TVA";
			rset = stt.executeQuery(reqVTvas);
			// Base_Montant is the sum, per rate, of price × quantity × (1 − rebate %), and the
			// global discount tRemise is then applied. With TTC prices, for example 120 at 20%
			// with no discount, the VAT is 120 × 0.2 / 1.2 = 20 and the stored base is 100. With
			// HT prices, a base of 100 gives 100 × 0.2 = 20 of VAT.
			while(rset.next())
			{
				double tauxTva = rset.getDouble("Taux_TVA");

				if(editionTTC)
				{
					double montantTVA = rset.getDouble("Base_Montant") 
									    * (1-tRemise / 100) 
									    * (tauxTva / 100) 
									    / ((tauxTva / 100) + 1);
					totalTVA += montantTVA;	
					vtvas.add(new VentilTVA(rset.getDouble("Base_Montant") 
											* (1-tRemise / 100) - montantTVA,
											tauxTva));
				} else 
						{
						    vtvas.add(new VentilTVA(rset.getDouble("Base_Montant") 
	    									* (1-tRemise / 100), 
	    									tauxTva));
						    totalTVA += ((tauxTva / 100) * rset.getDouble("Base_Montant") * (1-tRemise/100));
						}
			}
	
			rset.close();

			// Groups rows by VAT code whose Taux_NPR is positive, with the discount applied the
			// same way. These entries are flagged NPR and add nothing to totalTVA.
			String reqTvaNpr = "select t.Taux_NPR, sum(a.Prix * a.Quantite * (1-a.Ristourne/100)) " +
								" as Base_Montant from "+base+".ARTICLE_FACTURE a, "+base+".TAUX_TVA t " +
								"where Facture_Id="+factureId+" " +
								"and t.Code_TVA=a.Code_TVA " +
								"and t.Taux_NPR>0 " +
								"group by t.Code_TVA order by t.Taux_NPR";
			rset = stt.executeQuery(reqTvaNpr);
			while(rset.next())
			{
				VentilTVA vtva = new VentilTVA(rset.getDouble("Base_Montant") 
											   * (1-tRemise / 100), 
											   rset.getDouble("Taux_NPR"));
				vtva.setNPR(true);
				vtvasNpr.add(vtva);
			}

			// Références aux commandes, affaires et bon de livraisons
			int nbBons=0, nbAffaires=0;
			refAffaire = "";
			refCommande = "";
			refBL = "";
			
			if(directe == 0)
			{	
				// The first affair sets refAffaire and triggers the delivery-note and order
				// lookups; each further affair is appended with " - ".
				reqCommande = "select a.Type_Fact, a.Num_Entier, a.Affaire_Id, a.Date_Creation from "+base+".AFFAIRE_FACTURE f,"+base+".AFFAIRE a where f.Affaire_Id=a.Affaire_Id and f.Facture_Id="+factureId;
				
				rset = stt.executeQuery(reqCommande);
	
				if(rset.next())
				{
					refAffaire = rset.getString("Num_Entier");
					nbAffaires++;
		
					rset.getString("Type_Fact");
					
					// Delivery notes are looked up once, by invoice id, and joined with " - ";
					// nbBons counts them.
					reqCommande = "select Num_Entier from "+base+".BON_LIVRAISON where Facture_Id="+factureId;
					ResultSet rset3 = stt3.executeQuery(reqCommande);
					if(rset3.next())
					{
						refBL = rset3.getString("Num_Entier");
						nbBons++;
						while(rset3.next())
						{
							refBL += " - "+rset3.getString("Num_Entier");
							nbBons++;
						}
					}
					rset3.close();
					// Uses stt2 and stt3, because running a new query on a JDBC Statement closes
					// the ResultSet it had open, and the affair cursor on stt must stay open. The
					// validated order (Etat 'V') of the affair is read from its first row.
					reqCommande = "select Ref_Com from "+base+".COM_CLIENT where Etat='V' and Affaire_Id="+rset.getInt("Affaire_Id");
					ResultSet rset2 = stt2.executeQuery(reqCommande);
					rset2.next();
					refCommande = rset2.getString("Ref_Com");
					rset2.close();
		  
					while(rset.next())
					{
						refAffaire += " - "+rset.getString("Num_Entier");
						nbAffaires++;
						
						reqCommande = "select Ref_Com from "+base+".COM_CLIENT where Etat='V' and Affaire_Id="+rset.getInt("Affaire_Id");
						rset2 = stt2.executeQuery(reqCommande);
						rset2.next();
						refCommande += " - "+rset2.getString("Ref_Com");
						rset2.close();
					}
				}else
				{
					// Without an affair, a web order supplies the order reference and its
					// validated delivery notes. This reuses stt, since the affair cursor is no
					// longer needed.
					if(comWebId > 0)
					{
						reqCommande = "select Com_Site_Id from "+base+".COMMANDE_WEB where Com_Web_Id="+comWebId;
						ResultSet rset2 = stt2.executeQuery(reqCommande);
						rset2.next();
						refCommande = rset2.getString("Com_Site_Id");
						rset2.close();
						
						reqCommande = "select Num_Entier from "+base+".BON_LIVRAISON where Etat='V' and Com_Web_Id="+comWebId;
						rset = stt.executeQuery(reqCommande);
						if(rset.next())
						{
							refBL = rset.getString("Num_Entier");
		
							while(rset.next())
							{
								refBL += " - "+rset.getString("Num_Entier");
							}
						}
					}
				}
				
				// Closes whichever result set rset holds on this path.
				rset.close();
			}
	
			// Paramètres du client : nombre d'exemplaires, commentaire et code fournisseur
			if(!clientId.equals(""))
			{
				reqCommande = "select Nb_Ex, Com_Fact, Code_Fournisseur from "+base+".FICHE_CLIENT where Client_Id=?";
				PreparedStatement psClient = con.prepareStatement(reqCommande);
				psClient.setString(1, clientId);
				rset = psClient.executeQuery();
				if(rset.next())
				{
					if(rset.getString("Com_Fact").length() > 0)
						comFin += "\n\n" + rset.getString("Com_Fact");				
					// Nb_Ex counts extra copies: a stored 2 gives 3 prints.
					nbex = rset.getInt("Nb_Ex")+1;
					codeFournisseur = rset.getString("Code_Fournisseur");
				}else
				{
					comFin += "\n\n";
					nbex = 1;
					codeFournisseur = "";
				}
		
				rset.close();
				psClient.close();
			}else
			{
				comFin += "\n\n";
				nbex = 1;
				codeFournisseur = "";
			}
			
			reqArticles = "select * from "+base+".ARTICLE_FACTURE where Facture_Id="+factureId;
			
			rset = stt.executeQuery(reqArticles);
			
			reqInfosSup = "select Couleur, Taille, Descrip_1, Descrip_2, "+
						  "Imp_Nom_Facture, Imp_Desc1_Facture, Imp_Desc2_Facture "+
						  "from "+base+".FICHE_ARTICLE where Article_Id=?";
			// Both statements are prepared once and rebound for each stock article in the loop.
			PreparedStatement psInfosSup = con.prepareStatement(reqInfosSup);
	
			reqNomenclature = "select n.ArticleComp_Id, n.Quantite, f.Designation from "+base+".FICHE_ARTICLE f,"+
							base+".COMPOSANT_ARTICLE n where f.Article_Id=n.ArticleComp_Id and n.Article_Id=?";
			PreparedStatement psNomenclature = con.prepareStatement(reqNomenclature);

			sansarticles = false;

			// For each invoice row, the order added is: comment-before rows, the article row,
			// comment-after rows, then component rows for stock articles.
			while(rset.next())
			{
				// Adjonction d'une éventuelle ligne de commentaires avant la ligne d'article
				String commentaireAvant = rset.getString("Commentaire_Avant");
				// Each line of the text becomes its own 'C' row, carrying the subtotal reached
				// before this article.
				if(commentaireAvant.length() > 0)
				{
					String[] tabCom = commentaireAvant.split("\n");
					for(int i = 0; i < tabCom.length; i++)
					{
						LigneFacture lc = new LigneFacture();	
						lc.setType('C');
						lc.setDesignation(tabCom[i]);
						lc.setSousTotal(montantBase);
						lignes.add(lc);
					}
				}

				// Ligne d'article
				LigneFacture lf = new LigneFacture();
				
				// A non-empty label is appended to the designation on a new line.
				libelle = rset.getString("Libelle");
				if(libelle.length() > 0)
				{
					libelle = "\n" + libelle;			
				}

				lf.setReference(rset.getString("Reference"));
				lf.setDesignation(rset.getString("Designation")+libelle);
				lf.setQuantite(rset.getDouble("Quantite"));
				lf.setPrixUnitaire(rset.getDouble("Prix"));
				lf.setRistourne(rset.getDouble("Ristourne"));
				lf.setUnite(rset.getString("Unite"));
				lf.setNumLot(rset.getString("Num_Lot"));
				lf.setNbPieces(rset.getInt("Nb_Pieces"));
				lf.setDatePeremption(rset.getLong("Date_Peremption"));
				lf.setType('A');
				// The indicative unit price is the stored price × tauxInd.
				lf.setPrixIndicatif(rset.getDouble("Prix") * tauxInd);

				// These checks rely on fields that the setters above have just filled.
				if(lf.ristourne != 0)
				{
					rist = true;			
				}

				if(!lf.unite.equals("U"))
				{
					unite = true;
				}
				
				if(!lf.num_lot.equals(""))
				{
					numLot=true;
				}
				
				if(lf.nb_pieces != 0)
				{
					nbPieces=true;
				}
				
				if(lf.date_peremption != 0)
				{
					datePeremption=true;
				}

				// Price 10, quantity 3 and rebate 10% give 27. montantBase accumulates these
				// amounts, before the global discount and without shipping.
				lf.setMontant(lf.prixUnitaire * lf.quantite * (1-lf.ristourne/100));
				montantBase += lf.montant;

				lf.setSousTotal(montantBase);

				// Références de l'affaire et de la commande de la ligne si plusieurs affaires
				if(directe == 0 && nbAffaires > 1)
				{
					reqCommande = "select a.Num_Entier, cc.Ref_Com from "+base+".AFFAIRE a,"+base+".COM_CLIENT cc,"+base+".ARTICLE_FACTURE af,"+base+".ARTICLE_COM_CLIENT acc ";
					reqCommande += "where acc.Ligne_Id=af.Ref_Ligne and cc.Com_Id=acc.Com_Id and cc.Affaire_Id=a.Affaire_Id and af.Facture_Id="+factureId+" and af.Ref_Ligne="+rset.getString("Ref_Ligne");
					ResultSet rset2 = stt2.executeQuery(reqCommande);
					if(rset2.next())
					{
						lf.setRefBL("R\u00e9f. Affaire : "+rset2.getString("Num_Entier")+" / R\u00e9f. Com : "+rset2.getString("Ref_Com")+"\n");			
					}
				}

				// With several delivery notes, one line per note is appended after any affair
				// reference: date, note number and quantity delivered for this row. Date_Liv is
				// read as epoch milliseconds.
				if(directe == 0 && nbBons > 1)
				{
					reqCommande = "select b.Num_Entier, ab.Quantite, b.Date_Liv from "+base+".BON_LIVRAISON b, "+base+".ARTICLE_BON_LIVRAISON ab ";
					reqCommande += "where b.Bon_Id=ab.Bon_Id and b.Facture_Id="+factureId+
								   " and ab.Ref_Ligne="+rset.getString("Ref_Ligne");
		
					ResultSet rset2 = stt2.executeQuery(reqCommande);
		
					while(rset2.next())
					{
						lf.setRefBL(lf.refBL + formatDate.format(new Date(rset2.getLong("Date_Liv"))) +
									     " BL N\ufffd " + rset2.getString("Num_Entier") + " : Qt\ufffd = " +
									     numFormatQte.format(rset2.getDouble("Quantite")) + "\n");
					}
		
					rset2.close();
				}

				lignes.add(lf);

				// Adjonction d'une éventuelle ligne de commentaires après la ligne d'article
				String commentaireApres = rset.getString("Commentaire");
				if(commentaireApres.length() > 0)
				{
					String[] tabCom = commentaireApres.split("\n");
					for(int i = 0; i < tabCom.length; i++)
					{
						LigneFacture lc = new LigneFacture();	
						lc.setType('C');
						lc.setDesignation(tabCom[i]);
						lc.setSousTotal(montantBase);
						lignes.add(lc);
					}
				}

				// Stock rows ("S") look up extra details, using the row's reference as Article_Id.
				if(rset.getString("Type_Ligne").equalsIgnoreCase("S"))
				{
					psInfosSup.setString(1, lf.reference);
					ResultSet rsIS = psInfosSup.executeQuery();
					
					if(rsIS.next())
					{
						lf.setCouleur(rsIS.getString("Couleur"));
						lf.setTaille(rsIS.getString("Taille"));

						// An empty colour or size on the article sheet leaves the matching column
						// flag unchanged.
						if(rsIS.getString("Couleur").length() > 0)
							coul=true;
						
						if(rsIS.getString("Taille").length() > 0)
							tail=true;
						
						// Descriptions are stored as HTML and stripped of tags before printing.
						if(rsIS.getInt("Imp_Desc1_Facture") == 1)
							lf.setDetail_1(StringUtils.removeHtmlTags(rsIS.getString("Descrip_1")));

						if(rsIS.getInt("Imp_Desc2_Facture") == 1)
							lf.setDetail_2(StringUtils.removeHtmlTags(rsIS.getString("Descrip_2")));						
						// Components become 'N' rows with the quantity from the bill of materials.
						// Their subtotal already includes the parent article.
						if(rsIS.getInt("Imp_Nom_Facture") == 1)
						{
							psNomenclature.setString(1, lf.reference);
							ResultSet rsN = psNomenclature.executeQuery();
							while(rsN.next())
							{
								LigneFacture ln = new LigneFacture();
								ln.setReference(rsN.getString("ArticleComp_Id"));
								ln.setDesignation(rsN.getString("Designation"));
								ln.setQuantite(rsN.getDouble("Quantite"));
								ln.setType('N');
								ln.setSousTotal(montantBase);
								lignes.add(ln);
							}
							
							rsN.close();
						}
					}
					
					rsIS.close();
				}
				
			}
			
			// With no rows at all and positive shipping, a single article row for shipping is
			// built, so that the invoice has a body. sansarticles then stops totalBase from
			// counting shipping a second time.
			if(getNbLignes() == 0 && fraisPort > 0)
			{
				sansarticles = true;
				
				LigneFacture lf = new LigneFacture();

				lf.setReference("");
				lf.setDesignation("Frais De Livraison");
				lf.setQuantite(1d);
				lf.setPrixUnitaire(fraisPort);
				lf.setRistourne(0d);
				lf.setType('A');

				if(lf.ristourne != 0)
				{
					rist = true;			
				}

				if(!lf.unite.equals("U"))
				{
					unite = true;
				}
				
				if(!lf.num_lot.equals(""))
				{
					numLot=true;
				}
				
				if(lf.nb_pieces != 0)
				{
					nbPieces=true;
				}
				
				if(lf.date_peremption != 0)
				{
					datePeremption=true;
				}

				lf.setMontant(lf.prixUnitaire * lf.quantite * (1-lf.ristourne/100));
				montantBase += lf.montant;

				lf.setSousTotal(montantBase);

				lignes.add(lf);
				
				
			}
			
			// frais is a working copy: in TTC mode it is converted to its pre-tax value, while
			// fraisPort keeps the amount read from the invoice.
			double frais = fraisPort;
			
			// Calcul des totaux de la facture
			mRemise = montantBase * (tRemise / 100);

			// Sans articles, les frais de port sont déjà une ligne de montantBase ; leur TVA reste due
			totalBase = montantBase + (sansarticles ? 0 : frais) - mRemise;
			
			// TTC mode: 12 of shipping at 20% adds 12 × 0.2 / 1.2 = 2 of VAT, and frais becomes
			// 10. HT mode: 10 at 20% adds 2.
			if(editionTTC)
			{
				totalTVA += frais 
							* (tauxTvaPort / 100) 
							/ ((tauxTvaPort/100) + 1);
				frais = frais / (1+tauxTvaPort / 100);
			} else
					{
					    totalTVA += (frais 
					    			* tauxTvaPort / 100);
					}

			// Shipping is taken into the breakdown only when its rate is positive. If the rate
			// already exists, chercheTauxVentile adds frais to that entry; otherwise a new entry
			// is created.
			if(tauxTvaPort > 0 
					&& chercheTauxVentile(frais,
									      tauxTvaPort) == null)
			{
				vtvas.add(new VentilTVA(frais, 
								 		tauxTvaPort));
			}
			
	    	// NPR entries join the main list only now, after shipping has been matched;
	    	// ComparateurTva then decides the printed order.
	    	vtvas.addAll(vtvasNpr);

		    Collections.sort(vtvas, new ComparateurTva());
	
			// In TTC mode totalBase already includes VAT, so it is itself the TTC amount.
			montantTTC = editionTTC ? totalBase : totalBase + totalTVA;
			// The early-payment discount is taken on the TTC amount. For example, 240 at 2% gives
			// 4.80, and with a 50 deposit the net to pay is 185.20.
			mEscompte = r.round(montantTTC * tEscompte / 100);
			netAPayer = montantTTC - mEscompte - acompte;

			// Indicative amounts are computed after every total is final, so they reflect the
			// discount, shipping and deposit.
			montantBaseInd 		= montantBase * tauxInd;
			mRemiseInd 			= mRemise * tauxInd;
			fraisPortInd 	   	= fraisPort * tauxInd;
			totalBaseInd 	   	= totalBase * tauxInd;
			totalTVAInd 	   	= totalTVA * tauxInd;
			montantTTCInd 		= montantTTC * tauxInd;
			netAPayerInd 		= netAPayer * tauxInd;
			mEscompteInd 		= mEscompte * tauxInd;
			acompteInd 			= acompte * tauxInd;

			// Visualisation avant validation
            if(this.apercu)
			{
	            // Ecotaxe
    	        reqEcoTaxe = "SELECT COALESCE(SUM(fa.Eco_Taxe * af.Quantite), 0) AS Eco_Taxe FROM "+base+".ARTICLE_FACTURE af, "+base+".FICHE_ARTICLE fa "+
            	             "WHERE af.Reference=fa.Article_Id and af.Type_Ligne='S' and af.Facture_Id="+factureId;
            	// In preview only, the eco-tax is recomputed as the sum of unit eco-tax × quantity
            	// over stock rows; COALESCE gives 0 when there are none. Otherwise the stored
            	// Eco_Taxe is kept.
            	rset = stt.executeQuery(reqEcoTaxe);
            	rset.next();
            	ecoTaxe = rset.getDouble("Eco_Taxe");
        	}
			
			rset.close();
			stt.close();
			stt2.close();
			stt3.close();
			psInfosSup.close();
			psNomenclature.close();
			
		}catch(Exception e)
		{
			// The trace is printed, then the exception is rethrown so that the caller sees the
			// failure; finally still returns the connection.
			e.printStackTrace();
			throw e;
		}finally
		{
			s.closeConnection(con, null);
		}
	}

	/**
	 * Returns the running subtotal stored on row derniereLigne. Rows amounting to 10, then a
	 * comment, then 5 give 15 at index 2. A negative index gives 0, and an index of getNbLines()
	 * or more throws.
	 */
	public double calcSousTotal(int derniereLigne)
	{
		if(derniereLigne < 0)
			return 0;
		return lignes.get(derniereLigne).sousTotal;
	}

	public int getNbLignes()
	{
		return lignes.size();
	}
	
	/**
	 * Number of copies set by the constructor, at least 1 unless the client's Nb_Ex is negative.
	 */
	public int getNbEx()
	{
		return nbex;
	}

	/**
	 * Keeps the first nine characters (the SIREN part) and groups them in threes: "12345678900011"
	 * gives "123 456 789". Shorter strings are returned unchanged.
	 */
	public String formatSiren(String siret)
	{
		if(siret.length() < 9)
		{
			return siret;			
		}else
		{
			return siret.substring(0,3)+" "+siret.substring(3,6)+" "+siret.substring(6,9);			
		}	
	}

	/**
	 * Returns the first entry whose rate is exactly equal, after adding montant to its base as a
	 * side effect, or null when none matches. It is called only for shipping, before NPR entries
	 * are merged in.
	 */
	private VentilTVA chercheTauxVentile(double montant, double taux)
	{
		for(int i = 0;i<vtvas.size(); i++)
		{
			VentilTVA v = vtvas.get(i);
			if(v.tauxTVA == taux)
			{
				v.ajouterBase(montant);
				return v;
			}
		}
		
		return null;
	}
}
