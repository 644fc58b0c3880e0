/*
 * Builds the line data for an intra-EU exchange declaration (introductions from supplier receipts,
 * or expeditions from delivery notes and direct invoices) for one dossier and one invoice-date
 * period. The constructor does all the work in a single transaction: it derives the department
 * from the dossier's postal code, and on a first run stamps every qualifying document with the
 * current time in Date_DEB. It then reads the dossier's declaration parameters and turns the
 * stamped documents into LigneExportIdep objects, one per invoice and NC8 code. A reissue skips
 * the stamping and rereads the documents stamped with the earlier run's time.
 */
package org.lordaria.facturation.actions.idep;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.DateTime;

//Classe contenant les données de l'IDEP
public class DataExportIdep
{
  // Liste des lignes de l'IDEP
  protected ArrayList<LigneExportIdep> lignes=new ArrayList<LigneExportIdep>(10);
  // Niveau d'obligation
  protected int niveauObligation=0;
  // Déclaration introduction/expedition
  protected boolean declarationIntro=false;
  // Déclaration simplifiée ?
  protected boolean declarationSimplifiee=false;
  // Département de rattachement
  protected int departement=0;
  // Code régime
  protected int codeRegime=0;
  // Code transaction A
  protected int codeTransactionA=0;
  // Code transaction B
  protected int codeTransactionB=0;
  // Conditions de livraisons
  protected String conditionsLiv="";
  // Situation du lieu
  protected int situationLieu=1;
  // Code du moyen de transport
  protected int codeTransport=0;

 /*****************************************************************************************
  * Constructeur de la classe.
  *
  * @param sessionEas     Session
  * @param debutPeriode   Date de début de la période
  * @param finPeriode     Date de fin de la période
  * @param dateReedition  0 si normal, ou date de dérnier lancement si réédition
  * @param typeExport     Défini si l'export concerne<br>
  *                       des introductions ("I") ou<br>
  *                       des expéditions (Autres valeurs)<br>
  *******************************************************************************************
 */
 public DataExportIdep(Session sessionEas,long debutPeriode,long finPeriode,long dateReedition,String typeExport) throws Exception
 {
   // On any exception the stack trace is printed, the stamps set by this run are rolled back and
   // the exception goes to the caller.
   Connection con=sessionEas.getConnection(null);
   // Everything from here to the commit runs on one connection, so the stamps and the reads share
   // one transaction.
   try
   {
     // Autocommit is switched off so that the Date_DEB stamps become visible only when the commit
     // runs, and are undone by the rollback if reading the lines fails.
     con.setAutoCommit(false);
     Statement stt=con.createStatement();
     // The database name from the cookie is quoted before it is concatenated into each query,
     // while the dossier id is always passed as a bound parameter.
     String base=identifiantSql(sessionEas.getCookie().get("BaseDossier"));
     String dossier_id=sessionEas.getCookie().get("Dossier_Id");
     // Initialisation selon le type de déclaration
     declarationIntro=typeExport.equals("I");
     // The place situation is 1 for introductions and 2 for any other type code.
     situationLieu=declarationIntro?1:2;
     // Déterminer le département de rattachement
     String req="select Code_Postal from DOSSIER where Dossier_Id=?";
     // If the dossier has no row, departement stays 0; a postal code whose first two characters
     // are not digits makes parseInt throw, and the whole run is rolled back. For example, "75008"
     // gives 75.
     PreparedStatement psDossier=con.prepareStatement(req);
     psDossier.setString(1,dossier_id);
     ResultSet rset=psDossier.executeQuery();
     if (rset.next())
       departement=Integer.parseInt(rset.getString("Code_Postal").substring(0,2));
     rset.close();
     psDossier.close();
     // Lancer l'extraction des factures
     boolean reedition=(dateReedition!=0);
     // A single timestamp is taken once and used both by the three stamping updates and by the
     // Date_DEB filter of the reading query, so the rows just stamped are exactly the rows read
     // back.
     long dateCourante=new DateTime().getTimeInMillis();
     // Stamping happens only on a first run; on a reissue the documents already carry the earlier
     // date in Date_DEB.
     if (!reedition)
     {
       if (declarationIntro)
       {
         // Introductions take validated receipts not yet declared (Date_DEB=0), with invoiced
         // lines, from non-FR EU countries, whose supplier invoice is numbered and dated in the
         // period. Value example: Prix 100, Ristourne 10, Quantite 2, Remise 5 gives
         // 100*0.9*2=180, then 180*0.95=171.
         req="select br.BR_Id as Doc_Id, 'BR' as Type_Doc, (sum(ac.Prix*(1-ac.Ristourne/100)*abr.Quantite) * (1-c.Remise/100)) as Valeur";
         req+=" from PAYS p, "+base+".BON_RECEPTION br, "+base+".ARTICLE_BON_RECEPTION abr, ";
         req+=base+".FACTURE_FOURNISSEUR ff, "+base+".ARTICLE_FACTURE_FOURNISSEUR aff, ";
         req+=base+".COMMANDE c, "+base+".ARTICLE_COMMANDE ac";
         req+=" where br.Date_DEB=0 and abr.BR_Id=br.BR_Id and abr.Facture=1 and br.Etat='V'";
         req+=" and abr.Ref_Ligne=aff.Ref_Ligne and aff.Facture_Id=ff.Facture_Id ";
         req+=" and abr.Ref_Ligne=ac.Ligne_Id and ac.Commande_Id=c.Commande_Id";
         req+=" and c.Code_Pays<>'FR' and c.Code_Pays=p.Code_Pays and p.Zone_UE=1";
         req+=" and ff.Numero>0 and ff.Date_Facture>="+debutPeriode+" and ff.Date_Facture<="+finPeriode;
         // Documents whose value rounds to zero (for example 0.4) are neither stamped nor
         // declared.
         req+=" group by br.BR_Id having round(Valeur)>0";
       }
       else // export
       {
         // Expeditions union three sources: delivery notes of client orders, direct invoices and
         // delivery notes of web orders. A price is made net of tax only when Edition_TTC is set,
         // for example Prix 120 at Taux_TVA 20 gives 120/1.2=100. A document qualifies when the
         // customer is liable for VAT or the country's taxation option has Taxe_Arrivee set.
         req="select bl.Bon_Id as Doc_Id, 'BL' as Type_Doc, (sum(if(cc.Edition_TTC=0,ac.Prix,ac.Prix/(1+ac.Taux_TVA/100))*(1-ac.Ristourne/100)*abl.Quantite) * (1-cc.Remise/100)) as Valeur";
         req+=" from PAYS p, "+base+".BON_LIVRAISON bl, "+base+".ARTICLE_BON_LIVRAISON abl, ";
         req+=base+".COM_CLIENT cc, "+base+".ARTICLE_COM_CLIENT ac,";
         req+=base+".FACTURE fact, "+base+".OPTION_TAXATION tx";
         req+=" where bl.Date_DEB=0 and abl.Bon_Id=bl.Bon_Id and abl.Ref_Ligne=ac.Ligne_Id";
         req+=" and ac.Com_Id=cc.Com_Id and bl.Facture_Id=fact.Facture_Id";
         req+=" and bl.Facture_Id<>0 and bl.Etat='V' and (cc.Assujetti_TVA=1 or tx.Taxe_Arrivee=1)";
         req+=" and bl.Code_Pays_Liv<>'FR' and bl.Code_Pays_Liv=p.Code_Pays and p.Zone_UE=1 and p.Code_Pays=tx.Code_Pays";
         req+=" and fact.Numero>0 and fact.Date_Facture>="+debutPeriode+" and fact.Date_Facture<="+finPeriode;
         req+=" group by bl.Bon_Id having round(Valeur)>0";
         req+=" union";
         req+=" select fact.Facture_Id as Doc_Id, 'FACT' as Type_Doc, (sum(if(fact.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100))*(1-af.Ristourne/100)*af.Quantite) * (1-fact.Remise/100)) as Valeur";
         req+=" from PAYS p, "+base+".FACTURE fact, "+base+".ARTICLE_FACTURE af, "+base+".OPTION_TAXATION tx";
         req+=" where fact.Date_DEB=0 and af.Facture_Id=fact.Facture_Id and fact.Numero>0 and fact.Directe=1 and (fact.Assujetti_TVA=1 or tx.Taxe_Arrivee=1)";
         req+=" and fact.Code_Pays_Liv<>'FR' and fact.Code_Pays_Liv=p.Code_Pays and p.Zone_UE=1 and p.Code_Pays=tx.Code_Pays";
         req+=" and fact.Date_Facture>="+debutPeriode+" and fact.Date_Facture<="+finPeriode;
         req+=" group by fact.Facture_Id having round(Valeur)>0";
         req+=" union";
         req+=" select bl.Bon_Id as Doc_Id, 'BL' as Type_Doc, (sum(if(cw.Edition_TTC=0,ac.Prix,ac.Prix/(1+ac.Taux_TVA/100))*(1-ac.Ristourne/100)*abl.Quantite) * (1-cw.Remise/100)) as Valeur";
         req+=" from PAYS p, "+base+".BON_LIVRAISON bl, "+base+".ARTICLE_BON_LIVRAISON abl, ";
         req+=base+".COMMANDE_WEB cw, "+base+".ARTICLE_COMMANDE_WEB ac, ";
         req+=base+".FACTURE fact, "+base+".OPTION_TAXATION tx";
         req+=" where bl.Date_DEB=0 and abl.Bon_Id=bl.Bon_Id and abl.Ref_Ligne_Web=ac.Detail_Id";
         req+=" and ac.Com_Web_Id=cw.Com_Web_Id and bl.Facture_Id=fact.Facture_Id and bl.Facture_Id<>0";
         req+=" and bl.Etat='V' and (cw.Assujetti_TVA=1 or tx.Taxe_Arrivee=1)";
         req+=" and bl.Code_Pays_Liv<>'FR' and bl.Code_Pays_Liv=p.Code_Pays and p.Zone_UE=1 and p.Code_Pays=tx.Code_Pays";
         req+=" and fact.Numero>0 and fact.Date_Facture>="+debutPeriode+" and fact.Date_Facture<="+finPeriode;
         req+=" group by bl.Bon_Id having round(Valeur)>0";
       }
       // Requête marquage des BR retenus pour DEB
       String reqMajTagBR="update "+base+".BON_RECEPTION set Date_DEB="+dateCourante+" where BR_Id=?";
       // Requête marquage des BL retenus pour DEB
       String reqMajTagBL="update "+base+".BON_LIVRAISON set Date_DEB="+dateCourante+" where Bon_Id=?";
       // Requête marquage des FACTURES retenues pour DEB
       String reqMajTagFact="update "+base+".FACTURE set Date_DEB="+dateCourante+" where Facture_Id=?";
       // Préparer la requête de marquage des BR
       PreparedStatement psTagBR=con.prepareStatement(reqMajTagBR);
       // Préparer la requête de marquage des BL
       PreparedStatement psTagBL=con.prepareStatement(reqMajTagBL);
       // Préparer la requête de marquage des FACTURES
       PreparedStatement psTagFact=con.prepareStatement(reqMajTagFact);
       // Marquer les documents retenus
       rset=stt.executeQuery(req);
       // Each selected document is stamped through the prepared update for its type. Only the BR,
       // BL and FACT type codes are produced by the queries above, so no other branch is needed.
       while (rset.next())
       {
         if (rset.getString("Type_Doc").equals("BR"))
         {
           psTagBR.setInt(1,rset.getInt("Doc_Id"));
           psTagBR.executeUpdate();
         }
         else if (rset.getString("Type_Doc").equals("BL"))
         {
           psTagBL.setInt(1,rset.getInt("Doc_Id"));
           psTagBL.executeUpdate();
         }
         else if (rset.getString("Type_Doc").equals("FACT"))
         {
           psTagFact.setInt(1,rset.getInt("Doc_Id"));
           psTagFact.executeUpdate();
         }
       }
       rset.close();
       psTagBR.close();
       psTagBL.close();
       psTagFact.close();
     }
     // Requête de lecture des paramètres DEB
     String reqParam="";
     // Both parameter queries alias their columns to the same names, so one reading loop serves
     // introductions and expeditions.
     if (declarationIntro)
     {
       reqParam="select Niveau_Obligation_Intro as Niveau_Obligation, Code_Regime_Intro as Code_Regime, Nature_Transaction_Intro as Nature_Transaction, Conditions_Liv_Intro as Conditions_Liv, Mode_Transport_Intro as Mode_Transport";
       reqParam+=" from PARAM_DOSSIER where Dossier_Id=?";
       // The introduction lines are grouped per supplier invoice and NC8 code. Article sheets are
       // joined only for lines of type 'S', and a missing weight sums to 0.
       req="select (sum(ac.Prix*(1-ac.Ristourne/100)*abr.Quantite) * (1-c.Remise/100)) as Valeur,";
       req+=" coalesce(sum(fa.Poids_Net*abr.Quantite),0) as Masse_Nette, coalesce(fa.Mesure_Poids,'K') as Mesure_Poids,";
       req+=" coalesce(fa.Code_NC8,'') as Code_NC8, if(n.Libelle is null,'',n.Libelle) as Libelle_Produit, c.Code_Pays,";
       req+=" ff.Num_Entier as Ref_Facture";
       req+=" from PAYS p, "+base+".BON_RECEPTION br, "+base+".ARTICLE_BON_RECEPTION abr, ";
       req+=base+".FACTURE_FOURNISSEUR ff, "+base+".ARTICLE_FACTURE_FOURNISSEUR aff, ";
       req+=base+".COMMANDE c, "+base+".ARTICLE_COMMANDE ac";
       req+=" left join "+base+".FICHE_ARTICLE fa on fa.Article_Id=ac.Reference and ac.Type_Ligne='S'";
       req+=" left join NOMENCLATURE_NC8 n on n.Code_NC8=fa.Code_NC8";
       // The Date_DEB filter uses the earlier run's date on a reissue, otherwise the stamp just
       // written.
       req+=" where br.Date_DEB="+(reedition?dateReedition:dateCourante);
       req+=" and abr.Ref_Ligne=aff.Ref_Ligne and aff.Facture_Id=ff.Facture_Id";
       req+=" and abr.BR_Id=br.BR_Id and abr.Ref_Ligne=ac.Ligne_Id";
       req+=" and ac.Commande_Id=c.Commande_Id and abr.Facture=1";
       req+=" and c.Code_Pays=p.Code_Pays";
       req+=" group by ff.Facture_Id, Code_NC8 having round(Valeur)>0";
     }
     else // export
     {
       reqParam="select Niveau_Obligation_Expe as Niveau_Obligation, Code_Regime_Expe as Code_Regime, Nature_Transaction_Expe as Nature_Transaction, Conditions_Liv_Expe as Conditions_Liv, Mode_Transport_Expe as Mode_Transport";
       reqParam+=" from PARAM_DOSSIER where Dossier_Id=?";
       // The outer select wraps the three-way union so that the NC8 label is joined once and the
       // lines come out ordered by invoice reference. Unlike introductions, a missing net weight
       // counts as 1 per unit here.
       req="select Valeur, coalesce(Masse_Nette,0) as Masse_Nette, coalesce(Mesure_Poids,'K') as Mesure_Poids,";
       req+=" Com.Code_NC8, coalesce(n.Libelle,'') as Libelle_Produit, Num_TVA_Intra, Code_Pays_Liv as Code_Pays,";
       req+=" Num_Entier as Ref_Facture from";
       req+=" (select (sum(if(cc.Edition_TTC=0,ac.Prix,ac.Prix/(1+ac.Taux_TVA/100))*(1-ac.Ristourne/100)*abl.Quantite) * (1-cc.Remise/100)) as Valeur,";
       req+=" sum(coalesce(fa.Poids_Net,1)*abl.Quantite) as Masse_Nette, fa.Mesure_Poids, coalesce(fa.Code_NC8,'') as Code_NC8, cc.Num_TVA_Intra,";
       req+=" bl.Code_Pays_Liv, fact.Num_Entier";
       req+=" from PAYS p, "+base+".BON_LIVRAISON bl, "+base+".ARTICLE_BON_LIVRAISON abl, ";
       req+=base+".FACTURE fact, ";
       req+=base+".COM_CLIENT cc, "+base+".ARTICLE_COM_CLIENT ac";
       req+=" left join "+base+".FICHE_ARTICLE fa on fa.Article_Id=ac.Reference and ac.Type_Ligne='S'";
       req+=" where bl.Date_DEB="+(reedition?dateReedition:dateCourante);
       req+=" and abl.Bon_Id=bl.Bon_Id and abl.Ref_Ligne=ac.Ligne_Id and ac.Com_Id=cc.Com_Id";
       req+=" and bl.Facture_Id=fact.Facture_Id and bl.Code_Pays_Liv=p.Code_Pays";
       req+=" group by fact.Facture_Id, Code_NC8 having round(Valeur)>0";
       req+=" union";
       req+=" select (sum(if(fact.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100))*(1-af.Ristourne/100)*af.Quantite) * (1-fact.Remise/100)) as Valeur,";
       req+=" sum(coalesce(fa.Poids_Net,1)*af.Quantite) as Masse_Nette, fa.Mesure_Poids, coalesce(fa.Code_NC8,'') as Code_NC8, fact.Num_TVA_Intra,";
       req+=" fact.Code_Pays_Liv, fact.Num_Entier";
       req+=" from PAYS p, "+base+".FACTURE fact, "+base+".ARTICLE_FACTURE af";
       req+=" left join "+base+".FICHE_ARTICLE fa on fa.Article_Id=af.Reference and af.Type_Ligne='S'";
       req+=" where fact.Date_DEB="+(reedition?dateReedition:dateCourante);
       req+=" and af.Facture_Id=fact.Facture_Id";
       req+=" and fact.Code_Pays_Liv=p.Code_Pays";
       req+=" group by fact.Facture_Id, Code_NC8 having round(Valeur)>0";
       req+=" union";
       req+=" select (sum(if(cw.Edition_TTC=0,ac.Prix,ac.Prix/(1+ac.Taux_TVA/100))*(1-ac.Ristourne/100)*abl.Quantite) * (1-cw.Remise/100)) as Valeur,";
       req+=" sum(coalesce(fa.Poids_Net,1)*abl.Quantite) as Masse_Nette, fa.Mesure_Poids, coalesce(fa.Code_NC8,'') as Code_NC8, cw.Num_TVA_Intra,";
       req+=" bl.Code_Pays_Liv, fact.Num_Entier";
       req+=" from PAYS p, "+base+".BON_LIVRAISON bl, "+base+".ARTICLE_BON_LIVRAISON abl, ";
       req+=base+".FACTURE fact, "+base+".COMMANDE_WEB cw, "+base+".ARTICLE_COMMANDE_WEB ac";
       req+=" left join "+base+".FICHE_ARTICLE fa on fa.Article_Id=ac.Article_Id and ac.Type_Ligne='S'";
       req+=" where bl.Date_DEB="+(reedition?dateReedition:dateCourante);
       req+=" and abl.Bon_Id=bl.Bon_Id and abl.Ref_Ligne_Web=ac.Detail_Id and ac.Com_Web_Id=cw.Com_Web_Id";
       req+=" and bl.Facture_Id=fact.Facture_Id and bl.Code_Pays_Liv=p.Code_Pays";
       req+=" group by fact.Facture_Id, Code_NC8 having round(Valeur)>0) as Com";
       req+=" left join NOMENCLATURE_NC8 n on n.Code_NC8=Com.Code_NC8 order by Ref_Facture";
     }
     // Lire les paramètres DEB du dossier
     PreparedStatement psParam=con.prepareStatement(reqParam);
     psParam.setString(1,dossier_id);
     rset=psParam.executeQuery();
     // If the dossier has no parameter row, the field defaults declared above are kept.
     if (rset.next())
     {
       niveauObligation=rset.getInt("Niveau_Obligation");
       // A declaration is treated as simplified when the obligation level is above 2.
       declarationSimplifiee=(niveauObligation>2);
       codeRegime=rset.getInt("Code_Regime");
       String natureTransaction=rset.getString("Nature_Transaction");
       // The two-character nature of transaction is split into two digits, for example "11" gives
       // A=1 and B=1. A shorter or non-numeric value throws and rolls back the run.
       codeTransactionA=Integer.parseInt(natureTransaction.substring(0,1));
       codeTransactionB=Integer.parseInt(natureTransaction.substring(1,2));
       conditionsLiv=rset.getString("Conditions_Liv");
       codeTransport=rset.getInt("Mode_Transport");
     }
     rset.close();
     psParam.close();
     // Lire les lignes de la déclaration
     rset=stt.executeQuery(req);
     // Each result row becomes one line. Valeur fills the flow value, the statistical value and
     // both currency values, and the currency is always EUR.
     while (rset.next())
     {
       LigneExportIdep lei=new LigneExportIdep();
       // Pays de destination/provenance
       lei.setProvenanceDestination(rset.getString("Code_Pays"));
       // Valeur du flux
       lei.setValeur(rset.getDouble("Valeur"));
       // Code produit
       lei.setReferenceProduit(rset.getString("Code_NC8"));
       lei.setCodeNGP9("");
       // Libellé du produit
       lei.setLibelleProduit(rset.getString("Libelle_Produit"));
       // Weights are brought to the K unit: 2500 G becomes 2.5, and 3 T becomes 3000; any other
       // unit is left as read.
       double poids=rset.getDouble("Masse_Nette");
       String uniteMesure=rset.getString("Mesure_Poids");
       if (uniteMesure.equals("G"))
         poids/=1000;
       else if (uniteMesure.equals("T"))
         poids*=1000;
       // Poids net ou quantité
       lei.setMasseNette(poids);
       // Valeur statistique
       lei.setValeurStatistique(rset.getDouble("Valeur"));
       // Unités supplémentaires
       lei.setUnitesSupplementaires(0);
       // Pays d'origine
       lei.setPaysOrigine(rset.getString("Code_Pays"));
       // Numéro de TVA du partenaire commercial
       lei.setNumTVAPartenaire(declarationIntro?"":rset.getString("Num_TVA_Intra"));
       // Référence de la facture
       lei.setRefFacture(rset.getString("Ref_Facture"));
       // Code de la devise de facturation
       lei.setCodeDevise("EUR");
       // Valeur du flux (devise)
       lei.setValeurDevise(rset.getDouble("Valeur"));
       // Valeur statistique (devise)
       lei.setValeurStatDevise(rset.getDouble("Valeur"));
       // Rajouter la ligne à la liste des lignes
       lignes.add(lei);
     }
     // Fermer la requête
     rset.close();
     stt.close();
     // The commit makes the stamps permanent only after every line has been read. An exception
     // before it reaches the catch, which rolls them back.
     con.commit();
   }
   catch (Exception e) {e.printStackTrace(); con.rollback(); throw e;}
   finally {con.setAutoCommit(true); sessionEas.closeConnection(con,null);}
 }
 /*****************************************************************************************
  * Délimiter un nom de base de données pour son emploi dans une requête.
  *
  * @param nom Nom de la base
  * @return Nom délimité
  *****************************************************************************************
 */
 private static String identifiantSql(String nom)
 {
   // A null name is returned as null and is not quoted.
   if (nom==null)
     return null;
   // Each backtick is doubled and the whole name is wrapped in backticks, so ab`c becomes `ab``c`.
   return "`"+nom.replace("`","``")+"`";
 }
 /*****************************************************************************************
  * Donner le nombre de lignes
  *
  * @return Nombre de lignes de l'IDEP.
  *****************************************************************************************
 */
 public int getNbLignes()
 {
   // This is zero when no document met the criteria or when every value rounded to zero.
   return lignes.size();
 }
}
