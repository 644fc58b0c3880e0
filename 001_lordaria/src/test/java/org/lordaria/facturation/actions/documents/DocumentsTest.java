/*
 * Generates the printable documents (invoice, credit note, proforma and the list of contract
 * models) through their Actions on one base shared by every test, then checks the text extracted
 * from the written PDFs. bases() fills the base once with the issuer, a country, a payment mode, a
 * VAT code at 20 and client C1. Each test then adds its own document under a distinct id, so the
 * tests can run in any order without clashing. The id parameter given to each Action, such as
 * Id_Facture=x1, is the suffix of the PDF file the test reads back page by page with textePdf.
 */
package org.lordaria.facturation.actions.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lancer;
import static org.lordaria.BasesDeTest.textePdf;
import static org.lordaria.BasesDeTest.valeur;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

class DocumentsTest
{
    /**
     * Static because bases() runs once for the class, so rows written by one test stay visible to
     * the others.
     */
    private static Session s;

    @BeforeAll
    static void bases() throws Exception
    {
        s = BasesDeTest.creer("lt6");
        // The dossier, the 'LCR 30 jours' payment mode, VAT code 1 at 20 and client C1 are
        // referenced by the documents that each test inserts.
        executer(s, "insert into DOSSIER (Dossier_Id, Raison_Sociale, Num_SIRET) values (1, 'Emetteur SA', '12345678900012')",
                "insert into PARAM_DOSSIER (Dossier_Id, Imp_LCR) values (1, 1)",
                "insert into PAYS (Code_Pays, Nom_FR, Zone_UE) values ('FR', 'France', 1)",
                "insert into CIVILITE (Civ_Id) values (0)",
                "insert into @.MODE_REGLEMENT values ('LCR 30 jours', 'LCR')",
                "insert into @.TAUX_TVA (Code_TVA, Taux_TVA) values (1, 20)",
                "insert into @.FICHE_CLIENT (Client_Id, Nb_Ex) values ('C1', 1)");
    }

    @Test
    void factureSurDeuxPagesAvecReport() throws Exception
    {
        // Sixty lines, one per value of seq_1_to_60, each 1 × 10 at 20%, so the invoice totals 600
        // HT, 120 VAT and 720 TTC and spreads over two pages.
        executer(s, "insert into @.FACTURE (Facture_Id, Num_Entier, Client_Id, Raison_Sociale, Code_Pays, Code_Pays_Liv,"
                + " Mode_Reg, Regime_TVA, Directe, Echeance) values (1, 'F2603-0001', 'C1', 'Client SARL', 'FR', 'FR',"
                + " 'LCR 30 jours', 'G', 1, 1776168000000)",
                "insert into @.ARTICLE_FACTURE (Facture_Id, Type_Ligne, Reference, Designation, Quantite, Prix, Code_TVA,"
                + " Taux_TVA) select 1, 'L', concat('ART', seq), concat('Article ', seq), 1, 10, 1, 20 from seq_1_to_60");

        lancer(s, GenFacture.class, "Id_Facture=x1", "Liste_Facture=1", "Apercu=1", "Date_Factu=1773576000000", "MultiEx=1");

        String page1 = textePdf("facture_x1.pdf", 1), page2 = textePdf("facture_x1.pdf", 2);
        assertTrue(page1.contains("F2603-0001") && page1.contains("15/03/2026") && page1.contains("Article 1"));
        // The carried amount is read from just after "A reporter" up to its first ".00", so "
        // 350.00" gives "350.00" after trim.
        int i = page1.indexOf("A reporter") + "A reporter".length();
        String report = page1.substring(i, page1.indexOf(".00", i) + 3).trim();
        // le report est le cumul des lignes de la page 1 : 10 par ligne
        int n = (int) Double.parseDouble(report) / 10;
        // With a carry of 350.00, the cast and the integer division give n = 35, so Article 35
        // must be on page 1 and Article 36 on page 2; the trailing space keeps "Article 3" from
        // matching "Article 35".
        assertTrue(page1.contains("Article " + n + " ") && page2.contains("Article " + (n + 1) + " "));
        // Page 2 must show the same amount after "Report" and still hold the last line.
        assertTrue(page2.contains("Report " + report) && page2.contains("Article 60"));
        assertTrue(page2.contains("Total HT 600.00") && page2.contains("Total TTC 720.00"));
        assertTrue(page2.contains("20 % 600.00 120.00") && page2.contains("LETTRE DE CHANGE"));
        // Nb_Ex 1 du client : deux exemplaires
        assertTrue(textePdf("facture_x1.pdf", 4).contains("Article 60"));
    }

    @Test
    void factureDeFraisDePortSeulsAvecTva() throws Exception
    {
        executer(s, "insert into @.FACTURE (Facture_Id, Num_Entier, Code_Pays, Code_Pays_Liv, Mode_Reg, Regime_TVA, Directe,"
                + " Frais_Port, Taux_TVA_Port) values (2, 'F2603-0002', 'FR', 'FR', 'LCR 30 jours', 'G', 1, 10, 20)");

        lancer(s, GenFacture.class, "Id_Facture=x2", "Liste_Facture=2");
        String page = textePdf("facture_x2.pdf", 1);

        // With no article lines, only the carriage of 10 at 20% makes up the invoice: VAT 2.00 and
        // 12.00 TTC.
        assertTrue(page.contains("Frais De Livraison") && page.contains("TVA 2.00") && page.contains("Total TTC 12.00"));
    }

    @Test
    void avoirDeFraisDePortSeuls() throws Exception
    {
        executer(s, "insert into @.AVOIR (Avoir_Id, Num_Entier, Code_Pays, Code_Pays_Liv, Regime_TVA, Frais_Port,"
                + " Taux_TVA_Port, Date_Avoir) values (3, 'A2603-0001', 'FR', 'FR', 'G', 10, 20, 1773576000000)");

        lancer(s, GenAvoir.class, "Document_Id=avoir_x3", "Avoir_Id=3");
        String page = textePdf("avoir_x3.pdf", 1);

        assertTrue(page.contains("AVOIR") && page.contains("A2603-0001") && page.contains("15/03/2026"));
        // The carriage alone forms the 20% base: 10.00 with 2.00 VAT, giving 12.00 TTC.
        assertTrue(page.contains("20 % 10.00 2.00") && page.contains("Total TTC 12.00"));
    }

    @Test
    void proformaAvecFraisDePort() throws Exception
    {
        executer(s, "insert into @.PROFORMA (Proforma_Id, Num_Entier, Code_Pays, Code_Pays_Liv, Regime_TVA, Frais_Port,"
                + " Taux_TVA_Port) values (4, 'P2603-0001', 'FR', 'FR', 'G', 10, 20)",
                "insert into @.ARTICLE_PROFORMA (Proforma_Id, Type_Ligne, Designation, Quantite, Prix, Code_TVA, Taux_TVA)"
                + " values (4, 'L', 'Service', 2, 50, 1, 20)");

        lancer(s, GenProforma.class, "Id_Proforma=x4", "Liste_Proforma=4");
        String page = textePdf("proforma_x4.pdf", 1);

        assertTrue(page.contains("PROFORMA") && page.contains("P2603-0001") && page.contains("Service"));
        assertTrue(page.contains("20 % 110.00 22.00") && page.contains("Total TTC 132.00"));
    }

    @Test
    void documentInconnuEnEchecEtConnexionRendue() throws Exception
    {
        // Counts the server's open connections to the lt6_central database. The same count after
        // three failed runs shows that each Action gave its connection back even when it threw.
        String connexions = "select count(*) from information_schema.PROCESSLIST where DB='lt6_central'";
        String avant = valeur(s, connexions);

        // Id 99 exists for none of the three document types, so each Action must throw.
        assertThrows(Exception.class, () -> lancer(s, GenFacture.class, "Id_Facture=x9", "Liste_Facture=99"));
        assertThrows(Exception.class, () -> lancer(s, GenAvoir.class, "Document_Id=avoir_x9", "Avoir_Id=99"));
        assertThrows(Exception.class, () -> lancer(s, GenProforma.class, "Id_Proforma=x9", "Liste_Proforma=99"));
        assertEquals(avant, valeur(s, connexions));
    }

    @Test
    void listeDesModeles() throws Exception
    {
        executer(s, "insert into @.MODELE (Modele_Id, Reference_modele, Libelle_modele, Periodicite, Type_periodicite,"
                + " Type_contrat, Duree_contrat, Type_duree_contrat) values (5, 'MOD-A', 'Maintenance', 1, 3, 2, 12, 3)");

        lancer(s, GenPdfEtatModele.class, "id=x5", "nbModele=1", "Liste_Modele=5");
        String page = textePdf("etatModele_x5.pdf", 1);

        // The test expects periodicity 1 with type 3 and duration 12 with type 3 to print as "1
        // mois" and "12 mois", contract type 2 as "reconduction tacite", and the issuer's name
        // taken from DOSSIER.
        assertTrue(page.contains("MOD-A") && page.contains("Maintenance") && page.contains("1 mois") && page.contains("12 mois"));
        assertTrue(page.contains("reconduction tacite") && page.contains("Emetteur SA"));
    }
}
