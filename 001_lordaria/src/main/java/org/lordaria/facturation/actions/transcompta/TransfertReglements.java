/*
 * Transfers customer payments from REGLEMENT_CLIENT into accounting entries and marks each
 * transferred payment as booked. service reads the journal code and selection parameters from the
 * request and the dossier and base from the session cookie. It loads the dossier's default
 * customer account and prepares lookup statements that it keeps in fields. It then selects
 * payments in one of three modes. For each payment it finds the fiscal-year base by date, builds
 * an entry that credits the customer account and debits the journal's counterpart, inserts it and
 * sets Comptabilise=1. The helpers depend on fields that service sets up first, during the same
 * call.
 */
package org.lordaria.facturation.actions.transcompta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.compta.Ecriture;
import org.lordaria.compta.Operation;
import org.lordaria.util.tools.DateTime;
import org.lordaria.util.tools.StringUtils;

public class TransfertReglements extends Action
{
	private Connection con;
	private String base;
	private String baseCompta;
	private String dossierId;
	private String compteClientsDivers;
	private PreparedStatement psCpteClient;
	private PreparedStatement psCpteJournal;
	private PreparedStatement psIntCpte;
	private PreparedStatement psMarqueRegl;
	private Statement stt;
	private Statement stt2;
	
	@Override
	public boolean serverSide()
	{
		return true;
	}
	
	@Override
	public boolean service(Session s, ServletRequest r, Object info)
		throws Exception
	{
		String codeJournal = r.getParameter("Code_Journal");
		String typer = r.getParameter("Type_R");
		String Remis = r.getParameter("Remis");
		String Date_Remis = r.getParameter("Date_Remis");
		String Reglement_Id = r.getParameter("Reglement_Id");
		String Liste = r.getParameter("Liste");
	
		dossierId = s.getCookie().get("Dossier_Id");
		// The dossier base is concatenated into SQL text as a schema prefix, which a placeholder
		// cannot carry, so it goes through identifiantSql first.
		base =  StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
		con = s.getConnection(null);
		try {
		stt = con.createStatement();
		stt2 = con.createStatement();
	
		// Comptes comptables par defaut
		String reqComptesDefaut = "select Numero_Compte_Clients from PARAM_DOSSIER where Dossier_Id=?";
		PreparedStatement psComptesDefaut = con.prepareStatement(reqComptesDefaut);
		psComptesDefaut.setString(1, dossierId);
	
		ResultSet rset = psComptesDefaut.executeQuery();
		// The first row gives the fallback account that getCompteClient returns for an empty
		// client id or a client with no matching account.
		rset.next();
		compteClientsDivers = rset.getString("Numero_Compte_Clients");
	
		// Preparation des requetes de recherche de compte
		String reqCpteClient = "select c.Numero_Compte from " + base + ".FICHE_CLIENT e,"
			+ base + ".COMPTE c "
			+ "where e.Client_Id=? and e.Numero_Compte=c.Numero_Compte";
	
		String reqCpteJournal = "select Contrepartie from " + base + ".JOURNAL where Code_Journal=?";
		String reqIntCompte = "select Intitule from " + base + ".COMPTE where Numero_Compte=?";
		String majReglement = "update " + base + ".REGLEMENT_CLIENT set Comptabilise=1 where Reglement_Id=?";
	
		psCpteClient = con.prepareStatement(reqCpteClient);
		psCpteJournal = con.prepareStatement(reqCpteJournal);
		psIntCpte = con.prepareStatement(reqIntCompte);
		psMarqueRegl = con.prepareStatement(majReglement);
	
		String reqReglements = null;
		List<String> params = new ArrayList<String>();
	
		// Selection des montants
		// 2 modes possibles (UN REGLEMENT ) ou (LA LISTE DES REGLEMENTS AVALIDER )
		// 2 modes remis en banque => 
		//		(TOUS les REGLEMENTS cheques ou autre )
		//	 ou
		//		(LA LISTE DES REGLEMENTS AVALIDER)
		// Comme on le voit le traitement est different 
		// dans le premier cas il s agit de transferer un seul reglement 
		// dans le deuxieme cas il s agit de transferer une liste de reglements
		
		// CAS 1 Un seul reglement
		if(Reglement_Id!=null) {
			reqReglements = "select * from " + base + ".REGLEMENT_CLIENT r";
			reqReglements = reqReglements + " where Reglement_Id=?";
			params.add(Reglement_Id);
			reqReglements = reqReglements + " order by Date_Reg";
		} 
		// CAS 2 remis en banque
		else
		{
			// Only the exact string "1" selects the deposited-payments mode; any other value,
			// including null, falls through to list mode.
			if("1".equals(Remis)) {
				// selection de tous les reglements non comptabilises remis en banque
				// a la date Date_Remis
				reqReglements = "select * from " + base + ".REGLEMENT_CLIENT r";
				reqReglements = reqReglements + " where Remis=1";
				reqReglements = reqReglements + " and Comptabilise!=1";
				reqReglements = reqReglements + " and Date_Remis=?";
				params.add(Date_Remis);
				reqReglements = reqReglements + " order by Date_Reg";
			}
			// CAS 3 une liste de reglements
			else 
			{
				reqReglements = "select * from " + base + ".REGLEMENT_CLIENT r";
				reqReglements = reqReglements + " where Comptabilise!=1";
				reqReglements = reqReglements + " and Journal_Banque=?";
				params.add(codeJournal);
				reqReglements = reqReglements + " and Mode_Reglement IN";
				reqReglements = reqReglements + " (select Mode_R from " + base + ".MODE_REGLEMENT";
				reqReglements = reqReglements + " where Type_R=?";
				params.add(typer);
				// The placeholders are appended in the same order as params, so binding by
				// position works; with Liste "12, 15" the query ends "in (?,?)" and params holds
				// codeJournal, typer, "12", "15".
				reqReglements = reqReglements + " ) and Reglement_Id in (" + marqueurs(Liste, params) +")";
				reqReglements = reqReglements + " order by Date_Reg";
			} 
			
		}
	
		PreparedStatement psReglements = con.prepareStatement(reqReglements);
		// Every parameter is bound as a string, at JDBC's 1-based index i+1.
		for (int i = 0; i < params.size(); i++) {
			psReglements.setString(i + 1, params.get(i));
		}
		rset = psReglements.executeQuery();
	
		while (rset.next())
		{
			long dateReglement = rset.getLong("Date_Reg");
			int reglementId = rset.getInt("Reglement_Id");
			String clientId = rset.getString("Client_Id");
			String numPiece = rset.getString("Num_Piece");
			double montant = rset.getDouble("Montant");
			
			// Runs for each row because payments in one batch may fall in different fiscal years;
			// the result lands in baseCompta.
			getbase(dateReglement);
			
			/* Ecriture */
			DateTime dt = new DateTime(dateReglement);
			// The entry is dated from dt after setDay(1), while each operation keeps the exact
			// payment date.
			dt.setDay(1);
			long dateEcriture = dt.getDateInMillis();
			Ecriture ecriture = new Ecriture(codeJournal, dateEcriture);
	
			// Amounts of zero or less add no operation; a 150.0 payment gives a 150.0 credit on
			// the customer account here and a matching 150.0 debit on the journal counterpart
			// below.
			if (montant > 0)
			{
				String compteClient = getCompteClient(clientId);
				Operation op = new Operation();
				op.setDateOp(dateReglement);
				op.setNumPiece(numPiece);
				op.setNumeroCompte(compteClient);
				op.setLibelle(getIntitule(compteClient));
				op.setMontantC(montant);
				ecriture.addOp(op);
			}
	
			if (montant > 0)
			{
				String compteJournal = getContrePartieJournal(codeJournal);
				Operation op = new Operation();
				op.setDateOp(dateReglement);
				op.setNumPiece(numPiece);
				op.setNumeroCompte(compteJournal);
				op.setLibelle(getIntitule(compteJournal));
				op.setMontantD(montant);
				ecriture.addOp(op);
			}
	
			// An entry is inserted and its payment marked only together; otherwise Comptabilise
			// stays unset, so the deposited and list modes select that payment again on a later
			// run.
			if (ecriture.isStable() && !baseCompta.equals(""))
			{
				ecriture.insertDB(con, baseCompta, base);
				marquerReglement(reglementId);
			}
			else
			{
				System.out.println("\nTRANSFERT COMPTA: ECRITURE DESEQUILIBREE\n");
				ecriture.printEcriture();
			}
		}
		} finally {
		// Runs even when an exception is thrown. The prepared statements held in fields belong to
		// this connection.
		s.closeConnection(con, null);
		}
	
		return true;
	}
	
	// Ajoute chaque identifiant de la liste aux parametres et renvoie les marqueurs correspondants
	private static String marqueurs(String liste, List<String> params)
	{
		// With no list, the IN clause becomes "in (null)", which no row satisfies.
		if (liste == null) { return "null"; }
	
		StringBuilder sb = new StringBuilder();
		// Each comma-separated id is trimmed and bound separately, and gets one "?" in the
		// returned text.
		for (String id : liste.split(",")) {
			if (sb.length() > 0) { sb.append(","); }
			sb.append("?");
			params.add(id.trim());
		}
		return sb.toString();
	}
	
	private void marquerReglement(int reglementId)
		throws SQLException
	{
		// Once set, Comptabilise=1 excludes the payment from the deposited and list modes.
		psMarqueRegl.setInt(1, reglementId);
		psMarqueRegl.executeUpdate();
	}
	
	private String getIntitule(String numCompte)
		throws SQLException
	{
		psIntCpte.setString(1, numCompte);
		ResultSet rset = psIntCpte.executeQuery();
	
		// A number with no COMPTE row gets "-" as its label.
		return rset.next() ? rset.getString("Intitule") : "-";
	}
	
	private String getCompteClient(String clientId)
		throws SQLException
	{
		// An empty id, or a client whose account does not join to COMPTE, falls back to the
		// dossier's default customer account.
		if (clientId.equals("")) { return compteClientsDivers; }
	
		psCpteClient.setString(1, clientId);
		ResultSet rset = psCpteClient.executeQuery();
	
		if (rset.next()) { return rset.getString("Numero_Compte"); }
	
		return compteClientsDivers;
	}
	
	private String getContrePartieJournal(String codeJournal)
		throws SQLException
	{
		// An empty journal code gives an empty counterpart account, and the operation is still
		// added with it.
		if (codeJournal.equals("")) { return ""; }
	
		psCpteJournal.setString(1, codeJournal);
		ResultSet rset = psCpteJournal.executeQuery();
	
		if (rset.next()) { return rset.getString("Contrepartie"); }
	
		return "";
	}
	
	/**
	 * Finds the fiscal year in EXERCICE whose start and end bracket the date, for this dossier. It
	 * stores the name of that year's base in baseCompta, or "" when no year covers the date.
	 */
	private boolean getbase(long date) throws SQLException{
		//recherche la base a partir de la date
		String reqBaseCompta = "select Nom_Base from EXERCICE where Debut_Exercice<=? and Fin_Exercice>=? and Dossier_Id=?";
		PreparedStatement psBaseCompta = con.prepareStatement(reqBaseCompta);
		psBaseCompta.setLong(1, date);
		psBaseCompta.setLong(2, date);
		psBaseCompta.setString(3, dossierId);
	
		ResultSet rset2 = psBaseCompta.executeQuery();
		
		if (rset2.next()) { 
			baseCompta = rset2.getString("Nom_Base"); 
		} else {		
			baseCompta = "";
		}
		return true;
	}
}
