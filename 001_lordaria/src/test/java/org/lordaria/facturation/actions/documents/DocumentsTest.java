package org.lordaria.facturation.actions.documents;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

class DocumentsTest
{
    private static Session s;

    @BeforeAll
    static void bases() throws Exception
    {
        s = BasesDeTest.creer("lt6");
        executer("insert into DOSSIER (Dossier_Id, Raison_Sociale, Num_SIRET) values (1, 'Emetteur SA', '12345678900012')",
                "insert into PARAM_DOSSIER (Dossier_Id, Imp_LCR) values (1, 1)",
                "insert into PAYS (Code_Pays, Nom_FR, Zone_UE) values ('FR', 'France', 1)",
                "insert into CIVILITE (Civ_Id) values (0)",
                "insert into lt6_dossier.MODE_REGLEMENT values ('LCR 30 jours', 'LCR')",
                "insert into lt6_dossier.TAUX_TVA (Code_TVA, Taux_TVA) values (1, 20)",
                "insert into lt6_dossier.FICHE_CLIENT (Client_Id, Nb_Ex) values ('C1', 1)");
    }

    private static void executer(String... requetes) throws Exception
    {
        try (Connection con = s.getConnection(null); Statement stt = con.createStatement())
        {
            for (String requete : requetes)
                stt.execute(requete);
        }
    }

    private static PdfTextExtractor lancer(Action action, String fichier, String... parametres) throws Exception
    {
        Map<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < parametres.length; i += 2)
            p.put(parametres[i], parametres[i + 1]);
        action.service(s, new ServletRequest(p), null);
        return new PdfTextExtractor(new PdfReader(System.getProperty("lordaria.absdir") + "/pdf/" + fichier));
    }

    @Test
    void factureSurDeuxPagesAvecReport() throws Exception
    {
        executer("insert into lt6_dossier.FACTURE (Facture_Id, Num_Entier, Client_Id, Raison_Sociale, Code_Pays, Code_Pays_Liv,"
                + " Mode_Reg, Regime_TVA, Directe, Echeance) values (1, 'F2603-0001', 'C1', 'Client SARL', 'FR', 'FR',"
                + " 'LCR 30 jours', 'G', 1, 1776168000000)",
                "insert into lt6_dossier.ARTICLE_FACTURE (Facture_Id, Type_Ligne, Reference, Designation, Quantite, Prix, Code_TVA,"
                + " Taux_TVA) select 1, 'L', concat('ART', seq), concat('Article ', seq), 1, 10, 1, 20 from seq_1_to_60");

        PdfTextExtractor pdf = lancer(new GenFacture(), "facture_x1.pdf", "Id_Facture", "x1", "Liste_Facture", "1",
                "Apercu", "1", "Date_Factu", "1773576000000", "MultiEx", "1");

        String page1 = pdf.getTextFromPage(1), page2 = pdf.getTextFromPage(2);
        assertTrue(page1.contains("F2603-0001") && page1.contains("15/03/2026") && page1.contains("Article 1"));
        int i = page1.indexOf("A reporter") + "A reporter".length();
        String report = page1.substring(i, page1.indexOf(".00", i) + 3).trim();
        // le report est le cumul des lignes de la page 1 : 10 par ligne
        int n = (int) Double.parseDouble(report) / 10;
        assertTrue(page1.contains("Article " + n + " ") && page2.contains("Article " + (n + 1) + " "));
        assertTrue(page2.contains("Report " + report) && page2.contains("Article 60"));
        assertTrue(page2.contains("Total HT 600.00") && page2.contains("Total TTC 720.00"));
        assertTrue(page2.contains("20 % 600.00 120.00") && page2.contains("LETTRE DE CHANGE"));
        // Nb_Ex 1 du client : deux exemplaires
        assertTrue(pdf.getTextFromPage(4).contains("Article 60"));
    }

    @Test
    void factureDeFraisDePortSeulsAvecTva() throws Exception
    {
        executer("insert into lt6_dossier.FACTURE (Facture_Id, Num_Entier, Code_Pays, Code_Pays_Liv, Mode_Reg, Regime_TVA, Directe,"
                + " Frais_Port, Taux_TVA_Port) values (2, 'F2603-0002', 'FR', 'FR', 'LCR 30 jours', 'G', 1, 10, 20)");

        String page = lancer(new GenFacture(), "facture_x2.pdf", "Id_Facture", "x2", "Liste_Facture", "2").getTextFromPage(1);

        assertTrue(page.contains("Frais De Livraison") && page.contains("TVA 2.00") && page.contains("Total TTC 12.00"));
    }

    @Test
    void avoirDeFraisDePortSeuls() throws Exception
    {
        executer("insert into lt6_dossier.AVOIR (Avoir_Id, Num_Entier, Code_Pays, Code_Pays_Liv, Regime_TVA, Frais_Port,"
                + " Taux_TVA_Port, Date_Avoir) values (3, 'A2603-0001', 'FR', 'FR', 'G', 10, 20, 1773576000000)");

        String page = lancer(new GenAvoir(), "avoir_x3.pdf", "Document_Id", "avoir_x3", "Avoir_Id", "3").getTextFromPage(1);

        assertTrue(page.contains("AVOIR") && page.contains("A2603-0001") && page.contains("15/03/2026"));
        assertTrue(page.contains("20 % 10.00 2.00") && page.contains("Total TTC 12.00"));
    }

    @Test
    void proformaAvecFraisDePort() throws Exception
    {
        executer("insert into lt6_dossier.PROFORMA (Proforma_Id, Num_Entier, Code_Pays, Code_Pays_Liv, Regime_TVA, Frais_Port,"
                + " Taux_TVA_Port) values (4, 'P2603-0001', 'FR', 'FR', 'G', 10, 20)",
                "insert into lt6_dossier.ARTICLE_PROFORMA (Proforma_Id, Type_Ligne, Designation, Quantite, Prix, Code_TVA, Taux_TVA)"
                + " values (4, 'L', 'Service', 2, 50, 1, 20)");

        String page = lancer(new GenProforma(), "proforma_x4.pdf", "Id_Proforma", "x4", "Liste_Proforma", "4").getTextFromPage(1);

        assertTrue(page.contains("PROFORMA") && page.contains("P2603-0001") && page.contains("Service"));
        assertTrue(page.contains("20 % 110.00 22.00") && page.contains("Total TTC 132.00"));
    }

    @Test
    void listeDesModeles() throws Exception
    {
        executer("insert into lt6_dossier.MODELE (Modele_Id, Reference_modele, Libelle_modele, Periodicite, Type_periodicite,"
                + " Type_contrat, Duree_contrat, Type_duree_contrat) values (5, 'MOD-A', 'Maintenance', 1, 3, 2, 12, 3)");

        String page = lancer(new GenPdfEtatModele(), "etatModele_x5.pdf", "id", "x5", "nbModele", "1", "Liste_Modele", "5")
                .getTextFromPage(1);

        assertTrue(page.contains("MOD-A") && page.contains("Maintenance") && page.contains("1 mois") && page.contains("12 mois"));
        assertTrue(page.contains("reconduction tacite") && page.contains("Emetteur SA"));
    }
}
