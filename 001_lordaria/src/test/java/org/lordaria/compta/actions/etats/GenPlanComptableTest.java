/*
 * Prints the chart of accounts with GenPlanComptable into files under lordaria.absdir and reads
 * them back. PDFs are read through textePdf from pdf/, and the CSV as lines from iobuffer/. Before
 * each test the lt5 bases are rebuilt with a dossier row and three accounts: two general and one
 * client.
 */
package org.lordaria.compta.actions.etats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lancer;
import static org.lordaria.BasesDeTest.textePdf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

class GenPlanComptableTest {

    /**
     * This is the same directory BasesDeTest reads PDFs from; the CSV is looked for in its
     * iobuffer folder.
     */
    private static final String ABSDIR = System.getProperty("lordaria.absdir");
    private Session session;

    @BeforeEach
    void bases() throws Exception
    {
        session = BasesDeTest.creer("lt5");
        // un fax sans téléphone
        executer(session, "insert into DOSSIER (Dossier_Id, Raison_Sociale, Fax) values (1, 'Dossier Test', '0102030405')",
                "insert into lt5_dossier.COMPTE (Numero_Compte, Intitule, Type_Compte) values "
                    + "('60100000', 'Achats', 'G'), ('70100000', 'Ventes', 'G'), ('0CLIENT1', 'Client Un', 'C')");
    }

    @Test
    void planDuDossierEnPdf() throws Exception
    {
        // sortie=2 gives a PDF and plan=2 the dossier's own accounts. The header is expected to
        // show the fax even though no phone is set.
        lancer(session, GenPlanComptable.class, "sortie=2", "plan=2", "choix=0", "Fichier=lt5_plan.pdf");
        String texte = textePdf("lt5_plan.pdf");
        assertTrue(texte.contains("Fax: 0102030405"), texte);
        assertTrue(texte.contains("60100000") && texte.contains("Client Un"), texte);
    }

    @Test
    void planDuDossierEnCsv() throws Exception
    {
        lancer(session, GenPlanComptable.class, "sortie=1", "plan=2", "choix=3", "Fichier=lt5_plan.csv");
        List<String> lignes = Files.readAllLines(Path.of(ABSDIR, "iobuffer", "lt5_plan.csv"));
        // choix=3 is expected to leave out the client account. The lines are tab-separated, with
        // the title quoted and the last column empty.
        assertEquals(List.of("Compte\tIntitulé\tType\tContrepartie", "60100000\t\"Achats\"\tG\t", "70100000\t\"Ventes\"\tG\t"), lignes);
    }

    @Test
    void planGeneralEnPdf() throws Exception
    {
        // plan=1 prints the general chart, checked by section headings that none of the accounts
        // inserted above supply.
        lancer(session, GenPlanComptable.class, "sortie=2", "plan=1", "Fichier=lt5_pcg.pdf");
        String texte = textePdf("lt5_pcg.pdf");
        assertTrue(texte.contains("PLAN COMPTABLE GENERAL") && texte.contains("Comptes de capitaux")
                && texte.contains("Comptes de produits"), texte);
    }
}
