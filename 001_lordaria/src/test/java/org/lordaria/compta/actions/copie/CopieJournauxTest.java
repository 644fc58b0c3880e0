/*
 * Runs the CopieJournaux Action through lancer, as the host runs it, on entries booked with
 * passer. It checks both the counts handed back and the copied rows. copier puts five defaults
 * first (exercise 1 to 1, journal VE to OD, no reversal) and then appends each test's own
 * parameters. Choice A is used with periods alone, B with num1/num2 and C with date1/date2.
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
import org.lordaria.util.tools.DateTime;

class CopieJournauxTest {

    /**
     * These are the names creer derives from lt4_copie.
     */
    static final String EXO = "lt4_copie_exo", DOSSIER = "lt4_copie_dossier";
    Session s;
    Connection con;

    @BeforeEach
    void bases() throws Exception
    {
        s = BasesDeTest.creer("lt4_copie");
        con = s.getConnection(null);
        // Exercise number 1 is held in EXO; both exercice_initial=1 and exercice_cible=1 resolve
        // to it.
        exercice(con, 1, EXO);
        compte(con, DOSSIER, "53000000", "G", EXO);
        compte(con, DOSSIER, "70600000", "G", EXO);
    }

    @AfterEach
    void fermer() throws Exception
    {
        con.close();
    }

    Map<String, String> copier(String... parametres) throws Exception
    {
        String[] tous = new String[parametres.length + 5];
        System.arraycopy(new String[] {"exercice_initial=1", "exercice_cible=1", "journal_initial=VE", "journal_cible=OD",
                "extourne=Non"}, 0, tous, 0, 5);
        // Caller parameters come after the defaults. copieUnePeriodeEnExtourne repeats extourne
        // and expects its later Oui to apply.
        System.arraycopy(parametres, 0, tous, 5, parametres.length);
        return lancer(s, CopieJournaux.class, tous);
    }

    @Test
    void copieUnePeriodeEnExtourne() throws Exception
    {
        // October 31 (100) and October 5 (50) are debited to 53000000. The November entry of 7
        // lies outside the copied period.
        passer(con, EXO, DOSSIER, "VE", periode("1010"), 31, "53000000", "70600000", 100);
        passer(con, EXO, DOSSIER, "VE", periode("1010"), 5, "53000000", "70600000", 50);
        passer(con, EXO, DOSSIER, "VE", periode("1110"), 5, "53000000", "70600000", 7);

        Map<String, String> retour = copier("extourne=Oui", "choix=A", "periode_initiale=1010", "periode_cible=1110",
                "interval=0");

        // Two entries of two lines each give 4 operations.
        assertEquals("1", retour.get("status"));
        assertEquals("2", retour.get("nbreecriture"));
        assertEquals("4", retour.get("nbreoperation"));
        String copies = " from " + EXO + ".OPERATION o, " + EXO + ".ECRITURE e where o.Num_Ecriture=e.Num_Ecriture"
                + " and e.Code_Journal='OD' and Date_Ecriture=? and Numero_Compte='53000000'";
        // With reversal the copies swap sides, so the 100 and 50 debits come back as 150 of credit
        // on 53000000 and no debit.
        assertEquals(150, nombre(con, "select sum(Montant_C)" + copies, periode("1110")));
        assertEquals(0, nombre(con, "select sum(Montant_D)" + copies, periode("1110")));
        // the 31st lands on the last day of November, and the piece number is cleared
        assertEquals(new DateTime(30, 11, 2010).getDateInMillis(), (long) nombre(con, "select max(Date_Op)" + copies, periode("1110")));
        assertEquals(0, nombre(con, "select count(*)" + copies + " and Num_Piece<>''", periode("1110")));
        // The originals debit 157 and the reversed copies credit 150, so the balance is -7.
        assertEquals(-7, solde(con, EXO, "53000000"));
    }

    @Test
    void copieUnIntervalleDeMoisAvecUnMoisVide() throws Exception
    {
        passer(con, EXO, DOSSIER, "VE", periode("1010"), 3, "53000000", "70600000", 10);
        passer(con, EXO, DOSSIER, "VE", periode("1210"), 3, "53000000", "70600000", 20);

        // interval is the number of months from the first period to the last: October to December
        // gives 2. Each month keeps its offset from periode_cible.
        Map<String, String> retour = copier("choix=A", "periode_initiale=1010", "periode_initiale_intervalle=1210",
                "interval=2", "periode_cible=0111");

        assertEquals("2", retour.get("nbreecriture"));
        String od = "select count(*) from " + EXO + ".ECRITURE where Code_Journal='OD' and Date_Ecriture=?";
        // October lands in January 2011 and December in March. With only 2 entries copied in all,
        // the empty November leaves February with none.
        assertEquals(1, nombre(con, od, periode("0111")));
        assertEquals(1, nombre(con, od, periode("0311")));
        // The copied line keeps its day of the month: December 3 becomes March 3, 2011, the latest
        // Date_Op among the lines debited 20.
        assertEquals(new DateTime(3, 3, 2011).getDateInMillis(),
                (long) nombre(con, "select max(Date_Op) from " + EXO + ".OPERATION where Montant_D=20"));
    }

    @Test
    void choisitParNumerosEtParJours() throws Exception
    {
        // Entry numbers follow booking order, so amounts 1, 2 and 3 carry numbers 1, 2 and 3 on
        // days 5, 20 and 25.
        passer(con, EXO, DOSSIER, "VE", periode("1010"), 5, "53000000", "70600000", 1);
        passer(con, EXO, DOSSIER, "VE", periode("1010"), 20, "53000000", "70600000", 2);
        passer(con, EXO, DOSSIER, "VE", periode("1010"), 25, "53000000", "70600000", 3);

        // Bounds given high to low (3 then 2, and day 20 then 1) are still expected to select the
        // range between them.
        assertEquals("2", copier("choix=B", "num1=3", "num2=2", "periode_initiale=1010", "periode_cible=1010",
                "interval=0").get("nbreecriture"));
        assertEquals("2", copier("choix=C", "date1=20", "date2=1", "periode_initiale=1010", "periode_cible=1110",
                "interval=0").get("nbreecriture"));
        // numbers 2 and 3 by B, days 5 and 20 by C
        String debits = "select count(*) from " + EXO + ".OPERATION where Montant_D=?";
        // Each count is the VE original plus its copies. C reads only VE, so the OD copies made by
        // B are not copied again.
        assertEquals(2, nombre(con, debits, 1));
        assertEquals(3, nombre(con, debits, 2));
        assertEquals(2, nombre(con, debits, 3));
    }
}
