/*
 * Posts the entry that regularises a supplier due date. service reads one ECHEANCE_FOURNISSEUR row
 * by Echeance_Id. When its Regulariser amount is positive, the supplier account is debited and the
 * dossier's purchase regularisation account (Numero_Compte_Regul_AC) is credited by the same
 * amount. service loads the default supplier account and prepares the supplier-account,
 * regularisation and label statements as fields, which the helpers then execute. getbase picks the
 * accounting base whose fiscal period holds the entry date. A stable entry with a found base is
 * inserted without being printed, and any other entry is only printed.
 */
package org.lordaria.facturation.actions.transcompta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.compta.Ecriture;
import org.lordaria.compta.Operation;
import org.lordaria.util.tools.DateTime;
import org.lordaria.util.tools.StringUtils;

public class RegulariserEcheanceFournisseur extends Action
{
    /**
     * Session connection; all statements below are prepared on it, and it is closed at the end of
     * service.
     */
    private Connection con;
    private String base;
    /**
     * Base for the entry's period as found by getbase, or the empty string when no period matches.
     */
    private String baseCompta;
    private String dossierId;
    /**
     * Fallback from PARAM_DOSSIER.Numero_Compte_Fournisseurs, used for an empty supplier id or one
     * without a linked account.
     */
    private String compteFournisseursDivers;
    /**
     * Joins FICHE_FOURNISSEUR to COMPTE, so it only returns an account number that also exists in
     * COMPTE.
     */
    private PreparedStatement psCpteFournisseur;
    /**
     * Reads the purchase-side Numero_Compte_Regul_AC; the dossier id is bound once in service.
     */
    private PreparedStatement psCpteRegul;
    private PreparedStatement psIntCpte;
    private Statement stt;
    private Statement stt2;
    
    @Override
    public boolean serverSide()
    {
	return true;
    }

    @Override
    public boolean service(Session s, ServletRequest r, Object info) throws Exception
    {
        String codeJournal = r.getParameter("Code_Journal");
        String Echeance_Id = r.getParameter("Echeance_Id");
        
        this.dossierId = s.getCookie().get("Dossier_Id");
        this.base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
	this.con = s.getConnection(null);
	this.stt = con.createStatement();
	this.stt2 = con.createStatement();

       /* 
        * Récupérer les comptes par défaut setting
        */
	String reqComptesDefaut = "select Numero_Compte_Fournisseurs from PARAM_DOSSIER where Dossier_Id=?";
	PreparedStatement psComptesDefaut = this.con.prepareStatement(reqComptesDefaut);
	psComptesDefaut.setString(1, this.dossierId);
	ResultSet rset = psComptesDefaut.executeQuery();
	// The first row has to exist; its Numero_Compte_Fournisseurs becomes the supplier fallback
	// account.
	rset.next();
	this.compteFournisseursDivers = rset.getString("Numero_Compte_Fournisseurs");
	
	String reqCpteFournisseur = "select c.Numero_Compte from "+this.base+".FICHE_FOURNISSEUR e,"+this.base+".COMPTE c "+
				   "where e.Fournisseur_Id=? and e.Numero_Compte=c.Numero_Compte";
	String reqCpteRegul     = "select Numero_Compte_Regul_AC from PARAM_DOSSIER where Dossier_Id=?";
	String reqIntCompte     = "select Intitule from "+this.base+".COMPTE where Numero_Compte=?";

	this.psCpteFournisseur = this.con.prepareStatement(reqCpteFournisseur);
	this.psCpteRegul  = this.con.prepareStatement(reqCpteRegul);
	// Bound once here because getCompteRegul executes the statement without binding.
	this.psCpteRegul.setString(1, this.dossierId);
	this.psIntCpte    = this.con.prepareStatement(reqIntCompte);
        
        String reqEcheance = "";
        if(Echeance_Id!=null){
            reqEcheance="select * from "+this.base+".ECHEANCE_FOURNISSEUR e";
            reqEcheance+=" where Echeance_Id=?";
        }
        PreparedStatement psEcheance = this.con.prepareStatement(reqEcheance);
        if(Echeance_Id!=null){
            psEcheance.setString(1, Echeance_Id);
        }
        rset = psEcheance.executeQuery();
	// A missing due date posts nothing, and service still returns true.
	if(rset.next()){
	     String fournisseurId = rset.getString("Fournisseur_Id");
	     String numPiece      = rset.getString("Numero");
             // For example, a Regulariser of 75.00 yields a 75.00 debit on the supplier and a
             // 75.00 credit on the regularisation account.
             double regul         = rset.getDouble("Regulariser");
             
             DateTime dt = new DateTime();
             // The entry is dated by this DateTime with its day set to 1, and the fiscal period is
             // found from that same value.
             dt.setDay(1);
             long dateEcriture = dt.getDateInMillis();
	     
	     this.getbase(dateEcriture);
             
             //Comptabilisation
	     dt = new DateTime();
             // Operations take the time of a fresh DateTime rather than the entry date.
             long dateOp     = dt.getDateInMillis();
	     Ecriture ecriture  = new Ecriture(codeJournal,dateEcriture);
             
             //Comptabiliser la regularisation chez le fournisseur
	     if(regul>0){
		 String compteFournisseur = this.getCompteFournisseur(fournisseurId);
                 
		 Operation op = new Operation();
		 op.setDateOp(dateOp);
		 op.setNumPiece(numPiece);
		 op.setNumeroCompte(compteFournisseur);
		 op.setLibelle(this.getIntitule(compteFournisseur));
		 op.setMontantD(regul);
		 
		 ecriture.addOp(op);
	     }
             
             //Comptabiliser la contrepartie chez le compte de regularisation
	     if(regul>0){
		 String compteRegul = this.getCompteRegul();
                 
		 Operation op = new Operation();
		 op.setDateOp(dateOp);
		 op.setNumPiece(numPiece);
		 op.setNumeroCompte(compteRegul);
		 op.setLibelle(this.getIntitule(compteRegul));
		 op.setMontantC(regul);
		 
		 ecriture.addOp(op);
	     }
	     
             //Sauvegarder l'ecriture
             if(ecriture.isStable() && !this.baseCompta.equals("")){
                ecriture.insertDB(this.con,this.baseCompta,this.base);
             }
             else{
                System.out.println("\nTRANSFERT COMPTA: ECRITURE DESEQUILIBREE\n");
                ecriture.printEcriture();
             }
	}
	
        s.closeConnection(this.con, null);
	return true;
    }
    
    /**
     * Returns Intitule du numCompte
     * @param numCompte
     * @return
     * @throws java.sql.SQLException
     */
    private String getIntitule(String numCompte) throws SQLException{
	this.psIntCpte.setString(1,numCompte);
	ResultSet rset = this.psIntCpte.executeQuery();
	// Labels fall back to "-" when the account is not in COMPTE.
	return ((rset.next())?rset.getString("Intitule"):"-");
    }
    
    /**
     * Returns le compte de fournisseur
     * @param fournisseurId
     * @return
     * @throws java.sql.SQLException
     */
    private String getCompteFournisseur(String fournisseurId) throws SQLException{
	
	// An empty supplier id goes directly to the fallback account without a query.
	if(fournisseurId.equals("")){
	    return this.compteFournisseursDivers;
	}
	/*
	 * requetage de la table fiche fournisseur
	 */
	this.psCpteFournisseur.setString(1,fournisseurId);
	// Reuses the shared prepared statement; the parameter is rebound on every call.
	ResultSet rset = this.psCpteFournisseur.executeQuery();
	
	if(rset.next()){
	    /*
	     * le fournisseur existe
	     */
	    return rset.getString("Numero_Compte");
	}
	/*
	 * fournisseurs divers
	 */
	return this.compteFournisseursDivers;
    }
    
    /**
     * Returns le compte pour les regularisations
     * @return
     * @throws java.sql.SQLException
     */
    private String getCompteRegul() throws SQLException{
	ResultSet rset = this.psCpteRegul.executeQuery();
	// Empty string when the dossier has no PARAM_DOSSIER row.
	if(rset.next()){return rset.getString("Numero_Compte_Regul_AC");}
	return "";
    }
    
    /**
     * Charge la base comptable correspondant a la date
     * @param date
     * @return
     * @throws java.sql.SQLException
     */
    private boolean getbase(long date) throws SQLException{
	// The inclusive bounds mean a date exactly on Debut_Exercice or Fin_Exercice still selects
	// that period.
	String reqBaseCompta="select Nom_Base from EXERCICE where Debut_Exercice<="+date+" and " +
                        "Fin_Exercice>="+date+" and Dossier_Id=?";
	PreparedStatement psBaseCompta=this.con.prepareStatement(reqBaseCompta);
	psBaseCompta.setString(1, this.dossierId);
	ResultSet rset2=psBaseCompta.executeQuery();
	// Cleared before the lookup so that a failed match leaves the empty string.
	this.baseCompta="";
	if(rset2.next()){
	    this.baseCompta= rset2.getString("Nom_Base");
	}
	return true;
    }
}
