/*
 * Checks the export of intra-EU deliveries that GenExportIdep writes as a tab-separated file under
 * iobuffer, named by the FichierExport value the run returns. The first test ships one direct
 * invoice to Germany and compares the whole exported line, built from the invoice, the article's
 * weight and NC8 code, and the dossier's shipping settings. The second test shows that a run
 * failing on an empty Nature_Transaction_Expe leaves the invoice's Date_DEB at 0, so a later run
 * still exports it.
 */
package org.lordaria.facturation.actions.idep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lancer;
import static org.lordaria.BasesDeTest.valeur;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;
import org.lordaria.util.tools.DateTime;

class GenExportIdepTest {

    @Test
    void expeditionDUneFactureDirecteAvecLesParametresDuDossier() throws Exception
    {
        // Each test creates its own base, so the mark that one run leaves cannot reach the other
        // test.
        Session s = BasesDeTest.creer("lt10i");
        executer(s, "insert into DOSSIER (Dossier_Id, Code_Postal) values (1, '75001')",
                "insert into PARAM_DOSSIER (Dossier_Id, Code_Regime_Expe, Nature_Transaction_Expe, Conditions_Liv_Expe, Mode_Transport_Expe)"
                    + " values (1, 21, '12', 'EXW', 3)",
                "insert into PAYS (Code_Pays, Zone_UE) values ('DE', 1)",
                "insert into NOMENCLATURE_NC8 (Code_NC8, Libelle) values ('84713000', 'Ordinateurs')",
                "insert into @.OPTION_TAXATION (Code_Pays) values ('DE')",
                "insert into @.FICHE_ARTICLE (Article_Id, Poids_Net, Mesure_Poids, Code_NC8) values ('P1', 0.3, 'K', '84713000')",
                "insert into @.FACTURE (Facture_Id, Num_Entier, Numero, Date_Facture, Directe, Assujetti_TVA, Code_Pays_Liv, Num_TVA_Intra)"
                    + " values (1, 'F1', 1, " + DateTime.parseDate("2026:03:15", "yyyy:MM:dd") + ", 1, 1, 'DE', 'DE123')",
                "insert into @.ARTICLE_FACTURE (Facture_Id, Type_Ligne, Reference, Prix, Quantite) values (1, 'S', 'P1', 100, 3)");

        // The period covers the invoice's date, and the map the run returns gives the name of the
        // file written.
        String fichier = lancer(s, GenExportIdep.class, "Date_Debut=2026:01:01", "Date_Fin=2026:12:31", "Date_Reedition=0",
                "Type_Export=E").get("FichierExport");

        List<String> lignes = Files.readAllLines(Path.of(System.getProperty("lordaria.absdir"), "iobuffer", fichier));
        // Expected values: 3 × 100 gives 300,00; 3 × 0.3 kg prints as 0,900; the dossier's postal
        // code 75001 shows as 75; and the settings 21, '12', EXW and 3 follow, with '12' appearing
        // as the two fields 1 and 2.
        assertEquals(2, lignes.size());
        // 0.3 kg x 3 is 0.8999999999999999 in double
        assertEquals("DE\t300,00\t84713000\t\tOrdinateurs\t0,900\t300,00\t0,000\tDE\tDE123\tF1\tEUR\t300,00\t300,00"
                + "\t75\t21\t1\t2\tEXW\t3\t2", lignes.get(1));
    }

    @Test
    void unDossierSansNatureDeTransactionSignaleLEchecSansMarquerLaFacture() throws Exception
    {
        Session s = BasesDeTest.creer("lt10i_deb");
        executer(s, "insert into DOSSIER (Dossier_Id, Code_Postal) values (1, '75001')", "insert into PARAM_DOSSIER (Dossier_Id) values (1)",
                "insert into PAYS (Code_Pays, Zone_UE) values ('DE', 1)", "insert into @.OPTION_TAXATION (Code_Pays) values ('DE')",
                "insert into @.FACTURE (Facture_Id, Num_Entier, Numero, Date_Facture, Directe, Assujetti_TVA, Code_Pays_Liv)"
                    + " values (1, 'F1', 1, " + DateTime.parseDate("2026:03:15", "yyyy:MM:dd") + ", 1, 1, 'DE')",
                "insert into @.ARTICLE_FACTURE (Facture_Id, Type_Ligne, Reference, Prix, Quantite) values (1, 'S', 'P1', 100, 3)");
        // The same parameters serve both runs, so the second run differs only by the dossier's
        // updated setting.
        String[] parametres = {"Date_Debut=2026:01:01", "Date_Fin=2026:12:31", "Date_Reedition=0", "Type_Export=E"};

        // Nature_Transaction_Expe is still empty in the dossier's settings
        assertThrows(StringIndexOutOfBoundsException.class, () -> lancer(s, GenExportIdep.class, parametres));
        // Date_DEB is still 0 after the failure, so the invoice is not marked as declared and
        // stays eligible.
        assertEquals("0", valeur(s, "select Date_DEB from @.FACTURE"));
        // once it is filled in, the next run declares the invoice
        executer(s, "update PARAM_DOSSIER set Nature_Transaction_Expe='12'");
        String fichier = lancer(s, GenExportIdep.class, parametres).get("FichierExport");
        // Two lines, as in the first test, so this time the invoice is exported.
        assertEquals(2, Files.readAllLines(Path.of(System.getProperty("lordaria.absdir"), "iobuffer", fichier)).size());
    }
}
