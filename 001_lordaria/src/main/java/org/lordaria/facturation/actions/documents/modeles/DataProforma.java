package org.lordaria.facturation.actions.documents.modeles;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.Arrondi;
import org.lordaria.util.tools.StringUtils;

public class DataProforma{
	private DecimalFormatSymbols dfs2 = new DecimalFormatSymbols();
	private DecimalFormat numFormatQte = new DecimalFormat("0.##");
	protected ArrayList<LigneFacture> lignes = new ArrayList<LigneFacture>(10); // liste des lignes

	// DECLARATION DES VARIABLES
	protected String raisonSociale;			// raison sociale du facturant
	protected String adresse;				// adresse du facturant
	protected String compAdresse;			// complément d'adresse du facturant
	protected String codePostal;			// code postal du facturant
	protected String ville;					// ville du facturant
	protected String tel;					// téléphone du facturant
	protected String fax;					// fax du facturant
	protected String email;					// email du facturant
	protected String web;					// site web du facturant
	protected double capital;				// capital du facturant
	protected String typeSociete;			// type de société du facturant
	protected String tvaIntra;				// n° de TVA intra-communautaire du facturant
	protected String rcs;					// R.C.S du facturant
	protected String siren;					// SIREN du facturant
	protected String clientId;				// Id du client
	protected String raisonSocialeDest;		// raison sociale du destinataire
	protected String adresseDest;			// adresse du destinataire
	protected String compAdresseDest;		// complément d"adresse du destinataire
	protected String adresseDest3;			// adresse 3
	protected String codePostalDest;		// code postal du destinataire
	protected String villeDest;				// ville du destinataire
	protected String paysDest;				// pays de destination
	protected String denominationLiv;		// raison sociale du destinataire de la livraison
	protected String adresse1Liv;			// adresse appliquée pour la livraison
	protected String adresse2Liv;			// complément d'adresse pour la livraison
	protected String adresse3Liv;			// 3e ligne d'adresse pour la livraison
	protected String codePostalLiv;			// code postal appliqué pour la livraison
	protected String villeLiv;				// ville appliquée pour la livraison
	protected String paysLiv;				// pays appliqué pour la livraison
	protected String codePaysLiv;			// code pays utilisé pour la livraison
	protected String numTvaClient = "";		// N° TVA intracommunautaire du client
	protected String numeroProforma;			// numéro de la proforma
	protected String interlocuteur = "";	// interlocuteur
	protected String interlocuteurLiv = "";	// interlocuteur pour la livraison
	protected boolean zoneUE = false;		// boolean précisant si le destinataire est dans UE ou non
	protected String modeReglement;			// mode de reglement
	protected String comFin = "";			// commentaire de fin
	protected String mentions = "";			// mentions légales diverses
	protected String codeFournisseur;		// code fournisseur chez le client
	// Dates
	protected long dateProforma;				// date de la proforma
	protected long dateEcheance;			// date d'écheance
	// montants et taux pour la facture
	protected double tRemise = 0;			// taux de remise
	protected double tEscompte = 0;			// taux d'escompte
	protected double mRemise = 0;			// montant remise
	protected double mEscompte = 0;			// montant escompte
	protected double acompte = 0;			// montant acompte
	protected double fraisPort = 0;			// montant frais de port
	protected double montantBase = 0;		// montant de base
	protected double totalBase = 0;			// total base
	protected double totalTVA = 0;			// total TVA
	protected double montantTTC = 0;		// montant toutes taxes comprises
	protected double netAPayer = 0;			// montant net à payer
	protected double tauxTvaPort = 0;		// taux de TVA du port
	protected double ecoTaxe = 0;			// total de l'éco-taxe
	protected boolean editionTTC = false;	// edition de la facture en TTC

	protected boolean rist = false;		  		// boolean precisant si une ristourne est appliquee dans la facture
	protected boolean coul = false;				// boolean precisant si une couleur est appliquee dans la facture
	protected boolean tail = false;				// boolean precisant si une taille est appliquee dans la facture
	protected boolean unite = false;			// boolean precisant si une unité est appliquée dans la facture
	protected boolean nbPieces = false;			// boolean precisant si un nbre de pieces est appliqué dans la facture
	protected boolean numLot = false;			// boolean precisant si un num lot est appliqué dans la facture
	protected boolean datePeremption = false;	// boolean precisant si une date péremtion est appliquée dans la facture
	protected boolean logoAdr;					// précise si le logo doit remplacer l'adresse
	protected String urlLogo = "";				// précise l'url du chemin du logo associé au dossier
	protected String urlApercu = "";			// précise l'url du chemin de l'aperçu
	protected String regimeTVA = "G";			// régime de TVA du client
	protected boolean exonerationTVA = false;	// précise s'il y a exonération de TVA
	protected int nbex;							// nbre d'exemplaires à éditer
	protected boolean imprimerAdrLiv;			// précise si l'adresse de la livraison s'affiche ou non sur le bon de livraison
	private int comWebId;						// numéro de l'id de la commande web

	protected ArrayList<VentilTVA> vtvas = new ArrayList<VentilTVA>(2);	// contient la ventilation de la TVA (Taux / Base)
	private Arrondi r = new Arrondi(2);

	public DataProforma (Session session, String proforma_Id) throws Exception {
		Connection con = session.getConnection(null);
		try{
			Statement stt = con.createStatement();

			String dossierId = session.getCookie().get("Dossier_Id");
			String base = StringUtils.identifiantSql(session.getCookie().get("BaseDossier"));

			urlLogo = session.getAppConfiguration().get("lordaria.absdir")+"/logos/"+ dossierId +".jpg";

			dfs2.setDecimalSeparator('.');
			numFormatQte.setDecimalFormatSymbols(dfs2);

			// Infos facturant
			String reqFacturante = "select Ville_RCS, Num_TVA_Intra, Type_Societe, Montant_Capital, Num_SIRET, Raison_Sociale, Adresse, Comp_Adresse, Code_Postal, Ville, Telephone, Fax, Email, Site_Web";
			reqFacturante = reqFacturante + " from DOSSIER where Dossier_Id=?";
			PreparedStatement psFacturante = con.prepareStatement(reqFacturante);
			psFacturante.setString(1, dossierId);
			ResultSet rset = psFacturante.executeQuery();

			rset.next();
			this.raisonSociale = rset.getString("Raison_Sociale");
			this.adresse = rset.getString("Adresse");
			this.compAdresse = rset.getString("Comp_Adresse");
			this.codePostal = rset.getString("Code_Postal");
			this.ville = rset.getString("Ville");
			this.tel = rset.getString("Telephone");
			this.fax = rset.getString("Fax");
			this.email = rset.getString("Email");
			this.web = rset.getString("Site_Web");
			this.siren = formatSiren(rset.getString("Num_SIRET"));
			this.typeSociete = rset.getString("Type_Societe");
			this.capital = rset.getDouble("Montant_Capital");
			this.tvaIntra = rset.getString("Num_TVA_Intra");
			this.rcs = rset.getString("Ville_RCS");
			rset.close();
			psFacturante.close();

			// Infos facture proforma
			String reqProforma = "select pr.*, c1.Civ_Courte as Civ_Courte_Fact, c2.Civ_Courte as Civ_Courte_Liv, p1.Nom_FR, p2.Nom_FR as Pays_Liv, p2.Zone_UE from "+ base +".PROFORMA pr, CIVILITE c1, CIVILITE c2, PAYS p1, PAYS p2";
			reqProforma = reqProforma + " where c1.Civ_Id=pr.Civ_Inter and c2.Civ_Id=pr.Civ_Inter_Liv and pr.Code_Pays=p1.Code_Pays and pr.Code_Pays_Liv=p2.Code_Pays and pr.Proforma_Id=?";
			PreparedStatement psProforma = con.prepareStatement(reqProforma);
			psProforma.setString(1, proforma_Id);
			rset = psProforma.executeQuery();

			// récupération des infos
			rset.next();
			this.numeroProforma = rset.getString("Num_Entier");
			this.dateProforma = rset.getLong("Date_Proforma");
			this.tEscompte = rset.getDouble("Escompte");
			this.acompte = rset.getDouble("Acompte");
			this.tRemise = rset.getDouble("Remise");
			this.fraisPort = rset.getDouble("Frais_Port");
			this.dateEcheance = rset.getLong("Echeance");
			// infos du client
			this.raisonSocialeDest  = rset.getString("Raison_Sociale");
			this.adresseDest = rset.getString("Adresse");
			this.compAdresseDest = rset.getString("Comp_Adresse");
			this.adresseDest3 = rset.getString("Adresse_3");
			this.codePostalDest = rset.getString("Code_Postal");
			this.villeDest = rset.getString("Ville");
			this.paysDest = rset.getString("Nom_FR");
			// infos de la livraison
			this.denominationLiv = rset.getString("Denomination_Liv");
			this.adresse1Liv = rset.getString("Adresse_1_Liv");
			this.adresse2Liv = rset.getString("Adresse_2_Liv");
			this.adresse3Liv = rset.getString("Adresse_3_Liv");
			this.codePostalLiv = rset.getString("Code_Postal_Liv");
			this.villeLiv = rset.getString("Ville_Liv");
			this.paysLiv = rset.getString("Pays_Liv");
			this.codePaysLiv = rset.getString("Code_Pays_Liv");
			
			this.zoneUE = rset.getInt("Zone_UE") == 1;
			this.clientId = rset.getString("Client_Id");
			this.comWebId = rset.getInt("Com_Web_Id");
			this.editionTTC = rset.getInt("Edition_TTC") == 1;
			this.numTvaClient = rset.getString("Num_TVA_Intra");
			this.modeReglement = rset.getString("Mode_Reg");
			this.tauxTvaPort = rset.getDouble("Taux_TVA_Port");
			this.ecoTaxe = rset.getDouble("Eco_Taxe");
			this.regimeTVA = rset.getString("Regime_TVA");

			if(rset.getString("Nom_Inter").equals(""))
				this.interlocuteur = "";
			else
				this.interlocuteur = rset.getString("Civ_Courte_Fact") +" "+ rset.getString("Nom_Inter").toUpperCase() +" "+ rset.getString("Prenom_Inter");
			if(rset.getString("Nom_Inter_Liv").equals(""))
				this.interlocuteurLiv = "";
			else
				this.interlocuteurLiv = rset.getString("Civ_Courte_Liv") +" "+ rset.getString("Nom_Inter_Liv").toUpperCase() +" "+ rset.getString("Prenom_Inter_Liv");

			if(rset.getString("Commentaires").length() > 0)
				this.comFin = StringUtils.removeHtmlTags("\n"+ rset.getString("Commentaires"));
			this.mentions = StringUtils.removeHtmlTags("\n\n"+ rset.getString("Mentions"));

			rset.close();
			psProforma.close();

			// ajout des informations de fin qui s'affichent sur la facture
			exonerationTVA = regimeTVA.equals("E") || (regimeTVA.equals("G") && !zoneUE);	// insertion de la mention Exonération TVA si nécessaire

			String reqCom = "select Com_Fact, Logo_Adr, Imprimer_Adr_Liv from PARAM_DOSSIER where Dossier_Id=?";
			PreparedStatement psCom = con.prepareStatement(reqCom);
			psCom.setString(1, dossierId);
			rset = psCom.executeQuery();

			rset.next();
			this.logoAdr = rset.getInt("Logo_Adr") == 1;

			if(rset.getString("Com_Fact").length() > 0)
				this.comFin += "\n\n"+ rset.getString("Com_Fact");
			
			this.imprimerAdrLiv = rset.getInt("Imprimer_Adr_Liv") == 1 || (!codePaysLiv.equals("FR"));
			rset.close();
			psCom.close();

			// boucle pour avoir la ventilation des TVA
			String reqVTvas = "select a.Taux_TVA, sum(a.Prix * a.Quantite * (1-a.Ristourne/100)) as Base_Montant from "+base+".ARTICLE_PROFORMA a, "+base+".TAUX_TVA t";
			reqVTvas += " where Proforma_Id=?";
			reqVTvas += " and a.Code_TVA=t.Code_TVA group by a.Taux_TVA order by a.Taux_TVA";	// création de la requete d'extraction des taux et montant TVA
			PreparedStatement psVTvas = con.prepareStatement(reqVTvas);
			psVTvas.setString(1, proforma_Id);
			rset = psVTvas.executeQuery();	// récupération des taux et montant de TVA

			while (rset.next()) {										// Boucle sur les taux de TVA pour l'ajout des TVA dans le vecteur pour l'affichage sur le document
				double tauxTva = rset.getDouble("Taux_TVA");
				if (editionTTC){
					double montantTVA = rset.getDouble("Base_Montant") * (1 - (tRemise / 100)) * (tauxTva / 100) / (tauxTva / 100 + 1);
					this.totalTVA += montantTVA;
					// Ajout dans le vecteur de l'objet VentilTVA
					this.vtvas.add(new VentilTVA(rset.getDouble("Base_Montant") * (1 - (tRemise / 100)) - montantTVA, tauxTva));
				}
				else{
					// Ajout dans le vecteur de l'objet VentilTVA
					this.vtvas.add(new VentilTVA(rset.getDouble("Base_Montant") * (1 - (tRemise / 100)), tauxTva));
					this.totalTVA += (tauxTva / 100) * rset.getDouble("Base_Montant") * (1 - (tRemise / 100));
				}
			}
			rset.close();
			psVTvas.close();

			// Boucle pour ajouter la TVA NPR
			String reqTvaNpr = "select t.Taux_NPR, sum(a.Prix * a.Quantite * (1-a.Ristourne/100)) as Base_Montant from "+ base +".ARTICLE_PROFORMA a, "+ base +".TAUX_TVA t where Proforma_Id=? and t.Code_TVA=a.Code_TVA and t.Taux_NPR>0 group by t.Code_TVA order by t.Taux_NPR";
			PreparedStatement psTvaNpr = con.prepareStatement(reqTvaNpr);
			psTvaNpr.setString(1, proforma_Id);
			rset = psTvaNpr.executeQuery();

			while (rset.next()) {
				VentilTVA vtva = new VentilTVA(rset.getDouble("Base_Montant") * (1 - (tRemise / 100)), rset.getDouble("Taux_NPR"));
				vtva.setNPR(true);
				this.vtvas.add(vtva);
			}
			rset.close();
			psTvaNpr.close();

			if(this.clientId.equals("")){
				this.comFin += "\n\n";
				this.nbex = 1;
				this.codeFournisseur = "";
			}
			else{
			// récupération du nombre d'exemplaires à imprimer pour ce client
				String reqEx = "select Nb_Ex, Com_Fact, Code_Fournisseur, Num_TVA_Intra from "+ base +".FICHE_CLIENT where Client_Id=?";
				PreparedStatement psEx = con.prepareStatement(reqEx);
				psEx.setString(1, this.clientId);
				rset = psEx.executeQuery();
				if(rset.next()){
					if(rset.getString("Com_Fact").length() > 0)
						this.comFin += "\n\n"+ rset.getString("Com_Fact");
					this.nbex = rset.getInt("Nb_Ex") + 1;
					this.codeFournisseur = rset.getString("Code_Fournisseur");
				}
				else{
					this.comFin += "\n\n";
					this.nbex = 1;
					this.codeFournisseur = "";
				}
				rset.close();
				psEx.close();
			}

			String reqArticles = "select * from "+ base +".ARTICLE_PROFORMA where Proforma_Id=?";
			PreparedStatement psArticles = con.prepareStatement(reqArticles);
			psArticles.setString(1, proforma_Id);
			rset = psArticles.executeQuery();

			// préparation de la recherche d'infos pour les articles spéciaux :
			String reqInfosSup = "select Couleur, Taille, Descrip_1, Descrip_2, Imp_Nom_Facture, Imp_Desc1_Facture, Imp_Desc2_Facture from "+ base +".FICHE_ARTICLE where Article_Id=?";
			PreparedStatement psInfosSup = con.prepareStatement(reqInfosSup);

			// Requête préparée pour la recherche des données de la nomenclature
			String reqNomenclature = "select n.ArticleComp_Id, n.Quantite, f.Designation from "+ base +".FICHE_ARTICLE f,"+ base +".COMPOSANT_ARTICLE n where f.Article_Id=n.ArticleComp_Id and n.Article_Id=?";
			PreparedStatement psNomenclature = con.prepareStatement(reqNomenclature);

			// Récupération de la liste des articles de la proforma
			while (rset.next()) {
				// ajout du commentaire avant s'il existe
				String commentaireAvant = rset.getString("Commentaire_Avant");
				if(commentaireAvant.length() > 0){
					String[] tabCom = commentaireAvant.split("\n");
					
					for (int i = 0; i < tabCom.length; i++) {
						LigneFacture la = new LigneFacture();
						la.setType('C');
						la.setDesignation(tabCom[i]);
						la.setSousTotal(montantBase);
						lignes.add(la);
					}
				}

				LigneFacture lf = new LigneFacture(); // création d'une nouvelle instance de la classe LigneFacture
				// remplissage des valeurs de l'article
				String libelle = rset.getString("Libelle");
				if(libelle.length() > 0)
					libelle = "\n"+ libelle;
				lf.setReference(rset.getString("Reference"));
				lf.setDesignation(rset.getString("Designation") + libelle);
				lf.setQuantite(rset.getDouble("Quantite"));
				lf.setPrixUnitaire(rset.getDouble("Prix"));
				lf.setRistourne(rset.getDouble("Ristourne"));
				lf.setUnite(rset.getString("Unite"));
				lf.setNumLot(rset.getString("Num_Lot"));
				lf.setNbPieces(rset.getInt("Nb_Pieces"));
				lf.setDatePeremption(rset.getLong("Date_Peremption"));
				lf.setType('A');

				// controle sur les entrées articles pour connaitre la nature des colonnes à afficher
				if(lf.ristourne != 0)
					this.rist = true;
				if(!lf.unite.equals("U"))
					this.unite = true;
				if(!lf.num_lot.equals(""))
					this.numLot = true;
				if(lf.nb_pieces != 0)
					this.nbPieces = true;
				if(lf.date_peremption != 0)
					this.datePeremption = true;

				lf.setMontant(lf.prixUnitaire * lf.quantite * (1 - (lf.ristourne / 100))); // calcul du montant de l'article
				
				this.montantBase += lf.montant; // cumul des articles pour création d'un sous total
				lf.setSousTotal(this.montantBase); // Incorpore le sous total à l'article pour l'affichage éventuel sur la facture

				lignes.add(lf); // Ajout de la ligne

				// ajout du commentaire après s'il existe
				String commentaireApres = rset.getString("Commentaire");
				if(commentaireApres.length() > 0){
					String[] tabCom = commentaireApres.split("\n");
					for (int i = 0; i < tabCom.length; i++) {
						LigneFacture lc = new LigneFacture();
						lc.setType('C');
						lc.setDesignation(tabCom[i]);
						lc.setSousTotal(montantBase);
						lignes.add(lc);
					}
				}

				// intégration des articles spéciaux
				if(rset.getString("Type_Ligne").equalsIgnoreCase("S")){
					psInfosSup.setString(1, lf.reference);
					ResultSet rsIS = psInfosSup.executeQuery();
					if(rsIS.next()){
						// détermination de la couleur et de la taille
						lf.setCouleur(rsIS.getString("Couleur"));
						lf.setTaille(rsIS.getString("Taille"));
						if(rsIS.getString("Couleur").length() > 0)
							this.coul = true;
						if(rsIS.getString("Taille").length() > 0)
							this.tail = true;

						// Ajout des commentaires sur le corps de la facture
						if(rsIS.getInt("Imp_Desc1_Facture") == 1)
							lf.setDetail_1(StringUtils.removeHtmlTags(rsIS.getString("Descrip_1")));
						if(rsIS.getInt("Imp_Desc2_Facture") == 1)
							lf.setDetail_2(StringUtils.removeHtmlTags(rsIS.getString("Descrip_2")));

						// remplissage des articles de la nomenclature si existante
						if(rsIS.getInt("Imp_Nom_Facture") == 1){
							psNomenclature.setString(1, lf.reference);
							ResultSet rsN = psNomenclature.executeQuery();
							while(rsN.next()){
								LigneFacture ln = new LigneFacture(); // création d'une nouvelle instance de la classe LigneFacture
								ln.setReference(rsN.getString("ArticleComp_Id"));
								ln.setDesignation(rsN.getString("Designation"));
								ln.setQuantite(rsN.getDouble("Quantite"));
								ln.setType('N');
								ln.setSousTotal(montantBase); // Incorpore le sous total à l'article pour l'affichage éventuel sur la facture

								lignes.add(ln); // Ajout de la ligne
							}
							rsN.close();
						}
					}
					rsIS.close();
				}
			}
			// Remise uniforme sur la facture
			this.mRemise = this.montantBase * (this.tRemise / 100); // récupération du montant de la remise
			this.totalBase = this.montantBase + this.fraisPort - this.mRemise; // total de base avant escompte
			
			if (editionTTC)
				this.totalTVA += fraisPort * (tauxTvaPort / 100) / (tauxTvaPort / 100 + 1);
			else
				this.totalTVA += fraisPort * tauxTvaPort / 100;
			VentilTVA.ajouterPort(this.vtvas, editionTTC ? fraisPort / (1 + tauxTvaPort / 100) : fraisPort, tauxTvaPort);
			
			this.montantTTC = editionTTC ? this.totalBase : this.totalBase + this.totalTVA;
			this.mEscompte = r.round(montantTTC * tEscompte / 100);
			this.netAPayer = this.montantTTC - this.mEscompte - this.acompte; // total net à payer

			rset.close();
			psArticles.close();
			psInfosSup.close();
			psNomenclature.close();
			stt.close();

		}
		catch (Exception e){
			e.printStackTrace();
			throw e;
		}
		finally{
			session.closeConnection(con, null);
		}
	}

	public double calcSousTotal(int derniereLigne){
		if(derniereLigne < 0)
			return 0;
		else
			return lignes.get(derniereLigne).sousTotal;
	}

	public int getNbLignes(){
		return lignes.size();
	}

	public int getNbEx(){
		return this.nbex;
	}

	public String formatSiren(String siret){
		if(siret.length() >= 9)
			return siret.substring(0, 3) + " " + siret.substring(3, 6) + " " + siret.substring(6, 9);
		else
			return siret;
	}

}
