/*
 * Posts the regularisation of a customer payment. service reads one REGLEMENT_CLIENT row by
 * Reglement_Id. When its Regulariser amount is positive, it debits the customer account and
 * credits the sales regularisation account by that amount. The payment date Date_Reg picks the
 * fiscal period in getbase and dates both operations, while the entry itself is dated by a
 * DateTime with its day set to 1. The helpers reuse the statements that service prepares first,
 * and the entry is inserted only when it is stable and a base was found.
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

public class RegulariserReglement extends Action
{
    /**
     * Connection taken from the session in service and closed at its end; every helper query runs
     * on it.
     */
    private Connection con;
    private String base;
    /**
     * Chosen from the payment date, not the entry date, by getbase.
     */
    private String baseCompta;
    private String dossierId;
    /**
     * Default customer account from PARAM_DOSSIER, returned for empty or unlinked client ids.
     */
    private String compteClientsDivers;
    private PreparedStatement psCpteClient;
    /**
     * The dossier id is bound once in service, before any call to getCompteRegul.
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
        String Reglement_Id = r.getParameter("Reglement_Id");
        
        this.dossierId = s.getCookie().get("Dossier_Id");
        this.base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
	this.con = s.getConnection(null);
	this.stt = con.createStatement();
	this.stt2 = con.createStatement();
        /* 
        * Récupérer les comptes par défaut setting
        */
	String reqComptesDefaut = "select Numero_Compte_Clients from PARAM_DOSSIER where Dossier_Id=?";
	PreparedStatement psComptesDefaut = this.con.prepareStatement(reqComptesDefaut);
	psComptesDefaut.setString(1, this.dossierId);
	ResultSet rset = psComptesDefaut.executeQuery();
	// Only the first PARAM_DOSSIER row is used, and it must exist.
	rset.next();
	this.compteClientsDivers = rset.getString("Numero_Compte_Clients");
	
	String reqCpteClient = "select c.Numero_Compte from "+this.base+".FICHE_CLIENT e,"+this.base+".COMPTE c "+
				   "where e.Client_Id=? and e.Numero_Compte=c.Numero_Compte";
	String reqCpteRegul     = "select Numero_Compte_Regul_VE from PARAM_DOSSIER where Dossier_Id=?";
	String reqIntCompte     = "select Intitule from "+this.base+".COMPTE where Numero_Compte=?";

	this.psCpteClient = this.con.prepareStatement(reqCpteClient);
	this.psCpteRegul  = this.con.prepareStatement(reqCpteRegul);
	this.psCpteRegul.setString(1, this.dossierId);
	this.psIntCpte    = this.con.prepareStatement(reqIntCompte);
        /*
        * Requetage table REGLEMENT selon Reglement_Id
        */
        String reqReglement = "";
        if(Reglement_Id!=null){
            reqReglement="select * from "+this.base+".REGLEMENT_CLIENT e";
            reqReglement+=" where Reglement_Id=?";
        }
        PreparedStatement psReglement = this.con.prepareStatement(reqReglement);
        if(Reglement_Id!=null){
            psReglement.setString(1, Reglement_Id);
        }
        rset = psReglement.executeQuery();
	// With no matching payment nothing is posted, and the action still returns true.
	if(rset.next()){
	     long dateReglement	= rset.getLong("Date_Reg");
	     String clientId 	= rset.getString("Client_Id");
	     String numPiece   = rset.getString("Num_Piece");
             // For example, a Regulariser of 12.50 posts a 12.50 debit to the customer account and
             // a 12.50 credit to Numero_Compte_Regul_VE.
             double regul          = rset.getDouble("Regulariser");
	     
	     // The fiscal period is looked up from the payment date, so a payment date outside every
	     // period leaves baseCompta empty and blocks the insert.
	     this.getbase(dateReglement);
             
	     DateTime dt = new DateTime();
	     // The entry date is this DateTime with its day set to 1, independent of dateReglement.
	     dt.setDay(1);
             long dateEcriture = dt.getDateInMillis();
             
             //Comptabilisation
	     Ecriture ecriture= new Ecriture(codeJournal,dateEcriture);
	     if(regul>0){
		 String compteClient = this.getCompteClient(clientId);
		 Operation op = new Operation();
		 // Both operations carry the payment date rather than the current time.
		 op.setDateOp(dateReglement);
		 op.setNumPiece(numPiece);
		 op.setNumeroCompte(compteClient);
		 op.setLibelle(this.getIntitule(compteClient));
		 op.setMontantD(regul);
		 
		 ecriture.addOp(op);
	     }
	     
	     // Shares the debit block's test, so a zero or negative amount adds neither line.
	     if(regul>0){
		 String compteRegul = this.getCompteRegul();
		 Operation op = new Operation();
		 op.setDateOp(dateReglement);
		 op.setNumPiece(numPiece);
		 op.setNumeroCompte(compteRegul);
		 op.setLibelle(this.getIntitule(compteRegul));
		 op.setMontantC(regul);
		 
		 ecriture.addOp(op);
	     }
	     
             //Sauvegarder l'ecriture
             if(ecriture.isStable() && !this.baseCompta.equals("")){
                ecriture.insertDB(this.con,this.baseCompta,this.base);
                ecriture.printEcriture();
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
     * Rebinds the shared label statement for each account and returns "-" when COMPTE has no row
     * for it.
     */
    private String getIntitule(String numCompte) throws SQLException{
	this.psIntCpte.setString(1,numCompte);
	ResultSet rset = this.psIntCpte.executeQuery();
	return ((rset.next())?rset.getString("Intitule"):"-");
    }
    
    /**
     * Resolves the customer's account through FICHE_CLIENT joined to COMPTE, falling back to
     * compteClientsDivers for an empty id or a client without a matching account.
     */
    private String getCompteClient(String clientId) throws SQLException{
	
	if(clientId.equals("")){
	    return this.compteClientsDivers;
	}
	/*
	 * requetage de la table fiche client
	 */
	this.psCpteClient.setString(1,clientId);
	ResultSet rset = this.psCpteClient.executeQuery();
	
	if(rset.next()){
	    /*
	     * le client existe
	     */
	    return rset.getString("Numero_Compte");
	}
	/*
	 * clients divers
	 */
	return this.compteClientsDivers;
    }
    /**
     * Executes the statement whose dossier id was bound in service, and returns the empty string
     * when PARAM_DOSSIER has no row.
     */
    private String getCompteRegul() throws SQLException{
	ResultSet rset = this.psCpteRegul.executeQuery();
	if(rset.next()){return rset.getString("Numero_Compte_Regul_VE");}
	return "";
    }
    /**
     * Stores in baseCompta the Nom_Base of the EXERCICE row whose inclusive bounds hold the date,
     * after first resetting it to the empty string; it always returns true.
     */
    private boolean getbase(long date) throws SQLException{
	String reqBaseCompta="select Nom_Base from EXERCICE where Debut_Exercice<="+date+" and " +
                        "Fin_Exercice>="+date+" and Dossier_Id=?";
	PreparedStatement psBaseCompta=this.con.prepareStatement(reqBaseCompta);
	psBaseCompta.setString(1, this.dossierId);
	ResultSet rset2=psBaseCompta.executeQuery();
	this.baseCompta="";
	if(rset2.next()){
	    this.baseCompta= rset2.getString("Nom_Base");
	}
	return true;
    }
}
