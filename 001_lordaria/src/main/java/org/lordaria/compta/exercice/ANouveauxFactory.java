/*
 * Builds the opening-balance ("à nouveaux") entry for a new year and stores it. It reads balance
 * accounts, open client and supplier operations and the year's result from the previous year's
 * database (baseN1), then writes to the next year's database (baseN2). The constructor stores its
 * arguments and builds the entry at once, so getEcritureAN returns a filled entry right after
 * construction. insertEcriture then replaces any existing AN entries in baseN2 with this one, but
 * only if the entry reports itself stable.
 */
package org.lordaria.compta.exercice;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.lordaria.compta.Ecriture;
import org.lordaria.compta.Operation;

/**
 * Factory pour preparer les ecritures comptables de la classe A-Nouveaux
 */

public class ANouveauxFactory
{
    /**
     * Every query here runs on this connection, and this class never closes it; the caller owns
     * it.
     */
    private Connection con;
    /**
     * Source year database: balances, unlettered third-party operations and class 6/7 totals are
     * read from it.
     */
    private String baseN1;
    /**
     * Target year database: old AN entries are deleted from it and the new entry is inserted into
     * it.
     */
    private String baseN2;
    private String baseDossier;
    private long dateANouveau;
    /**
     * Only changes the label put on generated lines: "S.A.N. Temporaire" when true, "S.A.N."
     * otherwise.
     */
    private boolean temp;

    /**
     * Set once by makeEcriture during construction; if that throws, the constructor throws too and
     * no instance exists.
     */
    private Ecriture ean;

    /** Creation et remplissage de l'ecriture de la classe "à nouveaux". */
    public ANouveauxFactory(Connection con,
                            String baseN1,
                            String baseN2,
                            String baseDossier,
                            long dateANouveau,
                            boolean temp)
        throws SQLException
    {
        this.con = con;
        this.baseN1 = baseN1;
        this.baseN2 = baseN2;
        this.baseDossier = baseDossier;
        this.dateANouveau = dateANouveau;
        this.temp = temp;
        makeEcriture();
    }

    public Ecriture getEcritureAN()
    {
        return ean;
    }


    /** Insertion dans la base de données, dans la table "ECRITURE".*/
    public void insertEcriture()
        throws SQLException
    {
	// Only a stable entry replaces the old ones; otherwise nothing is deleted or written, and the
	// totals and operation count are printed instead.
	if (ean.isStable()) {
	    // The old entries are deleted first, so running the generation again replaces the AN
	    // entries in baseN2 instead of adding more.
	    deleteOldEcrAN();
	    ean.insertDB(con, baseN2, baseDossier);
	} else {
	    System.out.println("Ecriture A Nouveau d\ufffds\ufffdquilibr\ufffde !\n");
            System.out.println("Total Debit :" + ean.totalDebit());
            System.out.println("Total Credit :" + ean.totalCredit());
            System.out.println("Nb Op :" + ean.getSize() + "\n");
        }
    }

    private void deleteOldEcrAN() throws SQLException
    {
        Statement stt = con.createStatement();
        // Only non-empty entries (Vide=0) whose journal has type 'AN' are selected, so empty
        // placeholder entries stay in place.
        String reqOldEcrAN = "select e.Num_Ecriture from " + baseN2 + ".ECRITURE e,"+
            baseDossier + ".JOURNAL j where Vide=0 and j.Type_Journal='AN' and e.Code_Journal=j.Code_Journal";
        ResultSet rset = stt.executeQuery(reqOldEcrAN);
        while (rset.next()) {
            // Each old entry is loaded and then deleted through Ecriture.supprimer, which receives
            // the dossier base for the journal tables.
            Ecriture oldean = Ecriture.loadEcriture(rset.getInt("Num_Ecriture"), con, baseN2);
            oldean.supprimer(con, baseN2, baseDossier);
        }
    }


    /** Remplissage de l'ecriture de la classe "à nouveaux". */
    private void makeEcriture()
        throws SQLException
    {
        try {
            String codeJournal = "AN";
	    String libelleSAN = temp ? "S.A.N. Temporaire" : "S.A.N.";
            // The entry is placed in journal "AN" and dated dateANouveau; every line is added to
            // it in memory before any insert.
            ean = new Ecriture(codeJournal, dateANouveau);

            Statement stt = con.createStatement();

            // SOLDES DES COMPTES GENERAUX SAUF 41100000 ET 40100000
            String reqComptes15 =
                "select s.Numero_Compte, s.Total_Credit, s.Total_Debit from "+baseN1+".SOLDE_COMPTE s, "+
                baseDossier+".COMPTE c where c.Numero_Compte=s.Numero_Compte and s.Solde<>0"+
                " and c.Numero_Compte<>'41100000' and c.Numero_Compte<>'40100000'"+
                " and c.Type_Compte='G' "+
                "and (c.Numero_Compte like '1%' or c.Numero_Compte like '2%' "+
                "or c.Numero_Compte like '3%' or c.Numero_Compte like '4%' "+
                "or c.Numero_Compte like '5%')";
            // General accounts of classes 1 to 5 with a non-zero balance are selected. 41100000
            // and 40100000 are left out here, and client and supplier detail is copied line by
            // line further down.
            ResultSet rset = stt.executeQuery(reqComptes15);

            while(rset.next()) {
                double totalCredit = rset.getDouble("Total_Credit");
                double totalDebit = rset.getDouble("Total_Debit");

                Operation op = new Operation();
                op.setNumeroCompte(rset.getString("Numero_Compte"));
                op.setDateOp(dateANouveau);
                op.setLibelle(libelleSAN);

                // Only the net amount is carried, on one side. For example, credit 500 and debit
                // 200 give a credit of 300, and credit 200 and debit 500 give a debit of 300.
                // Equal totals fall to the else branch and give zero on both sides.
                if (totalCredit > totalDebit) {
                    op.setMontantC(totalCredit - totalDebit);
                    op.setMontantD(0);
                } else {
                    op.setMontantC(0);
                    op.setMontantD(totalDebit - totalCredit);
                }
                ean.addOp(op);
            }

	    // OPERATIONS NON LETTREES SUR COMPTES CLIENTS ET FOURNISSEURS
	    String reqOpTiers = "select o.* from " + baseDossier +
		".COMPTE c," + baseN1 +".OPERATION o " +
		"where o.Lettre='' and o.Numero_Compte=c.Numero_Compte and "+
		"(c.Type_Compte='C' or c.Type_Compte='F')";

	    // Each unlettered operation (Lettre='') on a client or supplier account is copied with its
	    // own date, label, due date and references, so open items keep their detail in the new
	    // year.
	    rset = stt.executeQuery(reqOpTiers);
	    while (rset.next()) {
		Operation op = new Operation();
                op.setNumeroCompte(rset.getString("Numero_Compte"));
                op.setDateOp(rset.getLong("Date_Op"));
		op.setLibelle(rset.getString("Libelle"));
                op.setMontantC(rset.getDouble("Montant_C"));
                op.setMontantD(rset.getDouble("Montant_D"));
		op.setDateEcheance(rset.getLong("Date_Echeance"));
		op.setRaccourci(rset.getString("Raccourci"));
		op.setType(rset.getString("Type"));
		op.setNumPiece(rset.getString("Num_Piece"));
		op.setContrepartie(rset.getString("Contrepartie"));

		ean.addOp(op);
	    }

            // CALCUL DU RESULTAT
            double solde6 = 0;
	    double solde7 = 0;

            String reqSolde6 = "select (sum(Total_Debit)-sum(Total_Credit)) from " + baseN1 +
                ".SOLDE_COMPTE where Numero_Compte like '6%'";
            // If no row matches, SUM is SQL NULL, and getDouble then returns 0.
            rset = stt.executeQuery(reqSolde6);
            if (rset.next())
                solde6 = rset.getDouble(1);

            String reqSolde7 = "select (sum(Total_Credit)-sum(Total_Debit)) from " + baseN1 +
                ".SOLDE_COMPTE where Numero_Compte like '7%'";
            rset = stt.executeQuery(reqSolde7);
            if (rset.next())
                solde7 = rset.getDouble(1);

            // A positive result is a profit credited to 12000000, and a negative one is a loss
            // debited there. For example, net products of 1000 and net charges of 700 give a
            // credit of 300.
            double resultat = solde7 - solde6;

            Operation op = new Operation();
            op.setNumeroCompte("12000000");	/* Compte resultat */
            op.setDateOp(dateANouveau);
            op.setLibelle(libelleSAN);

            if (resultat > 0)
                op.setMontantC(resultat);
            else if (resultat < 0)
                op.setMontantD(-resultat);

            // A zero result adds no line.
            if (resultat != 0)
                ean.addOp(op);
        }
        catch(SQLException sqle) {
            // The stack trace is printed and the exception rethrown, so the constructor fails.
            sqle.printStackTrace();
            throw sqle;
        }
    }
}
