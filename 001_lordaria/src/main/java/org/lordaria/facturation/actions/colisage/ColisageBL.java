package org.lordaria.facturation.actions.colisage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.StringUtils;

/**
 * Action permettant le colisage automatique d'un bon de livraison
 * 1) Récupère la liste des articles et prend un par un en compte ceux de type "S"
 * 2) Récupère le colisage pour chaque article
 * 3) Calcule les colis à supprimer/rajouter et les quantités éventuellement à modifier
 * 
 */
public class ColisageBL extends Action
{
    //requetes preparees
    private PreparedStatement psNewColis;
    private PreparedStatement psNewContenu;
    private PreparedStatement psSupColis;
    private PreparedStatement psSupContenu;
    private PreparedStatement psMajQteCont;
    private PreparedStatement psMajPoidsColis;
    private PreparedStatement psExContenu;
    private PreparedStatement psCalcPoidsColis;
    
    public boolean serverSide()
    {
        return true;
    }

    /**
     * Brings the parcels of delivery note Bon_Id in line with its line quantities. Lines of type
     * "S" whose article has a positive Colisage get contents added or removed until the packed sum
     * equals Quantite. Afterwards, contents whose line has left ARTICLE_BON_LIVRAISON are deleted.
     * SQL errors propagate; otherwise it returns true.
     */
    public boolean service(Session s,ServletRequest r,Object info) throws Exception
    {
        Connection con=s.getConnection(null);
        try
        {
        String base=StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
        String bonId=r.getParameter("Bon_Id");
        
        //Recupere la liste des articles
        String reqArticlesBL="select ab.Ref_Ligne, ab.Quantite, ac.Type_Ligne, ac.Reference"
                +" from "+base+".ARTICLE_BON_LIVRAISON ab, "+base+".ARTICLE_COM_CLIENT ac"
                +" where Bon_Id=? and ab.Ref_Ligne=ac.Ligne_Id";

        //recupere le colisage
        String reqColisage="select Colisage, Poids_Brut from "+base+".FICHE_ARTICLE where Article_Id=?";
        
        //creation d'un nouveau colis
        String reqNewColis="insert into "+base+".COLIS (Bon_Id, Ident_Suivi, Poids) values (?,'',?)";
                
        //ajout d'un contenu
        String reqNewContenu="insert into "+base+".CONTENU_COLIS (Colis_Id, Ref_Ligne, Quantite, Poids)"
                +" values (?,?,?,?)";
        
        //calcul quantite affectée à une ligne de bon de livraison
        String reqQteLigne="select sum(Quantite) as QteLigne from "+base+".CONTENU_COLIS where Ref_Ligne=?";
        
        //recherche des contenus pour lesquels le nombre d'articles est inferieur au colisage
        String reqContInfColisage="select Colis_Id, Ref_Ligne, Quantite from "+base+".CONTENU_COLIS" +
                " where Ref_Ligne=? and Quantite<?";
        
        //recherche de tous les contenus pour un Ref_Ligne (Ordonnes par quantité)
        String reqContenuLigne="select Colis_Id, Quantite from "+base+".CONTENU_COLIS"
                +" where Ref_Ligne=? order by Quantite";
        
        //mise a jour d'un contenu
        String reqMajQteCont="update "+base+".CONTENU_COLIS set Quantite=? where Colis_Id=? and Ref_Ligne=?";
        
        //mise a jour d'un colis
        String reqMajPoidsColis="update "+base+".COLIS set Poids=? where Colis_Id=?";
        
        //suppression d'un colis
        String reqSupColis="delete from "+base+".COLIS where Colis_Id=?";
        
        //suppression d'un contenuColis
        String reqSupContenu="delete from "+base+".CONTENU_COLIS where Colis_Id=? and Ref_Ligne=?";
        
        //existence de contenu dans un colis
        String reqExContenu="select Colis_Id from "+base+".CONTENU_COLIS where Colis_Id=?";
        
        //calcul du poids total d'un colis
        String reqCalcPoidsColis="select sum(Quantite*Poids) as Poids_Colis from "+base+".CONTENU_COLIS"
                +" where Colis_Id=?";
        
        //recherche de références dans CONTENU_COLIS qui n'existent plus dans ARTICLE_BON_LIVRAISON
        String reqRefSupBL="select cc.Colis_Id, cc.Ref_Ligne"
                +" from "+base+".CONTENU_COLIS cc left join "+base+".ARTICLE_BON_LIVRAISON ab"
                +" on cc.Ref_Ligne=ab.Ref_Ligne"
                +" where ab.Ref_Ligne is null";
        
        //on prepare toutes les requetes a executer
        PreparedStatement psColisage=con.prepareStatement(reqColisage);
        // Generated keys are requested so that nouveauColis can return the new Colis_Id.
        psNewColis=con.prepareStatement(reqNewColis,PreparedStatement.RETURN_GENERATED_KEYS);
        //le bon de livraison est le meme pour tous les nouveaux colis
        psNewColis.setString(1, bonId);
        psNewContenu=con.prepareStatement(reqNewContenu);
        psSupColis=con.prepareStatement(reqSupColis);
        psSupContenu=con.prepareStatement(reqSupContenu);
        PreparedStatement psQteLigne=con.prepareStatement(reqQteLigne);
        PreparedStatement psContInfColisage=con.prepareStatement(reqContInfColisage);
        PreparedStatement psContenuLigne=con.prepareStatement(reqContenuLigne);
        psMajQteCont=con.prepareStatement(reqMajQteCont);
        psMajPoidsColis=con.prepareStatement(reqMajPoidsColis);
        psExContenu=con.prepareStatement(reqExContenu);
        psCalcPoidsColis=con.prepareStatement(reqCalcPoidsColis);
        
        //liste des articles en ligne du bon de livraison
        PreparedStatement sttArticlesBL=con.prepareStatement(reqArticlesBL);
        sttArticlesBL.setString(1, bonId);
        ResultSet rsAB=sttArticlesBL.executeQuery();
        while(rsAB.next())
        {
            String typeLigne=rsAB.getString("Type_Ligne");
            int refLigne=rsAB.getInt("Ref_Ligne");
            double qteLigne=rsAB.getDouble("Quantite");
            String reference=rsAB.getString("Reference");
            
            //prise en compte des lignes de type "S"
            if(typeLigne.equalsIgnoreCase("S"))
            {
                //recuperation du colisage
                psColisage.setString(1, reference);
                ResultSet rsCol=psColisage.executeQuery();
                // Only the first FICHE_ARTICLE row for the reference is read. A SQL NULL Colisage
                // or Poids_Brut reads as 0, so a NULL colisage skips the line like a zero one.
                rsCol.next();
                double colisage=rsCol.getDouble("Colisage");
                double poids=rsCol.getDouble("Poids_Brut");
                rsCol.close();
                
                //colisage different de 0. Si colisage = 0 aucun traitement n'est a faire.
                if(colisage>0)
                {
                    //recherche de la quantité deja affectee a une ligne d'un bon de livraison
                    psQteLigne.setInt(1,refLigne);
                    ResultSet rsQL=psQteLigne.executeQuery();
                    // sum() gives NULL for a line with no content yet; getDouble turns it into 0,
                    // so such a line is packed from scratch.
                    rsQL.next();
                    double qteLigneColisee=rsQL.getDouble("QteLigne");
                    rsQL.close();
                    
                    //si rajout de quantité
                    if(qteLigne>qteLigneColisee)
                    {
                        // Full parcels are created first, then partial contents are topped up,
                        // then any remainder goes into one new parcel. With a line of 25, 3
                        // already packed and a colisage of 10: 22 to add, two full parcels of 10,
                        // then the existing content of 3 becomes 5.
                        double qteARajouter=qteLigne-qteLigneColisee;
                        //creation de nouveaux colis si necessaire
                        while(qteARajouter>=colisage)
                        {
                            qteARajouter-=colisage;
                            //creation nouveau colis
                            int colisId=nouveauColis(colisage*poids);
                            //creation nouveau contenu
                            nouveauContenu(colisId, refLigne, colisage, poids);
                        }
                        //modification d'un contenu existant si necessaire
                        psContInfColisage.setInt(1, refLigne);
                        // Only contents below the colisage are returned, so the full parcels just
                        // created are never picked again.
                        psContInfColisage.setDouble(2, colisage);
                        ResultSet rsCIC=psContInfColisage.executeQuery();
                        // Each partial content adds its own quantity to the pool and is refilled
                        // up to the colisage; the excess moves on. A remainder of 8 with a content
                        // of 7 gives 15: the content becomes 10 and 5 is left. Remainders under
                        // 0.01 count as nothing left, here and for the final parcel.
                        while(qteARajouter>=0.01 && rsCIC.next())
                        {
                            qteARajouter+=rsCIC.getDouble("Quantite");
                            int colisId=rsCIC.getInt("Colis_Id");
                            double qteColis;
                            if(qteARajouter>=colisage)
                                qteColis=colisage;
                            else
                                qteColis=qteARajouter;
                            qteARajouter-=qteColis;
                            majQteContenu(qteColis, colisId, refLigne);
                        }//while(qteARajouter>=0.01 && rsCIC.next())
                        rsCIC.close();
                        //si il reste une petite quantité a rajouter
                        if(qteARajouter>=0.01)
                        {
                            //creation nouveau colis
                            int colisId=nouveauColis(qteARajouter*poids);
                            //creation nouveau contenu
                            nouveauContenu(colisId, refLigne, qteARajouter, poids);
                            qteARajouter=0;
                        }
                    }
                    //si retrait de quantité
                    else if(qteLigne<qteLigneColisee)
                    {
                        // Contents are taken in ascending quantity, so the smallest are deleted
                        // first and emptied parcels disappear. With contents 3, 10, 10 and 8 to
                        // remove: the 3 is deleted, then one 10 becomes 5.
                        double qteARetirer=qteLigneColisee-qteLigne;
                        psContenuLigne.setInt(1, refLigne);
                        ResultSet rsCL=psContenuLigne.executeQuery();
                        while(qteARetirer>=0.01 && rsCL.next())
                        {
                            int colisId=rsCL.getInt("Colis_Id");
                            double qteCont=rsCL.getDouble("Quantite");
                            if(qteCont<=qteARetirer)
                            {
                                //suppression du contenu si besoin
                                supContenu(colisId, refLigne);
                                qteARetirer-=qteCont;
                            }
                            //sinon modification de la quantite
                            else
                            {
                                // Only the last content reached is reduced; the remainder becomes
                                // 0, which ends the loop.
                                majQteContenu(qteCont-qteARetirer, colisId, refLigne);
                                qteARetirer=0;
                            }
                        }//while(qteARetirer>=0.01 && rsCL.next())
                        rsCL.close();
                    }
                }
            }
        }
        rsAB.close();
        sttArticlesBL.close();
        
        //on supprime toutes les reference de CONTENU_COLIS qui n'existe plus dans ARTICLE_BON_LIVRAISON
        Statement sttRefSupBL=con.createStatement();
        // This query is not restricted to Bon_Id: every content in the base whose Ref_Ligne no
        // longer exists in ARTICLE_BON_LIVRAISON is deleted, and its parcel too if that empties
        // it.
        ResultSet rsRFB=sttRefSupBL.executeQuery(reqRefSupBL);
        while(rsRFB.next())
            supContenu(rsRFB.getInt("Colis_Id"), rsRFB.getInt("Ref_Ligne"));
        rsRFB.close();
        sttRefSupBL.close();
        }
        finally
        {
            s.closeConnection(con, null);
        }
        
        return true;
    }//public boolean service(Session s,ServletRequest r,Object info)
    
    /**
     * Création d'un nouveau colis
     * @param double poidsColis
     * @return colis_id
     */
    private int nouveauColis(double poidsColis) throws SQLException
    {
        // Column 1 already holds Bon_Id from service; only the weight changes per parcel.
        psNewColis.setDouble(2, poidsColis);
        psNewColis.executeUpdate();
        ResultSet rsId=psNewColis.getGeneratedKeys();
        // The single generated key is the new Colis_Id, which the contents created next refer to.
        rsId.next();
        return rsId.getInt(1);
    }
    
    /**
     * Création d'un nouveau contenu_colis
     * @param int colisId
     * @param int refLigne
     * @param double quantite
     * @param double poids poids d'un article
     */
    private void nouveauContenu(int colisId, int refLigne, double quantite, double poids) throws SQLException
    {
        psNewContenu.setInt(1, colisId);
        psNewContenu.setInt(2, refLigne);
        psNewContenu.setDouble(3, quantite);
        psNewContenu.setDouble(4, poids);
        psNewContenu.executeUpdate();
    }

    /**
     * Suppression d'un contenu de colis
     * @param int colisId
     * @param int refLigne
     */
    private void supContenu(int colisId, int refLigne) throws SQLException
    {
        // A parcel left without contents is deleted, so no empty COLIS row remains for it.
        psSupContenu.setInt(1, colisId);
        psSupContenu.setInt(2, refLigne);
        psSupContenu.executeUpdate();
        
        //suppression du colis si vide
        if(!existeContenu(colisId))
            supColis(colisId);
    }
    
    /**
     * Retourne vrai si il existe un contenu dans un colis
     * @param int colisId
     * @return boolean
     */
    private boolean existeContenu(int colisId) throws SQLException
    {
        psExContenu.setInt(1, colisId);
        ResultSet rsEC=psExContenu.executeQuery();
        return rsEC.next();
    }
    
    /**
     * Suppression d'un colis
     * @param int colisId
     */
    private void supColis(int colisId) throws SQLException
    {
        psSupColis.setInt(1, colisId);
        psSupColis.executeUpdate();
    }

    /**
     * Mise à jour d'un contenu de colis
     * @param double qte
     * @param int colisId
     * @param refLigne
     */
    private void majQteContenu(double qte, int colisId, int refLigne) throws SQLException
    {
        psMajQteCont.setDouble(1, qte);
        psMajQteCont.setInt(2, colisId);
        psMajQteCont.setInt(3, refLigne);
        psMajQteCont.executeUpdate();
        
        //calcule du poids du colis
        psCalcPoidsColis.setInt(1, colisId);
        // The parcel weight is recomputed after the quantity change as the sum of each content's
        // quantity times its unit Poids, replacing the value set at creation.
        ResultSet rsPC=psCalcPoidsColis.executeQuery();
        rsPC.next();
        double poidsColis=rsPC.getDouble("Poids_Colis");
        rsPC.close();
        
        //mise a jour du poids du colis
        psMajPoidsColis.setDouble(1, poidsColis);
        psMajPoidsColis.setInt(2, colisId);
        psMajPoidsColis.executeUpdate();
    }
}
