/*
 * Posts supplier refund entries, with the debit and credit sides swapped compared with the client
 * refund. When Reglement_Id is given, each payment in REGLEMENT_FOURNISSEUR matching it is posted;
 * otherwise each credit note in AVOIR_FOURNISSEUR matching Avoir_Id is posted. Each becomes an
 * entry that credits the supplier's account and debits the journal's counterpart account. The body
 * runs in a try block whose finally closes the session connection even when a query throws.
 * Prepared statements built in service are shared with the helpers, and getbase, run for each row,
 * chooses the fiscal-year database.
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

public class RembourserFournisseur extends Action
{
	private Connection con;
	/**
	 * Shared with the helpers. baseCompta changes on every getbase call, and
	 * compteFournisseursDivers is the fallback account for suppliers that cannot be matched.
	 */
	private String base, baseCompta, dossierId, compteFournisseursDivers;
	/**
	 * Request amount, used only for payments; credit notes take their own amount from each row.
	 */
	private double montant;
	private PreparedStatement psCpteFournisseur, psCpteJournal, psIntCpte;
	private Statement stt, stt2;

	public boolean serverSide(){return true;}
	public boolean service(Session s, ServletRequest r, Object info)
	throws Exception
	{
		String codeJournal=r.getParameter("Code_Journal");	
		String Reglement_Id=r.getParameter("Reglement_Id");
		String Avoir_Id=r.getParameter("Avoir_Id");
		dossierId=s.getCookie().get("Dossier_Id");
		base=StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));	
		// Parsed before the connection is obtained, so a missing or non-numeric Montant_Impute
		// throws without opening one.
		montant=new Double(r.getParameter("Montant_Impute")).doubleValue();
		con=s.getConnection(null);
		// Everything after getConnection is inside this block, so the finally below returns the
		// connection to the session on failure as well as on success.
		try {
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
		String reqCpteJournal="select Contrepartie from "+base+".JOURNAL where Code_Journal=?";
		String reqIntCompte="select Intitule from "+base+".COMPTE where Numero_Compte=?";
		psCpteFournisseur=con.prepareStatement(reqCpteFournisseur);
		psCpteJournal=con.prepareStatement(reqCpteJournal);
		psIntCpte=con.prepareStatement(reqIntCompte);

		String reqReglements;
		// A non-null Reglement_Id selects the payments table; otherwise Avoir_Id is bound to the
		// credit-note query, and the same test picks the loop below.
		if(Reglement_Id!=null)
		{
			reqReglements="select * from "+base+".REGLEMENT_FOURNISSEUR r";
			reqReglements+=" where Reglement_Id=?";
			
		}
		else
		{
			reqReglements="select * from "+base+".AVOIR_FOURNISSEUR r";
			reqReglements+=" where Avoir_Id=?";
		}
		PreparedStatement psReglements=con.prepareStatement(reqReglements);
		psReglements.setString(1, Reglement_Id!=null ? Reglement_Id : Avoir_Id);
		rset=psReglements.executeQuery();
		long dateReglement,dateAvoir,dateEcriture;
		String 	fournisseurId, numPiece;
		DateTime currentDate;
		if(Reglement_Id!=null)
		{
			while(rset.next())
			{
				dateReglement=rset.getLong("Date_Reg");
				fournisseurId=rset.getString("Fournisseur_Id");
				numPiece=rset.getString("Num_Piece");
				
				// Must run before the insert test, because baseCompta is a field shared across
				// rows.
				getbase(dateReglement);
	
				currentDate=new DateTime(dateReglement);
				currentDate.setDay(1);
				dateEcriture=currentDate.getDateInMillis();
				Ecriture ecriture=new Ecriture(codeJournal, dateEcriture);
				
				// Both lines share this test, so an entry has either two equal lines or none. A
				// Montant_Impute of 80 gives an 80 credit on the supplier account and an 80 debit
				// on the journal's counterpart account, for every matching payment.
				if(montant>0)
				{
					String compteFournisseur=getCompteFournisseur(fournisseurId);
					Operation op=new Operation();
					op.setDateOp(dateReglement);
					op.setNumPiece(numPiece);
					op.setNumeroCompte(compteFournisseur);
					op.setLibelle(getIntitule(compteFournisseur));
					op.setMontantC(montant);
					ecriture.addOp(op);
				}
				
				if(montant>0)
				{
					String compteJournal=getContrePartieJournal(codeJournal);
					Operation op=new Operation();
					op.setDateOp(dateReglement);
					op.setNumPiece(numPiece);
					op.setNumeroCompte(compteJournal);
					op.setLibelle(getIntitule(compteJournal));
					op.setMontantD(montant);
					ecriture.addOp(op);
				}
				
				// Also reached when no fiscal year covers the date, because baseCompta is then
				// empty; the message is the same in both cases.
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
		}
		else
		{
			while(rset.next())
			{
				dateAvoir=rset.getLong("Date_Avoir");
				fournisseurId=rset.getString("Fournisseur_Id");
				// Credit notes carry their piece number in Num_Entier, not Num_Piece.
				numPiece=rset.getString("Num_Entier");
				// This local montant hides the field, so this branch posts the credit note's
				// Rembourser value and ignores the request amount.
				double montant=rset.getDouble("Rembourser");
				getbase(dateAvoir);
				
				currentDate=new DateTime(dateAvoir);
				currentDate.setDay(1);
				dateEcriture=currentDate.getDateInMillis();
				Ecriture ecriture=new Ecriture(codeJournal, dateEcriture);
				
				if(montant>0)
				{
					String compteFournisseur=getCompteFournisseur(fournisseurId);
					Operation op=new Operation();
					op.setDateOp(dateAvoir);
					op.setNumPiece(numPiece);
					op.setNumeroCompte(compteFournisseur);
					op.setLibelle(getIntitule(compteFournisseur));
					op.setMontantC(montant);
					ecriture.addOp(op);
				}
				
				if(montant>0)
				{
					String compteJournal=getContrePartieJournal(codeJournal);
					Operation op=new Operation();
					op.setDateOp(dateAvoir);
					op.setNumPiece(numPiece);
					op.setNumeroCompte(compteJournal);
					op.setLibelle(getIntitule(compteJournal));
					op.setMontantD(montant);
					ecriture.addOp(op);
				}
				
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
		}
		} finally {
		s.closeConnection(con,null);
		}
		return true;
	}
	/**
	 * Rebinds the shared statement on each call; an account that is not found gets the label "-".
	 */
	private String getIntitule(String numCompte) throws SQLException
	{
		psIntCpte.setString(1, numCompte);
		ResultSet rset=psIntCpte.executeQuery();
		return rset.next() ? rset.getString("Intitule") : "-";
	}
	/**
	 * An empty id, or a supplier whose account is not found in COMPTE, falls back to the dossier's
	 * default supplier account. A null id would throw on equals.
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
	 * Returns an empty account number for an empty code or an unknown journal.
	 */
	private String getContrePartieJournal(String codeJournal) throws SQLException
	{		
		if(codeJournal.equals("")) return "";
		psCpteJournal.setString(1, codeJournal);
		ResultSet rset=psCpteJournal.executeQuery();
		if(rset.next())
		{
			return rset.getString("Contrepartie");
		}
		else return "";
	}

	/**
	 * The bounds are inclusive. baseCompta is cleared before the lookup so that a date outside
	 * every fiscal year leaves it empty instead of keeping an earlier row's value. If several
	 * years match, the first row is used.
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
