/*
 * Mirrors the customer payment transfer for supplier payments in REGLEMENT_FOURNISSEUR. Here the
 * supplier account is debited and the journal's counterpart is credited. service prepares the
 * account lookups and the marking update in fields, then selects payments either by a single
 * Reglement_Id or by a comma-separated Liste of ids. Neither mode filters on Comptabilise. For
 * each row it resolves the fiscal-year base from the payment date, builds a two-line entry,
 * inserts it when accepted and marks the payment as booked.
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

public class TransfertReglementsFournisseur extends Action
{
	private Connection con;
	private String base;
	private String baseCompta;
	private String dossierId;
	private String compteFournisseursDivers;
	private PreparedStatement psCpteFournisseur;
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
		String Reglement_Id = r.getParameter("Reglement_Id");

		dossierId = s.getCookie().get("Dossier_Id");
		// The base name is concatenated into SQL text as a schema prefix, so it is passed through
		// identifiantSql instead of bound.
		base =  StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));

		con = s.getConnection(null);
		try {
		stt = con.createStatement();
		stt2 = con.createStatement();

		// Comptes comptables par defaut
		String reqComptesDefaut = "select Numero_Compte_Fournisseurs from PARAM_DOSSIER where Dossier_Id=?";
		PreparedStatement psComptesDefaut = con.prepareStatement(reqComptesDefaut);
		psComptesDefaut.setString(1, dossierId);

		ResultSet rset = psComptesDefaut.executeQuery();
		// The first row gives the fallback account that getCompteFournisseur returns for an empty
		// or unmatched supplier.
		rset.next();
		compteFournisseursDivers = rset.getString("Numero_Compte_Fournisseurs");

		// Preparation des requetes de recherche de compte
		String reqCpteFournisseur = "select c.Numero_Compte from " + base + ".FICHE_FOURNISSEUR e,"
			+ base + ".COMPTE c "
			+ "where e.Fournisseur_Id=? and e.Numero_Compte=c.Numero_Compte";

		String reqCpteJournal = "select Contrepartie from " + base + ".JOURNAL where Code_Journal=?";
		String reqIntCompte = "select Intitule from " + base + ".COMPTE where Numero_Compte=?";
		String majReglement = "update " + base + ".REGLEMENT_FOURNISSEUR set Comptabilise=1 where Reglement_Id=?";

		psCpteFournisseur = con.prepareStatement(reqCpteFournisseur);
		psCpteJournal = con.prepareStatement(reqCpteJournal);
		psIntCpte = con.prepareStatement(reqIntCompte);
		psMarqueRegl = con.prepareStatement(majReglement);

		String reqReglements = "";
		List<String> params = new ArrayList<String>();

		// Selection des montants
		if(Reglement_Id!=null) {
			reqReglements = "select * from " + base + ".REGLEMENT_FOURNISSEUR r";
			reqReglements = reqReglements + " where Reglement_Id=?";
			params.add(Reglement_Id);
			reqReglements = reqReglements + " order by Date_Reg";
		} else {
			// split always returns at least one element, so the length check passes even for an
			// empty Liste. Ids are not trimmed: "7, 9" gives "where Reglement_Id=? or
			// Reglement_Id=?" bound to "7" and " 9".
			String[] reglements = r.getParameter("Liste").split(",");

			if (reglements.length > 0) {
				reqReglements = "select * from " + base + ".REGLEMENT_FOURNISSEUR r";
				reqReglements = reqReglements + " where Reglement_Id=?";
				params.add(reglements[0]);
			 	for (int z = 1; z < reglements.length ; z++){
			 		reqReglements = reqReglements  + " or Reglement_Id=?";
			 		params.add(reglements[z]);
				}
				reqReglements = reqReglements + " order by Date_Reg";
			}
		}

		PreparedStatement psReglements = con.prepareStatement(reqReglements);
		for (int i = 0; i < params.size(); i++) {
			psReglements.setString(i + 1, params.get(i));
		}
		rset = psReglements.executeQuery();

		while (rset.next())	{
			long dateReglement = rset.getLong("Date_Reg");
			int reglementId = rset.getInt("Reglement_Id");
			String fournisseurId = rset.getString("Fournisseur_Id");
			String numPiece = rset.getString("Num_Piece");
			double montant = rset.getDouble("Montant");
			
			// Called for each row, since payments may belong to different fiscal years; it sets
			// baseCompta.
			getbase(dateReglement);
			
			/* Ecriture */
			DateTime dt = new DateTime(dateReglement);
			dt.setDay(1);

			long dateEcriture = dt.getDateInMillis();
			Ecriture ecriture = new Ecriture(codeJournal, dateEcriture);
			
			// The sides are the reverse of the customer transfer: a payment of 80.0 debits the
			// supplier account by 80.0 and credits the journal counterpart by 80.0; amounts of
			// zero or less add no operation.
			if (montant > 0){
				String compteFournisseur = getCompteFournisseur(fournisseurId);
				Operation op = new Operation();

				op.setDateOp(dateReglement);
				op.setNumPiece(numPiece);
				op.setNumeroCompte(compteFournisseur);
				op.setLibelle(getIntitule(compteFournisseur));
				op.setMontantD(montant);
				
				ecriture.addOp(op);
			}

			if (montant > 0) {
				String compteJournal = getContrePartieJournal(codeJournal);
				Operation op = new Operation();
				op.setDateOp(dateReglement);
				op.setNumPiece(numPiece);
				op.setNumeroCompte(compteJournal);
				op.setLibelle(getIntitule(compteJournal));
				op.setMontantC(montant);
				ecriture.addOp(op);
			}
			
			// When isStable returns false or no fiscal year covers the date, the entry is printed
			// and the payment stays unmarked.
			if (ecriture.isStable() && !baseCompta.equals("")) {
				ecriture.insertDB(con, baseCompta, base);
				marquerReglement(reglementId);
			} else	{
				System.out.println("\nTRANSFERT COMPTA: ECRITURE DESEQUILIBREE\n");
				ecriture.printEcriture();
			}
		}
		} finally {
		// Closes the connection even on exception. The field statements depend on it, so they
		// cannot be reused afterwards.
		s.closeConnection(con, null);
		}

		return true;
	}
	
	private void marquerReglement(int reglementId)
		throws SQLException
	{
		// Sets Comptabilise=1 on the payment whose entry was just inserted.
		psMarqueRegl.setInt(1, reglementId);
		psMarqueRegl.executeUpdate();
	}

	private String getIntitule(String numCompte)
		throws SQLException
	{
		psIntCpte.setString(1, numCompte);
		ResultSet rset = psIntCpte.executeQuery();

		// "-" is the label when the account number is not in COMPTE.
		return rset.next() ? rset.getString("Intitule") : "-";
	}
	
	private String getCompteFournisseur(String fournisseurId)
		throws SQLException
	{
		// Empty ids and suppliers with no account joined in COMPTE use the dossier's default
		// supplier account.
		if (fournisseurId.equals("")) { return compteFournisseursDivers; }

		psCpteFournisseur.setString(1, fournisseurId);
		ResultSet rset = psCpteFournisseur.executeQuery();

		if (rset.next()) { return rset.getString("Numero_Compte"); }

		return compteFournisseursDivers;
	}

	private String getContrePartieJournal(String codeJournal)	throws SQLException {
		// An empty journal code, or a code with no JOURNAL row, yields an empty counterpart
		// account.
		if (codeJournal.equals("")) { return ""; }

		psCpteJournal.setString(1, codeJournal);
		ResultSet rset = psCpteJournal.executeQuery();

		if (rset.next()) { return rset.getString("Contrepartie"); }

		return "";
	}

	private boolean getbase(long date) throws SQLException{
		//recherche la base a partir de la date
		String reqBaseCompta = "select Nom_Base from EXERCICE where Debut_Exercice<=? and Fin_Exercice>=? and Dossier_Id=?";
		PreparedStatement psBaseCompta = con.prepareStatement(reqBaseCompta);
		psBaseCompta.setLong(1, date);
		psBaseCompta.setLong(2, date);
		psBaseCompta.setString(3, dossierId);

		ResultSet rset2 = psBaseCompta.executeQuery();
		// Resetting before the lookup keeps a previous row's base from carrying over. A date
		// outside every fiscal year then leaves "", which blocks the insert in service.
		baseCompta = "";
		if (rset2.next()) { 
			baseCompta = rset2.getString("Nom_Base"); 
		}
		return true;
	}
}
