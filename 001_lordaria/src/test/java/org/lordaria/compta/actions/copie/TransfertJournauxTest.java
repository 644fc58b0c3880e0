/*
 * Moves VE entries from exercise 1 to exercise 2 with TransfertJournaux and checks both bases
 * afterwards. creer builds only one exercise base, so the second is installed from the same
 * script, and each account gets a balance row in both. Of the four entries booked, the lettered
 * and the reconciled ones are expected to stay behind, each counted under its own return key. The
 * other two land in the target base and leave the source.
 */
package org.lordaria.compta.actions.copie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lordaria.BasesDeTest.*;
import static org.lordaria.compta.EcrituresDeTest.*;

import java.sql.Connection;
import java.util.Map;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

class TransfertJournauxTest {

    static final String EXO = "lt4_transf_exo", EXO2 = "lt4_transf_exo2", DOSSIER = "lt4_transf_dossier";

    @Test
    void deplaceVersLExerciceSuivant() throws Exception
    {
        Session s = BasesDeTest.creer("lt4_transf");
        installer(s, EXO2, "exercice.sql");
        try (Connection con = s.getConnection(null))
        {
            exercice(con, 1, EXO);
            exercice(con, 2, EXO2);
            compte(con, DOSSIER, "53000000", "G", EXO, EXO2);
            compte(con, DOSSIER, "70600000", "G", EXO, EXO2);
            passer(con, EXO, DOSSIER, "VE", periode("1010"), 3, "53000000", "70600000", 100);
            int lettree = passer(con, EXO, DOSSIER, "VE", periode("1010"), 3, "53000000", "70600000", 10);
            executer(con, "update " + EXO + ".OPERATION set Lettre='A' where Num_Ecriture=?", lettree);
            int rapprochee = passer(con, EXO, DOSSIER, "VE", periode("1010"), 3, "53000000", "70600000", 20);
            executer(con, "insert into " + DOSSIER + ".LIGNE_RAPPROCHEMENT (Ligne_Rappro_Id, Op_Id, Nom_Base)"
                    + " select 1, min(Op_Id), ? from " + EXO + ".OPERATION where Num_Ecriture=?", EXO, rapprochee);
            // With November empty, this December entry checks that months keep their offset in the
            // target: October goes to January and December to March.
            passer(con, EXO, DOSSIER, "VE", periode("1210"), 3, "53000000", "70600000", 40);

            Map<String, String> retour = lancer(s, TransfertJournaux.class, "exercice_initial=1", "exercice_cible=2",
                    "journal_initial=VE", "journal_cible=VE", "extourne=Non", "choix=A", "periode_initiale=1010",
                    "periode_initiale_intervalle=1210", "interval=2", "periode_cible=0111");

            assertEquals("1", retour.get("status"));
            assertEquals("2", retour.get("nbreecriture"));
            assertEquals("4", retour.get("nbreoperation"));
            assertEquals("1", retour.get("nontransferer"));
            assertEquals("1", retour.get("nontransfererLR"));
            String periodes = "select count(*) from " + EXO2 + ".ECRITURE where Date_Ecriture=?";
            assertEquals(1, nombre(con, periodes, periode("0111")));
            assertEquals(1, nombre(con, periodes, periode("0311")));
            // The target holds the moved 100 and 40 debits, -140. The source keeps the 10 lettered
            // and the 20 reconciled, -30, in its 2 remaining entries.
            assertEquals(-140, solde(con, EXO2, "53000000"));
            assertEquals(-30, solde(con, EXO, "53000000"));
            assertEquals(2, nombre(con, "select count(*) from " + EXO + ".ECRITURE"));
        }
    }
}
