/*
 * Runs the SupJournaux Action, which deletes a journal's entries over one or more periods, and
 * checks the counts it returns and the rows left. Reconciled entries, marked by rapprocher with a
 * LIGNE_RAPPROCHEMENT row in the dossier base, are expected to be skipped and counted in
 * nontransfererLR. A lettered entry stops the whole run with status ecritureslettrees.
 */
package org.lordaria.compta.actions.copie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lordaria.BasesDeTest.*;
import static org.lordaria.compta.EcrituresDeTest.*;

import java.sql.Connection;
import java.util.Map;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

class SupJournauxTest {

    /**
     * These are the names creer derives from lt4_sup.
     */
    static final String EXO = "lt4_sup_exo", DOSSIER = "lt4_sup_dossier";
    Session s;
    Connection con;

    @BeforeEach
    void bases() throws Exception
    {
        s = BasesDeTest.creer("lt4_sup");
        con = s.getConnection(null);
        exercice(con, 1, EXO);
        compte(con, DOSSIER, "53000000", "G", EXO);
        compte(con, DOSSIER, "70600000", "G", EXO);
    }

    @AfterEach
    void fermer() throws Exception
    {
        con.close();
    }

    /** Reconciles the first line of the entry, as reconciliation line ligne. */
    void rapprocher(int ecriture, int ligne) throws Exception
    {
        // The row sits in the dossier base and points at the operation by Op_Id together with
        // Nom_Base, the exercise base that holds it.
        executer(con, "insert into " + DOSSIER + ".LIGNE_RAPPROCHEMENT (Ligne_Rappro_Id, Op_Id, Nom_Base)"
                + " select ?, min(Op_Id), ? from " + EXO + ".OPERATION where Num_Ecriture=?", ligne, EXO, ecriture);
    }

    long nbEcritures() throws Exception
    {
        // nombre returns count(*) as a double, hence the cast.
        return (long) nombre(con, "select count(*) from " + EXO + ".ECRITURE");
    }

    @Test
    void supprimeSaufLesEcrituresRapprochees() throws Exception
    {
        passer(con, EXO, DOSSIER, "VE", periode("1010"), 3, "53000000", "70600000", 100);
        passer(con, EXO, DOSSIER, "VE", periode("1010"), 4, "53000000", "70600000", 50);
        rapprocher(passer(con, EXO, DOSSIER, "VE", periode("1010"), 5, "53000000", "70600000", 20), 1);

        Map<String, String> retour = lancer(s, SupJournaux.class, "exercice_initial=1", "journal_initial=VE",
                "periode_initiale=1010", "interval=0", "choix=A");

        assertEquals("1", retour.get("status"));
        assertEquals("2", retour.get("nbreecriture"));
        // The two deleted entries had two lines each, which gives 4 operations.
        assertEquals("4", retour.get("nbreoperation"));
        assertEquals("1", retour.get("nontransfererLR"));
        assertEquals(1, nbEcritures());
        // Only the reconciled entry's 20 debit remains, shown as -20. The journal counter falls
        // from 6 to that entry's 2 lines.
        assertEquals(-20, solde(con, EXO, "53000000"));
        assertEquals(2, nombre(con, "select Nb_Op from " + EXO + ".NB_OP_JOURNAUX where Code_Journal='VE'"));
    }

    @Test
    void neSupprimeRienQuandUneEcritureEstLettree() throws Exception
    {
        passer(con, EXO, DOSSIER, "VE", periode("1010"), 3, "53000000", "70600000", 100);
        int lettree = passer(con, EXO, DOSSIER, "VE", periode("1010"), 4, "53000000", "70600000", 50);
        // Every line of the 50 entry gets the letter A.
        executer(con, "update " + EXO + ".OPERATION set Lettre='A' where Num_Ecriture=?", lettree);

        Map<String, String> retour = lancer(s, SupJournaux.class, "exercice_initial=1", "journal_initial=VE",
                "periode_initiale=1010", "interval=0", "choix=A");

        // One lettered entry blocks the whole deletion, so unlike the reconciled case even the
        // plain 100 entry stays.
        assertEquals("ecritureslettrees", retour.get("status"));
        assertEquals(2, nbEcritures());
    }

    @Test
    void compteLesRapprocheesDeChaqueMoisDUnIntervalle() throws Exception
    {
        passer(con, EXO, DOSSIER, "VE", periode("1010"), 3, "53000000", "70600000", 100);
        rapprocher(passer(con, EXO, DOSSIER, "VE", periode("1010"), 4, "53000000", "70600000", 50), 1);
        // Each reconciliation takes its own line number: 1 in October, 2 in November.
        rapprocher(passer(con, EXO, DOSSIER, "VE", periode("1110"), 4, "53000000", "70600000", 20), 2);

        // interval=1 spans October to November, and choice C with days 1 to 31 covers every day of
        // both months.
        Map<String, String> retour = lancer(s, SupJournaux.class, "exercice_initial=1", "journal_initial=VE",
                "periode_initiale=1010", "periode_initiale_intervalle=1110", "interval=1", "choix=C", "date1=1",
                "date2=31");

        assertEquals("1", retour.get("nbreecriture"));
        // The reconciled entries of both months add up to 2, while only the plain 100 entry is
        // deleted.
        assertEquals("2", retour.get("nontransfererLR"));
        assertEquals(2, nbEcritures());
    }
}
