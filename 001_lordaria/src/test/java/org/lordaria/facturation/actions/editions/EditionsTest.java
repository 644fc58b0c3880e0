/*
 * Runs the sales and stock editions through their Actions and checks what they produce: a
 * tab-separated stock file, PDFs whose first page is read back as text, and the VAT totals that
 * DataJournalVentes builds. Each test gets a fresh lt10 base from bases(), with the dossier, two
 * VAT codes at 20, the clients' account 411000 and client C1 with its own account. document()
 * inserts invoices and credit notes, all dated JOUR, so PERIODE, the whole of 2026, takes them in.
 * pdf() runs an Action and reads the file named by its Fichier parameter.
 */
package org.lordaria.facturation.actions.editions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.textePdf;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;
import org.lordaria.util.tools.DateTime;

/**
 * The editions reports run by their Actions on fresh bases, and the slips of their data classes.
 */
class EditionsTest {

    /**
     * Root directory that the Actions write under; the stock file is read from its iobuffer
     * folder.
     */
    static final String ABSDIR = System.getProperty("lordaria.absdir");
    static final long JOUR = DateTime.parseDate("2026:03:15", "yyyy:MM:dd");
    static final String PERIODE = "Date_Debut=2026:01:01 Date_Fin=2026:12:31";

    private Session s;

    @BeforeEach
    void bases() throws Exception
    {
        // Recreated before each test, so no test sees another test's documents.
        s = BasesDeTest.creer("lt10");
        executer(s, "insert into DOSSIER (Dossier_Id, Raison_Sociale, Monnaie_Tenue) values (1, 'Société Test', 'EUR')",
                "insert into @.TAUX_TVA (Code_TVA, Taux_TVA) values (2, 20), (4, 20)",
                "insert into PARAM_DOSSIER (Dossier_Id, Numero_Compte_Clients) values (1, '411000')",
                "insert into @.FICHE_CLIENT (Client_Id, Raison_Sociale, Numero_Compte) values ('C1', 'Client Un', '411C1')");
    }

    /** Runs the Action with the parameters, separated by spaces. */
    void lancer(Class<? extends Action> action, String parametres) throws Exception
    {
        // The parameters come as one string split on single spaces, so an empty value such as
        // "Famille=" stays a parameter of its own.
        BasesDeTest.lancer(s, action, parametres.split(" "));
    }

    /** The first page of the PDF that the Action writes in its Fichier. */
    String pdf(Class<? extends Action> action, String parametres) throws Exception
    {
        lancer(action, parametres);
        // Pulls the Fichier value out of the parameters: "Fichier=lt10_detailcc.pdf
        // Date_Debut=..." gives "lt10_detailcc.pdf".
        return textePdf(parametres.replaceAll(".*Fichier=(\\S+).*", "$1"), 1);
    }

    /** An invoice (F) or credit note (A) for the client, numbered n, with its lines. */
    void document(String type, int n, String client, int editionTTC, double ht, double ttc, String... lignes) throws Exception
    {
        boolean f = type.equals("F");
        // For n = 1, type F and client C1, this inserts into FACTURE the values (1, JOUR, 1, 'F1',
        // 'C1', editionTTC, ht, ttc, 7); Util_R 7 is the user that the commercial test names
        // later.
        executer(s, "insert into @." + (f ? "FACTURE (Facture_Id, Date_Facture" : "AVOIR (Avoir_Id, Date_Avoir")
                + ", Numero, Num_Entier, Client_Id, Edition_TTC, Total_HT, Montant_TTC, Util_R) values ("
                + n + ", " + JOUR + ", " + n + ", '" + type + n + "', '" + client + "', " + editionTTC + ", " + ht + ", " + ttc + ", 7)");
        // Each ligne gives the reference and the price, as in "'P1', 10"; every line gets quantity
        // 1, VAT code 2 and rate 20.
        for (String ligne : lignes)
            executer(s, "insert into @.ARTICLE_" + (f ? "FACTURE (Facture_Id" : "AVOIR (Avoir_Id")
                    + ", Reference, Prix, Quantite, Code_TVA, Taux_TVA) values (" + n + ", " + ligne + ", 1, 2, 20)");
    }

    @Test
    void etatStockListeLesArticlesEnStock() throws Exception
    {
        executer(s, "insert into @.FICHE_ARTICLE (Article_Id, Designation, Marque, Prix_Achat_Der) values ('A1', 'Vis', 'Acme', 2.5), ('A2', 'Clou', 'Acme', 1)",
                "insert into @.STOCKS_ARTICLE (Article_Id, Stock_Init, Sorties, Com_Clients, Com_Fournisseurs) values ('A1', 10, 2, 3, 5), ('A2', 0, 0, 0, 0)");

        lancer(GenEtatStock.class, "Fichier=lt10_stock.txt Valorisation=dpa Famille= Sous_Famille= Marque= Stock_Entier=false " + PERIODE);

        List<String> lignes = Files.readAllLines(Path.of(ABSDIR, "iobuffer/lt10_stock.txt"));
        assertEquals(2, lignes.size());
        // A2, whose stock is all zero, yields no row, so the file holds a first line and A1's
        // line. The expected 8,0 is 10 initial less 2 issued, and 20,0 is 8 × 2,5, the
        // Prix_Achat_Der.
        assertEquals("A1\t\"Vis\"\t\"Acme\"\t20,0\t2,5\t8,0\t5,0\t10,0", lignes.get(1));
    }

    @Test
    void detailCCTotaliseParCompteClient() throws Exception
    {
        document("F", 1, "C1", 0, 100, 120);
        // C9 has no client card, and the test expects its invoice under the dossier's 411000
        // account.
        document("F", 2, "C9", 0, 50, 60);
        document("A", 3, "C1", 0, 10, 12);

        String texte = pdf(GenDetailCC.class, "Fichier=lt10_detailcc.pdf " + PERIODE);

        assertTrue(texte.contains("Journal des ventes en EUR"), texte);
        assertTrue(texte.contains("411000 50.00 10.00 60.00"), texte);
        // C1 nets its credit note against its invoice: 100 − 10 = 90 HT, 20 − 2 = 18 VAT, 120 − 12
        // = 108 TTC.
        assertTrue(texte.contains("411C1 90.00 18.00 108.00"), texte);
    }

    @Test
    void journalGardeLePortEgalAuxLignes() throws Exception
    {
        document("F", 1, "C1", 0, 20, 24, "'P1', 10");
        executer(s, "update @.FACTURE set Frais_Port=10, Taux_TVA_Port=20");

        DataJournalVentes djv = new DataJournalVentes(s, 0, JOUR);

        // The 20% base is the line of 10 plus the carriage of 10 at 20, which equals the invoice's
        // Total_HT of 20.
        assertEquals(20, djv.vtvasF.get(20.0).montantHT);
    }

    @Test
    void journalGardeLEscompteDeChaqueAvoir() throws Exception
    {
        document("A", 1, "C1", 0, 100, 120, "'P1', 100");
        document("A", 2, "C1", 0, 100, 120, "'P1', 100");
        executer(s, "update @.AVOIR set Escompte=2");

        DataJournalVentes djv = new DataJournalVentes(s, 0, JOUR);

        // Each credit note is 100 at 20%, or 120 TTC, less the Escompte of 2 taken as a
        // percentage: 120 × 0.98 = 117.6, and twice that is 235.2. The net in vtvasN is that
        // amount negated.
        assertEquals(235.2, djv.vtvasA.get(20.0).montantTTC);
        assertEquals(-235.2, djv.vtvasN.get(20.0).montantTTC);
    }

    @Test
    void palmaresArticleClasseParTotalHT() throws Exception
    {
        executer(s, "insert into @.FICHE_ARTICLE (Article_Id, Designation) values ('PA', 'Alpha'), ('PB', 'Beta')");
        document("F", 1, "C1", 0, 400, 480, "'PA', 100", "'PB', 300");
        document("F", 2, "C1", 1, 100, 120, "'PA', 120");
        document("A", 3, "C1", 0, 250, 300, "'PB', 250");

        String texte = pdf(GenPalmaresArticle.class, "Fichier=lt10_palmares_article.pdf Famille= Sous_Famille= Marque= " + PERIODE);

        // PA gets 100 from invoice 1 plus invoice 2, which is entered TTC (Edition_TTC 1), so its
        // 120 counts as 100 HT: quantity 2 and 200.00. PB gets 300 less the 250 credit note, so
        // 50.00 with quantity 1 − 1 = 0, and it ranks after PA.
        assertTrue(texte.matches("(?s).*PA Alpha 2 200.00\\s.*PB Beta 0 50.00.*"), texte);
    }

    @Test
    void palmaresClientDetailleParSousFamille() throws Exception
    {
        executer(s, "insert into @.FICHE_ARTICLE (Article_Id, Famille, Sous_Famille) values ('P1', 'FAM', 'SF1'), ('P2', 'FAM', 'SF2'), ('P3', 'FAM', 'SF3')");
        document("F", 1, "C1", 0, 60, 72, "'P1', 10", "'P2', 10", "'P3', 40");
        document("F", 2, "C1", 1, 40, 48, "'P3', 48");

        String texte = pdf(GenPalmaresClient.class,
                "Fichier=lt10_palmares_client.pdf Famille= Commercial= Type_Detail=S Tarifs_Spe=0 " + PERIODE);

        // Invoice 2 is entered TTC, so its 48 counts as 40 HT in SF3, giving 40 + 40 = 80. The
        // client totals 72 + 48 = 120 TTC and 60 + 40 = 100 HT.
        assertTrue(texte.matches("(?s).*C1 Client Un 120.00 100.00 FAM / SF1 10.00\\sFAM / SF2 10.00\\sFAM / SF3 80.00.*"), texte);
    }

    @Test
    void palmaresClientDUnCommercialParDate() throws Exception
    {
        executer(s, "insert into UTILISATEUR (Utilisateur_Id, Prenom, Nom) values (7, 'Jean', 'Dupont')");
        document("F", 1, "C1", 0, 100, 120);

        String texte = pdf(GenPalmaresClient.class,
                "Fichier=lt10_palmares_commercial.pdf Famille= Commercial=7 Type_Detail=D Tarifs_Spe=0 " + PERIODE);

        // Commercial=7 matches the Util_R of every invoice that document() writes, and
        // Type_Detail=D details the sales by date, here JOUR.
        assertTrue(texte.contains("Commercial : Jean Dupont"), texte);
        assertTrue(texte.contains("C1 Client Un 120.00 100.00 15/03/2026 100.00"), texte);
    }

    @Test
    void palmaresFournisseurNetDesAvoirs() throws Exception
    {
        executer(s, "insert into @.FICHE_FOURNISSEUR (Fournisseur_Id, Raison_Sociale) values ('F1', 'Fournisseur Un'), ('F2', 'Fournisseur Deux')",
                "insert into @.FICHE_ARTICLE (Article_Id, Famille) values ('P1', 'FAM'), ('P2', 'AUT')",
                "insert into @.FACTURE_FOURNISSEUR (Facture_Id, Numero, Date_Facture, Fournisseur_Id, Total_HT) values (1, 1, " + JOUR + ", 'F1', 100), (2, 2, " + JOUR + ", 'F2', 150)",
                "insert into @.ARTICLE_FACTURE_FOURNISSEUR (Facture_Id, Reference, Quantite, Prix, Taux_TVA) values (1, 'P1', 1, 100, 20), (2, 'P2', 1, 150, 5.5)",
                "insert into @.AVOIR_FOURNISSEUR (Avoir_Id, Numero, Date_Avoir, Fournisseur_Id, Total_HT, Montant_TTC) values (1, 1, " + JOUR + ", 'F1', 20, 24)",
                "insert into @.ARTICLE_AVOIR_FOURNISSEUR (Avoir_Id, Reference, Quantite, Prix, Taux_TVA) values (1, 'P1', 1, 20, 20)");

        String texte = pdf(GenPalmaresFournisseur.class, "Fichier=lt10_palmares_fournisseur.pdf Type_Detail=F " + PERIODE);

        // F2's 150 at 5.5% gives 158.25 TTC. F1 nets its credit note: 100 − 20 = 80 HT and 120 −
        // 24 = 96 TTC. F2 ranks first on the larger total.
        assertTrue(texte.matches("(?s).*F2 Fournisseur Deux 158.25 150.00 AUT 150.00\\sF1 Fournisseur Un 96.00 80.00 FAM 80.00.*"), texte);
    }
}
