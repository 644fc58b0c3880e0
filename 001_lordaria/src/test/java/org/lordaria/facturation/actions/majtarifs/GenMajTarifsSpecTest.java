/*
 * Raises P1's purchase price and checks the PDF report of client special prices that
 * GenMajTarifsSpec writes. Element=4 with Valeur=12 moves P1 from 10 to 12. C1's special price of
 * 15, a coefficient of 1.50, becomes 18.00 HT and 21.60 TTC at 20%, and the margin goes from 5.00
 * to 6.00. P2 is left out, and the footer shows the first nine digits of the SIRET.
 */
package org.lordaria.facturation.actions.majtarifs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lancer;
import static org.lordaria.BasesDeTest.textePdf;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

class GenMajTarifsSpecTest {

    @Test
    void nouveauPrixAchatGardeLeCoefficient() throws Exception
    {
        Session s = BasesDeTest.creer("lt10m");
        executer(s, "insert into DOSSIER (Dossier_Id, Raison_Sociale, Type_Societe, Num_SIRET) values (1, 'Société Test', 'SARL', '12345678900012')",
                "insert into @.TAUX_TVA (Code_TVA, Taux_TVA) values (2, 20)",
                "insert into @.FICHE_ARTICLE (Article_Id, Prix_Achat, Code_TVA) values ('P1', 10, 2), ('P2', 5, 2)",
                "insert into @.FICHE_CLIENT (Client_Id, Raison_Sociale) values ('C1', 'Client Un')",
                "insert into @.CLIENT_ARTICLE (Client_Id, Article_Id, Tarif) values ('C1', 'P1', 15), ('C1', 'P2', 9)");

        lancer(s, GenMajTarifsSpec.class, "Fichier=lt10_majtarifs.pdf", "Article=P1", "Element=4", "Valeur=12");

        String texte = textePdf("lt10_majtarifs.pdf", 1);
        assertTrue(texte.contains("P1 C1 Client Un 10.00 12.00 1.50 1.50 15.00 18.00 18.00 21.60 5.00 6.00"), texte);
        assertFalse(texte.contains("P2"), texte);
        assertTrue(texte.contains("SARL - immatriculée au RCS  123 456 789"), texte);
    }
}
