/*
 * Exercises Ecriture and Operation directly against freshly built bases. Entries are booked with
 * passer or built by hand, then insertDB, loadEcriture and supprimer are checked through the rows
 * and balances they leave in ECRITURE, OPERATION, SOLDE_COMPTE and NB_OP_JOURNAUX. Each test
 * starts from bases that creer drops and rebuilds, so no test sees another's rows. The expected
 * balances read as credit minus debit: a client debited 120 shows -120.
 */
package org.lordaria.compta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.lordaria.BasesDeTest.*;
import static org.lordaria.compta.EcrituresDeTest.*;

import java.sql.Connection;
import java.sql.SQLException;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

class EcritureTest {

    /**
     * These must match the names creer derives from the prefix lt4_ecr (prefixe_exo,
     * prefixe_dossier).
     */
    static final String EXO = "lt4_ecr_exo", DOSSIER = "lt4_ecr_dossier";
    Connection con;

    @BeforeEach
    void bases() throws Exception
    {
        Session s = BasesDeTest.creer("lt4_ecr");
        con = s.getConnection(null);
        // Each account gets its balance row in EXO only. Client (C) and supplier (F) accounts are
        // checked against the collective accounts 41100000 and 40100000 created below.
        compte(con, DOSSIER, "0CLI0001", "C", EXO);
        compte(con, DOSSIER, "0FOU0001", "F", EXO);
        for (String numero : new String[] {"40100000", "41100000", "60100000", "70600000"})
        {
            compte(con, DOSSIER, numero, "G", EXO);
        }
    }

    @AfterEach
    void fermer() throws Exception
    {
        con.close();
    }

    @Test
    void uneEcritureDesequilibreeOuIncompleteNEstPasInscrite() throws Exception
    {
        long oct = periode("1010");
        Ecriture desequilibree = new Ecriture("VE", oct);
        desequilibree.addOp(new Operation(0, 0, "0CLI0001", 100, 0, "", "", "", "", "", "", oct, 0, 0));
        desequilibree.addOp(new Operation(0, 0, "70600000", 0, 90, "", "", "", "", "", "", oct, 0, 0));
        // With a debit of 100 against a credit of 90, insertDB is expected neither to throw nor to
        // write anything.
        desequilibree.insertDB(con, EXO, DOSSIER);
        Ecriture sansCompte = new Ecriture("VE", oct);
        sansCompte.addOp(new Operation(0, 0, "0CLI0001", 100, 0, "", "", "", "", "", "", oct, 0, 0));
        // Although this entry balances, the line with an empty account number is expected to keep
        // the whole entry out.
        sansCompte.addOp(new Operation(0, 0, "", 0, 100, "", "", "", "", "", "", oct, 0, 0));
        sansCompte.insertDB(con, EXO, DOSSIER);

        assertEquals(0, nombre(con, "select count(*) from " + EXO + ".ECRITURE"));
        assertEquals(0, nombre(con, "select count(*) from " + EXO + ".OPERATION"));
        assertEquals(0, solde(con, EXO, "0CLI0001"));
    }

    @Test
    void lesSoldesSuiventLesOperationsEtLesComptesCollectifs() throws Exception
    {
        int vente = passer(con, EXO, DOSSIER, "VE", periode("1010"), 3, "0CLI0001", "70600000", 120);
        passer(con, EXO, DOSSIER, "AC", periode("1010"), 3, "60100000", "0FOU0001", 50);
        // The sale debits the client 120, so 41100000 follows it at -120. The purchase credits the
        // supplier 50, so 40100000 shows +50.
        assertEquals(-120, solde(con, EXO, "41100000"));
        assertEquals(120, nombre(con, "select Total_Debit from " + EXO + ".SOLDE_COMPTE where Numero_Compte='0CLI0001'"));
        assertEquals(50, solde(con, EXO, "40100000"));

        Ecriture ecr = Ecriture.loadEcriture(vente, con, EXO);
        ecr.getOp(0).setMontantD(100.0);
        ecr.getOp(1).setMontantC(100.0);
        // Reinserting a loaded entry is expected to replace its old amounts, so the balances
        // become -100 rather than -220.
        ecr.insertDB(con, EXO, DOSSIER);
        assertEquals(-100, solde(con, EXO, "0CLI0001"));
        assertEquals(-100, solde(con, EXO, "41100000"));
        assertEquals(100, solde(con, EXO, "70600000"));

        // Deleting the sale undoes its amounts on every account it touched, while the purchase's
        // 50 on 0FOU0001 stays.
        ecr.supprimer(con, EXO, DOSSIER);
        assertEquals(0, solde(con, EXO, "41100000"));
        assertEquals(0, solde(con, EXO, "70600000"));
        assertEquals(50, solde(con, EXO, "0FOU0001"));
    }

    @Test
    void uneEcritureDeplaceeChangeDeCompteEtDeNumero() throws Exception
    {
        long oct = periode("1010"), nov = periode("1110");
        int vente = passer(con, EXO, DOSSIER, "VE", oct, 3, "0CLI0001", "70600000", 120);
        // This two-line entry gives OD in November 2 operations and entry number 1 before the
        // move.
        passer(con, EXO, DOSSIER, "OD", nov, 3, "60100000", "0FOU0001", 50);

        Ecriture ecr = Ecriture.loadEcriture(vente, con, EXO);
        ecr.setCodeJournal("OD");
        ecr.setDateEcriture(nov);
        // Moving the journal and the period takes the sale's two lines out of VE/October (0 left)
        // and adds them to OD/November (2+2=4). The entry is then numbered after the one already
        // there, hence 2.
        ecr.insertDB(con, EXO, DOSSIER);

        String nbOp = "select Nb_Op from " + EXO + ".NB_OP_JOURNAUX where Code_Journal=? and Periode=?";
        assertEquals(0, nombre(con, nbOp, "VE", oct));
        assertEquals(4, nombre(con, nbOp, "OD", nov));
        assertEquals(2, nombre(con, "select Numero from " + EXO + ".ECRITURE where Num_Ecriture=?", vente));
    }

    @Test
    void uneErreurDeLaBaseRemonteALAppelant() throws Exception
    {
        // This dossier base is never created, so statements aimed at it fail.
        String sansDossier = "lt4_ecr_sans_dossier";
        long oct = periode("1010");
        Ecriture nouvelle = new Ecriture("VE", oct);
        nouvelle.addOp(new Operation(0, 0, "0CLI0001", 100, 0, "", "", "", "", "", "", oct, 0, 0));
        nouvelle.addOp(new Operation(0, 0, "70600000", 0, 100, "", "", "", "", "", "", oct, 0, 0));
        // The SQLException is expected to reach the caller instead of being absorbed as in the
        // unbalanced case.
        assertThrows(SQLException.class, () -> nouvelle.insertDB(con, EXO, sansDossier));

        Ecriture stockee = Ecriture.loadEcriture(passer(con, EXO, DOSSIER, "VE", oct, 3, "0CLI0001", "70600000", 120), con, EXO);
        stockee.getOp(0).setMontantD(100.0);
        stockee.getOp(1).setMontantC(100.0);
        // The same holds for an entry already stored: updating it through insertDB must throw too.
        assertThrows(SQLException.class, () -> stockee.insertDB(con, EXO, sansDossier));
    }
}
