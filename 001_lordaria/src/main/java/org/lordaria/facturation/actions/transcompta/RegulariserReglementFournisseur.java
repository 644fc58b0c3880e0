/*
 * Posts an accounting entry that regularises one supplier payment. The payment row is read from
 * the dossier's REGLEMENT_FOURNISSEUR table, and its Regulariser amount is credited to the
 * supplier's account and debited to the dossier's regularisation account. service opens the
 * connection, loads the default supplier account and prepares lookups whose statements, held in
 * fields, are reused by the private helpers. getbase must run before the insert decision because
 * it sets baseCompta, the accounting database of the fiscal year that covers the payment date.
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

public class RegulariserReglementFournisseur extends Action
{
	private Connection con;
	/**
	 * Shared by service and the helpers. baseCompta is rewritten by getbase, and
	 * compteFournisseursDivers is the fallback account for suppliers that cannot be matched.
	 */
	private String base, baseCompta, dossierId, compteFournisseursDivers;
	private PreparedStatement  psCpteFournisseur, psCpteRegul, psIntCpte;
	private Statement stt, stt2;

	public boolean serverSide(){return true;}
	public boolean service(Session s, ServletRequest r, Object info)
	throws Exception
	{
		String codeJournal=r.getParameter("Code_Journal");	
		String Reglement_Id=r.getParameter("Reglement_Id");
		dossierId=s.getCookie().get("Dossier_Id");
		// The dossier base name is concatenated into the queries below as a schema prefix, since
		// JDBC placeholders bind values, not table names.
		base=StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));	
		con=s.getConnection(null);
		stt=con.createStatement();
		stt2=con.createStatement();

		String reqComptesDefaut="select Numero_Compte_Fournisseurs from PARAM_DOSSIER where Dossier_Id=?";
		PreparedStatement psComptesDefaut=con.prepareStatement(reqComptesDefaut);
		psComptesDefaut.setString(1, dossierId);
		ResultSet rset=psComptesDefaut.executeQuery();
		rset.next();
		compteFournisseursDivers=rset.getString("Numero_Compte_Fournisseurs");

		String reqCpteFournisseur= "select c.Numero_Compte from "+base+".FICHE_FOURNISSEUR e,"+base+".COMPTE c "+
									"where e.Fournisseur_Id=? and e.Numero_Compte=c.Numero_Compte";
		String reqCpteRegul="select Numero_Compte_Regul_AC from PARAM_DOSSIER where Dossier_Id=?";
		String reqIntCompte="select Intitule from "+base+".COMPTE where Numero_Compte=?";
		psCpteFournisseur=con.prepareStatement(reqCpteFournisseur);
		psCpteRegul=con.prepareStatement(reqCpteRegul);
		// Bound once here because the dossier does not change during the request; getCompteRegul
		// only executes the statement.
		psCpteRegul.setString(1, dossierId);
		psIntCpte=con.prepareStatement(reqIntCompte);

		String reqReglement="";
		if(Reglement_Id!=null)
		{
			reqReglement="select * from "+base+".REGLEMENT_FOURNISSEUR e";
			reqReglement+=" where Reglement_Id=?";
			
		}
		PreparedStatement psReglement=con.prepareStatement(reqReglement);
		if(Reglement_Id!=null) psReglement.setString(1, Reglement_Id);
		rset=psReglement.executeQuery();

		// At most one payment is processed. With no matching row nothing is posted and the method
		// still returns true.
		if(rset.next())
		{
			long dateReglement=rset.getLong("Date_Reg");
			String 	fournisseurId=rset.getString("Fournisseur_Id"), numPiece=rset.getString("Num_Piece");
			double regul=rset.getDouble("Regulariser");
			getbase(dateReglement);
			// The entry date does not come from the payment: it is a DateTime built without
			// arguments, with its day set to 1.
			DateTime dt=new DateTime();
			dt.setDay(1);
			long dateEcriture=dt.getDateInMillis();
			Ecriture ecriture=new Ecriture(codeJournal, dateEcriture);
			
			// Both lines are added under the same test, so the entry gets either two lines of
			// equal amount or none. A regul of 150 gives a 150 credit on the supplier account and
			// a 150 debit on the regularisation account.
			if(regul>0)
			{
				String compteFournisseur=getCompteFournisseur(fournisseurId);
				Operation op=new Operation();
				op.setDateOp(dateReglement);
				op.setNumPiece(numPiece);
				op.setNumeroCompte(compteFournisseur);
				op.setLibelle(getIntitule(compteFournisseur));
				op.setMontantC(regul);
				ecriture.addOp(op);
			}
			
			if(regul>0)
			{
				String compteRegul=getCompteRegul();
				Operation op=new Operation();
				op.setDateOp(dateReglement);
				op.setNumPiece(numPiece);
				op.setNumeroCompte(compteRegul);
				op.setLibelle(getIntitule(compteRegul));
				op.setMontantD(regul);
				ecriture.addOp(op);
			}
			
			// The else branch is also taken when no fiscal year covers the payment date, because
			// baseCompta is then empty; the same message is printed in both cases.
			if(ecriture.isStable() && !baseCompta.equals(""))
			{
				ecriture.insertDB(con, baseCompta, base);
			}
			else
			{
				System.out.println("\nTRANSFERT COMPTA: ECRITURE DESEQUILIBREE\n");
				ecriture.printEcriture();
			}
		}
		s.closeConnection(con,null);
		return true;
	}
	/**
	 * Rebinds the shared statement on each call; an account that is missing from COMPTE gets the
	 * label "-".
	 */
	private String getIntitule(String numCompte) throws SQLException
	{
		psIntCpte.setString(1, numCompte);
		ResultSet rset=psIntCpte.executeQuery();
		return rset.next() ? rset.getString("Intitule") : "-";
	}
	/**
	 * An empty id, or a supplier whose account is not found in COMPTE, falls back to the dossier's
	 * default supplier account. The id must not be null, since equals is called on it.
	 */
	private String getCompteFournisseur(String fournisseurId) throws SQLException
	{		
		if(fournisseurId.equals("")) return compteFournisseursDivers;
		psCpteFournisseur.setString(1, fournisseurId);
		ResultSet rset=psCpteFournisseur.executeQuery();
		if(rset.next())
		{
			return rset.getString("Numero_Compte");
		}
		else return compteFournisseursDivers;
	}

	/**
	 * Returns an empty account number when the dossier has no PARAM_DOSSIER row.
	 */
	private String getCompteRegul() throws SQLException
	{		
		ResultSet rset=psCpteRegul.executeQuery();
		if(rset.next())
		{
			return rset.getString("Numero_Compte_Regul_AC");
		}
		else return "";
	}

	/**
	 * The bounds are inclusive, so a date equal to Debut_Exercice or Fin_Exercice matches.
	 * baseCompta is reset first so that a value from an earlier call cannot survive a failed
	 * lookup. If several years match, the first row wins. The return value is always true.
	 */
	private boolean getbase(long date) throws SQLException 
	{

		String reqBaseCompta="select Nom_Base from EXERCICE where "+
		"Debut_Exercice<=? and Fin_Exercice>=?"+
		" and Dossier_Id=?";

		PreparedStatement psBaseCompta=con.prepareStatement(reqBaseCompta);
		psBaseCompta.setLong(1, date);
		psBaseCompta.setLong(2, date);
		psBaseCompta.setString(3, dossierId);
		ResultSet rset2=psBaseCompta.executeQuery();	
		baseCompta="";
		if(rset2.next()) baseCompta=rset2.getString("Nom_Base");
		return true;
	}
}
