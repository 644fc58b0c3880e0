/*
 * Builds the printable data of one credit note (avoir) in its constructor, using a connection
 * taken from the session. It reads, in order, the issuing company from DOSSIER, the credit note
 * header joined with civilities and countries, the dossier print settings, an optional address
 * override per billing country, the VAT breakdown, the client print settings, and then the article
 * lines. It ends by deriving the totals. Each LigneAvoir stores the running montantBase as its
 * subtotal, and calcSousTotal reads that value back by index. The connection is returned in
 * finally, and the renderer then reads the filled fields.
 */
package org.lordaria.facturation.actions.documents.modeles;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.Arrondi;
import org.lordaria.util.tools.StringUtils;

/*
 * Cette classe se charge de récupérer les données dans la table AVOIR et fera ensuite office de structure de données.
 */
public class DataAvoir {
	/**
	 * The quantity format allows up to two decimals, and the constructor sets its decimal
	 * separator to '.' through dfs2.
	 */
	private DecimalFormatSymbols dfs2 = new DecimalFormatSymbols();
	private DecimalFormat numFormatQte=new DecimalFormat("0.##");
	/**
	 * Holds article ('A'), comment ('C') and component ('N') lines in print order, and each line's
	 * sousTotal is montantBase right after it was added.
	 */
	protected ArrayList<LigneAvoir> lignes = new ArrayList<LigneAvoir>(10);
	protected String raisonSociale;
	protected String adresse;
	protected String compAdresse;
	protected String adresse3;
	protected String codePostal;
	protected String ville;
	protected String tel;
	protected String fax;
	protected String email;
	protected String web;
	protected double capital;
	protected String typeSociete;
	protected String tvaIntra;
	protected String rcs;
	protected String siren;
	protected String clientId;
	protected String raisonSocialeDest;
	protected String adresseDest;
	protected String compAdresseDest;
	protected String adresseDest3;
	protected String codePostalDest;
	protected String villeDest;
	protected String paysDest;
	/**
	 * The billing country code, used only as the key of the PARAM_PAYS_WEB lookup.
	 */
	private String codePays;
	protected String denominationLiv;
	protected String adresse1Liv;
	protected String adresse2Liv;
	protected String adresse3Liv;
	protected String codePostalLiv;
	protected String villeLiv;
	protected String paysLiv;
	protected String codePaysLiv;
	protected String numTvaClient="";
	protected String numeroAvoir;
	protected String interlocuteur="";
	protected String interlocuteurLiv="";
	/**
	 * Taken from the delivery country (p2), not the billing country, and used by exonerationTVA.
	 */
	protected boolean zoneUE=false;
	protected String comFin="";
	protected String mentions="";
	protected String codeFournisseur;
	protected String urlLogo="";
	protected String urlApercu="";
	protected long dateAvoir;
	/**
	 * tRemise and tEscompte are percentages read from AVOIR, while mRemise and mEscompte are the
	 * amounts derived from them at the end of the constructor.
	 */
	protected double tRemise=0;
	protected double tEscompte=0;
	protected double mRemise=0;
	protected double mEscompte=0;
	protected double fraisPort=0;
	protected double montantBase=0;
	protected double totalBase=0;
	protected double totalTVA=0;
	protected double montantTTC=0;
	protected double netAPayer=0;
	protected double tauxTvaPort=0;
	/**
	 * Each indicative amount is the matching main amount multiplied by tauxInd, so all of them
	 * stay 0 when Taux_Indicatif is 0.
	 */
	protected double montantBaseInd;
	protected double mRemiseInd;
	protected double fraisPortInd=0;
	protected double totalBaseInd=0;
	protected double totalTVAInd=0;
	protected double montantTTCInd=0;
	protected double netAPayerInd=0;
	protected double mEscompteInd=0;
	protected double acompteInd=0;
	protected double tauxInd=0;
	protected boolean logoAdr;
	/**
	 * sansarticles is set only when a shipping-only line is created.
	 */
	protected boolean sansarticles=false;
	/**
	 * These column flags start false and become true as soon as one line carries a colour, size,
	 * non-"U" unit, piece count, lot, expiry date or ristourne.
	 */
	protected boolean coul=false;
	protected boolean tail=false;
	protected boolean unite=false;
	protected boolean nbPieces=false;
	protected boolean numLot=false;
	protected boolean datePeremption=false;
	protected boolean editionTTC=false;
	protected boolean rist=false;
	protected boolean assujetti;
	protected boolean TVALiv;
	protected String typePays;
	protected boolean imprimerAdrLiv;
	protected int nbex;
	protected boolean apercu;
	protected String regimeTVA="G";
	protected boolean exonerationTVA=false;
	/**
	 * Rate rows come first, in ascending rate order from SQL, then NPR rows, and the shipping base
	 * is handed to VentilTVA.ajouterPort last.
	 */
	protected ArrayList<VentilTVA> vtvas = new ArrayList<VentilTVA>(2);
	/**
	 * In the shown code this is used only to round the escompte amount.
	 */
	private Arrondi arrondi = new Arrondi(2);

	/**
	 * Passes apercu false and dt 0, so the date comes from the stored Date_Avoir.
	 */
	public DataAvoir(Session session,String idAvoir) throws Exception {
		this(session,idAvoir,false,0l);
	}
	
	/**
	 * When apercu is true, dt replaces the stored date. Any exception is printed and rethrown, and
	 * the connection is returned in every case.
	 */
	public DataAvoir(Session session,String idAvoir,boolean apercu,long dt) throws Exception {
		Connection con=session.getConnection(null);
		try {
			String idDossier=session.getCookie().get("Dossier_Id");
			// Tables prefixed with bdd belong to the dossier's own database, while DOSSIER,
			// CIVILITE, PAYS and PARAM_DOSSIER are read without a prefix.
			String bdd=nomBase(con, session.getCookie().get("BaseDossier"));
			
			this.urlLogo=session.getAppConfiguration().get("lordaria.absdir")+"/logos/"+idDossier+".jpg";
			this.urlApercu=session.getAppConfiguration().get("lordaria.absdir")+"/images/apercu.jpg";
			
			this.apercu=apercu;
			dfs2.setDecimalSeparator('.');
			numFormatQte.setDecimalFormatSymbols(dfs2);
			
			String reqFacturante="select Ville_RCS, Num_TVA_Intra, Type_Societe, Montant_Capital, Num_SIRET,"+
			" Raison_Sociale, Adresse, Comp_Adresse, Code_Postal, Ville, Telephone, Fax, Email, Site_Web"+
			" from DOSSIER where Dossier_Id=?";
			PreparedStatement psFacturante=con.prepareStatement(reqFacturante);
			psFacturante.setString(1, idDossier);
			ResultSet rset=psFacturante.executeQuery();
			// The dossier row must exist, because the getters below need a current row.
			rset.next();
			this.raisonSociale=rset.getString("Raison_Sociale");
			this.adresse=rset.getString("Adresse");
			this.compAdresse=rset.getString("Comp_Adresse");
			// DOSSIER has no third address line, so it starts empty and only the site override can
			// fill it.
			this.adresse3="";
			this.codePostal=rset.getString("Code_Postal");
			this.ville=rset.getString("Ville");
			this.tel=rset.getString("Telephone");
			this.fax=rset.getString("Fax");
			this.email=rset.getString("Email");
			this.web=rset.getString("Site_Web");
			this.siren=formatSiren(rset.getString("Num_SIRET"));
			this.typeSociete=rset.getString("Type_Societe");
			this.capital=rset.getDouble("Montant_Capital");
			this.tvaIntra=rset.getString("Num_TVA_Intra");
			this.rcs=rset.getString("Ville_RCS");
			rset.close();
			psFacturante.close();
		
			// c1 and p1 belong to the billing side and c2 and p2 to the delivery side, and as
			// inner joins a credit note whose civility or country codes match nothing yields no
			// row.
			String reqAvoir="select a.*, c1.Civ_Courte as Civ_Courte_Fact, c2.Civ_Courte as Civ_Courte_Liv, p1.Nom_FR as Pays, p2.Nom_FR as Pays_Liv, p2.Zone_UE,"+
			" p2.Type_Pays from "+bdd+".AVOIR a, CIVILITE c1, CIVILITE c2, PAYS p1, PAYS p2";
			reqAvoir+=" where c1.Civ_Id=a.Civ_Inter and c2.Civ_Id=a.Civ_Inter_Liv and a.Code_Pays=p1.Code_Pays and a.Code_Pays_Liv=p2.Code_Pays and a.Avoir_Id=?";
			PreparedStatement psAvoir=con.prepareStatement(reqAvoir);
			psAvoir.setString(1, idAvoir);
			rset=psAvoir.executeQuery();
			rset.next();
			this.numeroAvoir=rset.getString("Num_Entier");
			this.dateAvoir=(this.apercu?dt:rset.getLong("Date_Avoir"));
			this.tEscompte=rset.getDouble("Escompte");
			this.tRemise=rset.getDouble("Remise");
			this.fraisPort=rset.getDouble("Frais_Port");
			this.tauxTvaPort=rset.getDouble("Taux_TVA_Port");
			this.raisonSocialeDest=rset.getString("Raison_Sociale");
			this.adresseDest=rset.getString("Adresse_Fact");
			this.compAdresseDest=rset.getString("Comp_Adresse_Fact");
			this.adresseDest3=rset.getString("Adresse_3_Fact");
			this.codePostalDest=rset.getString("CP_Fact");
			this.villeDest=rset.getString("Ville_Fact");
			this.paysDest=rset.getString("Pays");
			this.codePays=rset.getString("Code_Pays");
			this.denominationLiv=rset.getString("Denomination_Liv");
			this.adresse1Liv=rset.getString("Adresse_1_Liv");
			this.adresse2Liv=rset.getString("Adresse_2_Liv");
			this.adresse3Liv=rset.getString("Adresse_3_Liv");
			this.codePostalLiv=rset.getString("Code_Postal_Liv");
			this.villeLiv=rset.getString("Ville_Liv");
			this.paysLiv=rset.getString("Pays_Liv");
			this.codePaysLiv=rset.getString("Code_Pays_Liv");
			this.clientId=rset.getString("Client_Id");
			this.numTvaClient=rset.getString("Num_TVA_Intra");
			this.zoneUE=(rset.getInt("Zone_UE")==1?true:false);
			this.assujetti=(rset.getInt("Assujetti_TVA")==1?true:false);
			this.TVALiv=(rset.getInt("TVA_Liv")==1?true:false);
			this.typePays=rset.getString("Type_Pays");
			this.editionTTC=(rset.getInt("Edition_TTC")==1?true:false);
			this.regimeTVA=rset.getString("Regime_TVA");
			this.tauxInd=rset.getDouble("Taux_Indicatif");
			
			// The contact is built as short civility, upper-cased last name, then first name, and
			// an empty last name leaves it empty.
			if(rset.getString("Nom_Inter").equals("")) interlocuteur="";
			else interlocuteur=rset.getString("Civ_Courte_Fact")+" "+rset.getString("Nom_Inter").toUpperCase()+" "+rset.getString("Prenom_Inter");
			
			if(rset.getString("Nom_Inter_Liv").equals("")) interlocuteurLiv="";
			else interlocuteurLiv=rset.getString("Civ_Courte_Liv")+" "+rset.getString("Nom_Inter_Liv").toUpperCase()+" "+rset.getString("Prenom_Inter_Liv");
			
			// comFin is built up in three parts: first this credit note comment (only when Imp_Com
			// is 1), then the dossier Com_Fact, then the client file Com_Fact, each part preceded
			// by newlines.
			if(rset.getInt("Imp_Com")==1&&rset.getString("Commentaires").length()>0) {
				this.comFin="\n"+rset.getString("Commentaires");
			}
			this.mentions="\n\n"+rset.getString("Mentions");
			rset.close();
			psAvoir.close();
			
			// Exempt when the regime is "E", or when it is "G" and the delivery country is outside
			// the EU zone, and false for any other regime.
			this.exonerationTVA=regimeTVA.equals("E")||(regimeTVA.equals("G")&&!zoneUE);
			
			String reqCom="select Com_Fact, Logo_Adr, Imprimer_Adr_Liv from PARAM_DOSSIER where Dossier_Id=?";
			PreparedStatement psCom=con.prepareStatement(reqCom);
			psCom.setString(1, idDossier);
			rset=psCom.executeQuery();
			rset.next();
			this.logoAdr=(rset.getInt("Logo_Adr")==1?true:false);
			if(rset.getString("Com_Fact").length()>0) this.comFin+="\n\n"+rset.getString("Com_Fact");
			// The delivery address prints when the dossier asks for it, or whenever the delivery
			// country code is not "FR".
			this.imprimerAdrLiv=((rset.getInt("Imprimer_Adr_Liv")==1)||(!this.codePaysLiv.equals("FR")));
			rset.close();
			psCom.close();
			
			// Keyed on the billing country, and only the first row is read. When a row exists it
			// replaces the issuer name, address, phone, fax and email, while web site and legal
			// identifiers keep their DOSSIER values.
			String reqParamPaysWeb="select * from "+bdd+".SITE s,"+bdd+".PARAM_PAYS_WEB ppw where ppw.Site_Id=s.Site_Id and ppw.Code_Pays=?";
			PreparedStatement psParamPaysWeb=con.prepareStatement(reqParamPaysWeb);
			psParamPaysWeb.setString(1, this.codePays);
			rset=psParamPaysWeb.executeQuery();
			if(rset.next()) {
				this.raisonSociale=rset.getString("Denomination");
				this.adresse=rset.getString("Adresse_1");
				this.compAdresse=rset.getString("Adresse_2");
				this.adresse3=rset.getString("Adresse_3");
				this.codePostal=rset.getString("Code_Postal");
				this.ville=rset.getString("Ville");
				this.tel=rset.getString("Tel");
				this.fax=rset.getString("Fax");
				this.email=rset.getString("Email");
			}
			rset.close();
			psParamPaysWeb.close();
			
			// Each rate group sums price × quantity × (1 − ristourne/100), and the loop then
			// applies the global remise to that sum.
			String reqVTvas="select a.Taux_TVA,sum(a.Prix*a.Quantite*(1-a.Ristourne/100)) as Base_Montant from "+bdd+".ARTICLE_AVOIR a, "+bdd+".TAUX_TVA t where Avoir_Id=? and a.Code_TVA=t.Code_TVA group by a.Taux_TVA order by a.Taux_TVA";
			PreparedStatement psVTvas=con.prepareStatement(reqVTvas);
			psVTvas.setString(1, idAvoir);
			rset=psVTvas.executeQuery();
			while(rset.next()) {
				double taux=rset.getDouble("Taux_TVA");
				// With TTC prices the tax is taken out of the amount: grouped 120 at 20% with no
				// remise gives tva 120×0.2/1.2 = 20 and a base of 100.
				if(this.editionTTC) {
					double tva=rset.getDouble("Base_Montant")*(1-tRemise/100)*(taux/100)/(taux/100+1);
					this.totalTVA+=tva;
					this.vtvas.add(new VentilTVA(rset.getDouble("Base_Montant")*(1-tRemise/100)-tva,taux));
				}
				else {
					// With HT prices the tax is added on top: base 100 at 20% adds 20 to totalTVA.
					this.vtvas.add(new VentilTVA(rset.getDouble("Base_Montant")*(1-tRemise/100),taux));
					this.totalTVA+=(taux/100)*rset.getDouble("Base_Montant")*(1-tRemise/100);				
				}
			}
			rset.close();
			psVTvas.close();
			
			// NPR rows are grouped by VAT code and flagged with setNPR, and they add nothing to
			// totalTVA.
			String reqTvaNpr="select t.Taux_NPR,sum(a.Prix*a.Quantite*(1-a.Ristourne/100)) as Base_Montant from "+bdd+".ARTICLE_AVOIR a, "+bdd+".TAUX_TVA t "+
			"where Avoir_Id=? and t.Code_TVA=a.Code_TVA and t.Taux_NPR>0 group by t.Code_TVA order by t.Taux_NPR";
			PreparedStatement psTvaNpr=con.prepareStatement(reqTvaNpr);
			psTvaNpr.setString(1, idAvoir);
			rset=psTvaNpr.executeQuery();
			while(rset.next()) {
				VentilTVA vtva=new VentilTVA(rset.getDouble("Base_Montant")*(1-tRemise/100),rset.getDouble("Taux_NPR"));
				vtva.setNPR(true);
				this.vtvas.add(vtva);
			}
			rset.close();
			psTvaNpr.close();
			
			// With no client, a single copy is printed, there is no supplier code, and comFin
			// still gets its trailing blank lines.
			if(this.clientId.equals("")) {
				this.comFin+="\n\n";
				this.nbex=1;
				this.codeFournisseur="";
			}
			else {
				String reqEx="select Nb_Ex,Com_Fact,Code_Fournisseur from "+bdd+".FICHE_CLIENT where Client_Id=?";
				PreparedStatement psEx=con.prepareStatement(reqEx);
				psEx.setString(1, this.clientId);
				rset=psEx.executeQuery();
				if(rset.next()) {
					if(rset.getString("Com_Fact").length()>0) {
						this.comFin+="\n\n"+rset.getString("Com_Fact");
					}
					// Nb_Ex counts extra copies: a value of 2 prints 3.
					this.nbex=rset.getInt("Nb_Ex")+1;
					this.codeFournisseur=rset.getString("Code_Fournisseur");
				}
				else {
					this.comFin+="\n\n";
					this.nbex=1;
					this.codeFournisseur="";
				}
				rset.close();
				psEx.close();
			}
			
			String reqArticles="select * from "+bdd+".ARTICLE_AVOIR where Avoir_Id=?";
			PreparedStatement psArticles=con.prepareStatement(reqArticles);
			psArticles.setString(1, idAvoir);
			rset=psArticles.executeQuery();
			
			// Both statements are prepared once and re-executed for each article of type S in the
			// loop.
			String reqInfosSup="select Couleur, Taille, Descrip_1, Descrip_2, Imp_Nom_Facture, Imp_Desc1_Facture, Imp_Desc2_Facture from "+bdd+".FICHE_ARTICLE where Article_Id=?";
			PreparedStatement psInfosSup=con.prepareStatement(reqInfosSup);
			String reqNomenclature="select n.ArticleComp_Id, n.Quantite, f.Designation from "+bdd+".FICHE_ARTICLE f,"+bdd+".COMPOSANT_ARTICLE n where f.Article_Id=n.ArticleComp_Id and n.Article_Id=?";
			PreparedStatement psNomenclature=con.prepareStatement(reqNomenclature);
			
			while(rset.next()) {
				//si le champ AVANT est renseigné, on crée une ligne qui l'afffichera
				String commentaireAvant=rset.getString("Commentaire_Avant");
				// Each line of the "before" comment becomes its own 'C' line, whose subtotal
				// excludes the article that follows.
				if(commentaireAvant.length()>0) {
					String[] tabCom=commentaireAvant.split("\n");
					for(int i=0;i<tabCom.length;i++) {
						LigneAvoir la=new LigneAvoir();
						la.setType('C');
						la.setDesignation(tabCom[i]);
						la.setSousTotal(this.montantBase);
						this.lignes.add(la);
					}
				}
				
				LigneAvoir la=new LigneAvoir();
				String libelle=rset.getString("Libelle");
				// The libelle is printed on a new line under the designation.
				if(libelle.length()>0) libelle="\n"+libelle;
				la.setReference(rset.getString("Reference"));
				la.setDesignation(rset.getString("Designation")+libelle);
				la.setQuantite(rset.getDouble("Quantite"));
				la.setPrixUnitaire(rset.getDouble("Prix"));
				la.setRistourne(rset.getDouble("Ristourne"));
				la.setUnite(rset.getString("Unite"));
				la.setNumLot(rset.getString("Num_Lot"));
				la.setNbPieces(rset.getInt("Nb_Pieces"));
				la.setDatePeremption(rset.getLong("Date_Peremption"));
				la.setType('A');
				la.setPrixIndicatif(rset.getDouble("Prix")*this.tauxInd);
				if(la.ristourne!=0) this.rist=true;
				if(!la.unite.equals("U")) this.unite=true;
				if(!la.num_lot.equals("")) this.numLot=true;
				if(la.nb_pieces!=0) this.nbPieces=true;
				if(la.date_peremption!=0) this.datePeremption=true;
				// Example: prix 10, quantity 3, ristourne 10 gives 10×3×0.9 = 27.
				la.setMontant(la.prixUnitaire*la.quantite*(1-la.ristourne/100));
				this.montantBase+=la.montant;
				la.setSousTotal(this.montantBase);
				this.lignes.add(la);
				
				//si le champ "APRES" est renseigné, on plaque une seconde ligne commentaire
				String commentaireApres=rset.getString("Commentaire");
				if(commentaireApres.length()>0) {
					String[] tabCom=commentaireApres.split("\n");
					for(int i=0;i<tabCom.length;i++) {
						LigneAvoir lc=new LigneAvoir();
						lc.setType('C');
						lc.setDesignation(tabCom[i]);
						lc.setSousTotal(this.montantBase);
						this.lignes.add(lc);
					}
				}

				// Colour, size and descriptions are set on la after it was added to lignes, which
				// works because the list holds the same object. Component lines come after the
				// "after" comment lines.
				if(rset.getString("Type_Ligne").equalsIgnoreCase("S")) {
					psInfosSup.setString(1, la.reference);
					ResultSet rsIS=psInfosSup.executeQuery();
					if(rsIS.next()) {
						la.setCouleur(rsIS.getString("Couleur"));
						la.setTaille(rsIS.getString("Taille"));
						if(rsIS.getString("Couleur").length()>0) this.coul=true;
						if(rsIS.getString("Taille").length()>0) this.tail=true;
						// The descriptions are printed only when their Imp flag is 1, and HTML
						// tags are stripped first.
						if(rsIS.getInt("Imp_Desc1_Facture")==1) la.setDetail_1(StringUtils.removeHtmlTags(rsIS.getString("Descrip_1")));
						if(rsIS.getInt("Imp_Desc2_Facture")==1) la.setDetail_2(StringUtils.removeHtmlTags(rsIS.getString("Descrip_2")));
						// Component lines carry no amount and reuse the current montantBase as
						// their subtotal.
						if(rsIS.getInt("Imp_Nom_Facture")==1) {
							psNomenclature.setString(1, la.reference);
							ResultSet rsN=psNomenclature.executeQuery();
							while(rsN.next()) {
								LigneAvoir ln=new LigneAvoir();
								ln.setReference(rsN.getString("ArticleComp_Id"));
								ln.setDesignation(rsN.getString("Designation"));
								ln.setQuantite(rsN.getDouble("Quantite"));
								ln.setType('N');
								ln.setSousTotal(this.montantBase);
								this.lignes.add(ln);
							}
							rsN.close();
						}
					}
					rsIS.close();
				}
			}

			// Applies only when no line of any type exists. The shipping then becomes an article
			// line counted in montantBase, and sansarticles keeps it from being added twice.
			if(this.getNbLignes()==0&&this.fraisPort>0) {//avoir sans articles mais avec frais de port
				this.sansarticles=true;
				LigneAvoir lf=new LigneAvoir();
				lf.setReference("");
				lf.setDesignation("Frais De Livraison");
				lf.setQuantite(1);
				lf.setPrixUnitaire(this.fraisPort);
				lf.setRistourne(0);
				lf.setType('A');
				if(lf.ristourne!=0) this.rist=true;
				if(!lf.unite.equals("U")) this.unite=true;
				if(!lf.num_lot.equals("")) this.numLot=true;
				if(lf.nb_pieces!=0) this.nbPieces=true;
				if(lf.date_peremption!=0) this.datePeremption=true;
				lf.setMontant(lf.prixUnitaire*lf.quantite*(1-lf.ristourne/100));
				this.montantBase+=lf.montant;
				lf.setSousTotal(this.montantBase);
				this.lignes.add(lf);
			}
		
			double frais=this.fraisPort;
			// The global discount applies to montantBase only, not to shipping: base 200, remise
			// 10%, port 15 gives mRemise 20 and totalBase 195. When shipping is already an article
			// line it is already in montantBase, so it is not added again; its VAT still is.
			this.mRemise=this.montantBase*this.tRemise/100;
			this.totalBase=this.montantBase+(this.sansarticles?0:frais)-this.mRemise;
			// With TTC, frais 12 at 20% gives 12×0.2/1.2 = 2 of VAT; with HT, frais 10 at 20%
			// gives 2.
			if(this.editionTTC) this.totalTVA+=frais*(this.tauxTvaPort/100)/(this.tauxTvaPort/100+1);
			else this.totalTVA+=frais*this.tauxTvaPort/100;
			// The shipping base is always passed without tax: 12 TTC at 20% becomes 10.
			VentilTVA.ajouterPort(this.vtvas, (this.editionTTC?frais/(1+this.tauxTvaPort/100):frais), this.tauxTvaPort);
			// With TTC prices totalBase already includes the tax, so totalTVA is not added again.
			this.montantTTC=(this.editionTTC?this.totalBase:this.totalBase+this.totalTVA);
			
			// The escompte applies to the TTC amount: 240 at 2% gives 4.8, and netAPayer becomes
			// 235.2.
			this.mEscompte=arrondi.round(this.montantTTC*this.tEscompte/100);
			this.netAPayer=this.montantTTC-this.mEscompte;
			
			//montants indicatifs
			this.montantBaseInd=this.montantBase*this.tauxInd;
			this.mRemiseInd=this.mRemise*this.tauxInd;
			this.fraisPortInd=this.fraisPort*this.tauxInd;
			this.totalBaseInd=this.totalBase*this.tauxInd;
			this.totalTVAInd=this.totalTVA*this.tauxInd;
			this.montantTTCInd=this.montantTTC*this.tauxInd;
			this.netAPayerInd=this.netAPayer*this.tauxInd;
			this.mEscompteInd=this.mEscompte*this.tauxInd;
			
			rset.close();
			psArticles.close();
			psInfosSup.close();
			psNomenclature.close();
		}
		catch(Exception ex) {
			// Rethrown so the caller still gets the failure, and the finally block then returns
			// the connection.
			ex.printStackTrace();
			throw ex;
		}
		finally {
			session.closeConnection(con, null);
		}
	}
	
	/**
	 * Met le nom de la base entre les délimiteurs d'identifiant du SGBD
	 * @param con : connexion ouverte
	 * @param bdd : nom de la base
	 * @return nom délimité
	 */
	private static String nomBase(Connection con, String bdd) throws SQLException {
		// An empty or blank quote string means the database does not quote identifiers, so the
		// name is used as is.
		String q=con.getMetaData().getIdentifierQuoteString();
		if(q==null||q.trim().length()==0) return bdd;
		// Embedded quote characters are doubled: with a backquote, a`b becomes `a``b`.
		return q+bdd.replace(q, q+q)+q;
	}
	
	/**
	 * Retourne le sous-total calculé pour les 'n' premières lignes 
	 * @param derniereLigne : index de la dernière ligne
	 * @return sous-total en inclusif
	 */
	public double calcSousTotal(int derniereLigne) {
		// A negative index gives 0, and any other index returns the running total stored on that
		// line. An index at or beyond getNbLignes throws IndexOutOfBoundsException.
		if(derniereLigne<0) return 0;
		return this.lignes.get(derniereLigne).sousTotal;
	}
	
	/**
	 * Retourne le nombre de ligne d'articles de l'avoir (y comis lignes transport, nomenclatures et commentaires)
	 * @return nb lignes
	 */
	public int getNbLignes() {
		// Counts every line type, including comments and components, which is why the
		// shipping-only check only holds on a credit note with no lines at all.
		return this.lignes.size();
	}
	
	/**
	 * Retourne le nombre d'exemplaires à imprimer
	 * @return nombre
	 */
	public int getNbEx() {
		return this.nbex;
	}
	
	/**
	 * méthode permettant de mettre en forme le siren
	 * @param siret : Numéro SIRET de base
	 * @return siret au format : "XXX XXX XXX"
	 */
	public String formatSiren(String siret) {
		// Only the first nine characters are kept and grouped in threes, so "12345678900012"
		// becomes "123 456 789". A shorter value is returned unchanged.
		if(siret.length()>=9) return siret.substring(0, 3)+" "+siret.substring(3, 6)+" "+siret.substring(6, 9);
		return siret;
	}
}
