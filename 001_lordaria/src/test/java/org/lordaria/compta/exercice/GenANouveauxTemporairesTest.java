/*
 * Checks GenANouveauxTemporaires, which carries the balances of one exercise into the next as a
 * temporary opening entry in journal AN. The test installs exercice.sql for the second schema and
 * creates every account in both schemas. It then posts a sale and a purchase in the first schema,
 * runs the action twice and checks the second schema. Finally it checks the error raised for an
 * unknown target base.
 */
package org.lordaria.compta.exercice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.lordaria.BasesDeTest.*;
import static org.lordaria.compta.EcrituresDeTest.*;

import java.sql.Connection;
import java.sql.SQLException;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

class GenANouveauxTemporairesTest {

    static final String N1 = "lt4_an_exo", N2 = "lt4_an_exo2", DOSSIER = "lt4_an_dossier";

    @Test
    void ouvreLExerciceSuivantAvecLesSoldes() throws Exception
    {
        Session s = BasesDeTest.creer("lt4_an");
        installer(s, N2, "exercice.sql");
        try (Connection con = s.getConnection(null))
        {
            // The AN journal must exist in the dossier before the opening entry is posted into it.
            executer(con, "insert into " + DOSSIER + ".JOURNAL (Code_Journal, Type_Journal) values ('AN','AN')");
            // Each account exists in both exercise schemas, so the opening lines can post in the
            // second.
            compte(con, DOSSIER, "0CLI0001", "C", N1, N2);
            for (String numero : new String[] {"41100000", "51200000", "60100000", "70600000", "12000000"})
            {
                compte(con, DOSSIER, numero, "G", N1, N2);
            }
            // The sale of 120 debits the client and credits 70600000; the purchase of 30 debits
            // 60100000 and credits the bank.
            passer(con, N1, DOSSIER, "VE", periode("1010"), 3, "0CLI0001", "70600000", 120);
            passer(con, N1, DOSSIER, "AC", periode("1010"), 4, "60100000", "51200000", 30);

            String[] parametres = {"BaseN1=" + N1, "BaseN2=" + N2, "DateANouveau=" + periode("0111")};
            lancer(s, GenANouveauxTemporaires.class, parametres);
            lancer(s, GenANouveauxTemporaires.class, parametres);

            // the second run replaces the first: the bank, the open client line, the result
            assertEquals(1, nombre(con, "select count(*) from " + N2 + ".ECRITURE where Code_Journal='AN'"));
            assertEquals(3, nombre(con, "select count(*) from " + N2 + ".OPERATION"));
            // Result: 120 of sales less 30 of purchases gives a credit of 90 on 12000000. Income
            // and expense accounts are not carried over, so 70600000 opens at 0.
            assertEquals(90, nombre(con, "select Montant_C from " + N2 + ".OPERATION where Numero_Compte='12000000'"
                    + " and Libelle='S.A.N. Temporaire'"));
            // Solde is credit minus debit, so the client debited 120 opens at -120.
            assertEquals(-120, solde(con, N2, "0CLI0001"));
            assertEquals(30, solde(con, N2, "51200000"));
            assertEquals(0, solde(con, N2, "70600000"));

            // An unknown target base comes out as an SQLException with this message.
            SQLException erreur = assertThrows(SQLException.class, () -> lancer(s, GenANouveauxTemporaires.class,
                    "BaseN1=" + N1, "BaseN2=lt4_an_absente", "DateANouveau=0"));
            assertEquals("Base de donnees inconnue", erreur.getMessage());
        }
    }
}
