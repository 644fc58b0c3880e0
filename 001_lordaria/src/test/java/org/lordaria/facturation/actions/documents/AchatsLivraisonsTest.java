/*
 * Generates supplier invoices, supplier credit notes, and preparation plus delivery notes as PDF,
 * then reads chosen pages with textePdf and checks headings, parties, lines and totals. bases
 * creates the lt7 bases once with the issuing dossier, a country and supplier F1. The last test
 * checks that generations for unknown ids throw and hand their connections back.
 */
package org.lordaria.facturation.actions.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

class AchatsLivraisonsTest
{
    /**
     * Shared by all tests; each test inserts its documents under its own ids.
     */
    private static Session s;

    @BeforeAll
    static void bases() throws Exception
    {
        s = BasesDeTest.creer("lt7");
        executer(s, "insert into DOSSIER (Dossier_Id, Raison_Sociale, Num_SIRET) values (1, 'Emetteur SA', '12345678900012')",
                "insert into PAYS (Code_Pays, Nom_FR) values ('FR', 'France')",
                "insert into @.FICHE_FOURNISSEUR (Fournisseur_Id, Raison_Sociale, Code_Postal, Ville)"
                + " values ('F1', 'Grossiste SA', '13000', 'Marseille')");
    }

    @Test
    void factureFournisseurAvecRemiseEscompteEtPort() throws Exception
    {
        // Invoice with a remise of 10 %, an escompte of 2 % and a port of 10 at 20 %; Date_Facture
        // is in milliseconds.
        executer(s, "insert into @.FACTURE_FOURNISSEUR (Facture_Id, Num_Entier, Date_Facture, Fournisseur_Id, Raison_Sociale,"
                + " Remise, Escompte, Frais_Port, Taux_TVA_Port) values (1, 'FF-104', 1773576000000, 'F1', 'Grossiste SA', 10, 2, 10, 20)",
                "insert into @.ARTICLE_FACTURE_FOURNISSEUR (Facture_Id, Ref_Ligne, Reference, Designation, Quantite, Prix,"
                + " Taux_TVA) values (1, 1, 'ART1', 'Vis inox', 10, 2, 20), (1, 2, 'ART2', 'Colle', 1, 80, 5.5)");

        // Id_Facture names the file facture_ff1.pdf; Liste_Facture gives invoice 1.
        lancer(s, GenFactureFournisseur.class, "Id_Facture=ff1", "Liste_Facture=1");
        String page = textePdf("facture_ff1.pdf", 1);

        assertTrue(page.contains("FACTURE FOURNISSEUR") && page.contains("FF-104") && page.contains("15/03/2026"));
        assertTrue(page.contains("Grossiste SA") && page.contains("13000 Marseille") && page.contains("Emetteur SA"));
        // Line amounts before the remise are 10 × 2 = 20 and 1 × 80 = 80.
        assertTrue(page.contains("ART1 Vis inox 10 2.00 20.00") && page.contains("ART2 Colle 1 80.00 80.00"));
        // remise de 10 % sur les lignes, port de 10 à 20 %, escompte de 2 % sur le TTC
        assertTrue(page.contains("5.5 % 72.00 3.96") && page.contains("20 % 28.00 5.60"));
        // HT is 72 + 28 = 100 and TTC is 100 + 3.96 + 5.60 = 109.56. Less 2 %, 109.56 × 0.98 =
        // 107.3688, printed as 107.37.
        assertTrue(page.contains("Total HT 100.00") && page.contains("Total TTC 109.56") && page.contains("Net à payer 107.37"));
    }

    @Test
    void avoirFournisseur() throws Exception
    {
        executer(s, "insert into @.AVOIR_FOURNISSEUR (Avoir_Id, Num_Entier, Fournisseur_Id, Raison_Sociale)"
                + " values (2, 'AF-7', 'F1', 'Grossiste SA')",
                "insert into @.ARTICLE_AVOIR_FOURNISSEUR (Avoir_Id, Reference, Designation, Quantite, Prix, Taux_TVA)"
                + " values (2, 'ART1', 'Vis inox', 5, 2, 20)");

        // Id_Avoir names the file avoir_af2.pdf; Liste_Avoir gives credit note 2.
        lancer(s, GenAvoirFournisseur.class, "Id_Avoir=af2", "Liste_Avoir=2");
        String page = textePdf("avoir_af2.pdf", 1);

        assertTrue(page.contains("AVOIR FOURNISSEUR") && page.contains("AF-7") && page.contains("Grossiste SA"));
        // 5 × 2 = 10 HT at 20 % gives a tax of 2 and a net of 12.
        assertTrue(page.contains("Vis inox") && page.contains("20 % 10.00 2.00") && page.contains("Net de l'avoir 12.00"));
    }

    @Test
    void bonDePreparationPuisBonDeLivraison() throws Exception
    {
        // A single parcel holds both lines, and only ART1 has a FICHE_ARTICLE row.
        executer(s, "insert into @.BON_LIVRAISON (Bon_Id, Num_Entier, Nom_Liv, CP_Liv, Ville_Liv, Code_Pays_Liv)"
                + " values (3, 'BL-0001', 'Client SARL', '69000', 'Lyon', 'FR')",
                "insert into @.FICHE_ARTICLE (Article_Id, Designation) values ('ART1', 'Vis inox')",
                "insert into @.ARTICLE_COM_CLIENT (Ligne_Id, Reference, Prix, Taux_TVA) values (31, 'ART1', 2, 20),"
                + " (32, 'ART2', 80, 20)",
                "insert into @.ARTICLE_BON_LIVRAISON (Bon_Id, Ref_Ligne, Quantite) values (3, 31, 10), (3, 32, 1)",
                "insert into @.COLIS (Colis_Id, Bon_Id, Ident_Suivi, Poids) values (1, 3, 'XY123', 2.5)",
                "insert into @.CONTENU_COLIS (Colis_Id, Ref_Ligne, Quantite) values (1, 31, 10), (1, 32, 1)");

        // Both notes go into one PDF: page 1 is the preparation note and page 2 the delivery note.
        // With Chiffre=1 the delivery note is priced, while the preparation page has no P.U.
        // column.
        lancer(s, GenBLBP.class, "Document_Id=blbp_x3", "Bon_Id=3", "Chiffre=1", "MultiEx=1");
        String preparation = textePdf("blbp_x3.pdf", 1), livraison = textePdf("blbp_x3.pdf", 2);
        assertTrue(preparation.contains("BL-0001") && preparation.contains("69000 Lyon") && preparation.contains("France"));
        // The parcel line joins COLIS (weight, tracking id) with CONTENU_COLIS (contents).
        assertTrue(preparation.contains("ART1 Vis inox 10") && preparation.contains("Colis 1 : 2.5 kg, suivi XY123 - ART1 x 10, ART2 x 1"));
        assertFalse(preparation.contains("P.U."));
        assertTrue(livraison.contains("BON DE LIVRAISON") && livraison.contains("ART1 Vis inox 10 2.00 20.00"));
        // Both lines are at 20 %: 10 × 2 + 80 = 100 HT, 20 of tax, and 120 in all.
        assertTrue(livraison.contains("20 % 100.00 20.00") && livraison.contains("Montant du bon 120.00"));

        // non chiffré, sans les coordonnées de l'émetteur sur le bon de livraison
        lancer(s, GenBLBP.class, "Document_Id=blbp_x3r", "Bon_Id=3", "Affichage=R");
        livraison = textePdf("blbp_x3r.pdf", 2);
        // The issuer still appears on the preparation page.
        assertTrue(textePdf("blbp_x3r.pdf", 1).contains("Emetteur SA") && livraison.contains("ART2"));
        assertFalse(livraison.contains("P.U.") || livraison.contains("120.00") || livraison.contains("Emetteur SA"));
    }

    @Test
    void documentInconnuEnEchecEtConnexionRendue() throws Exception
    {
        // Counts the open connections to lt7_central in the server's process list.
        String connexions = "select count(*) from information_schema.PROCESSLIST where DB='lt7_central'";
        String avant = valeur(s, connexions);

        // Id 99 exists nowhere, so both generations throw; the count taken afterwards must equal
        // the one taken before.
        assertThrows(Exception.class, () -> lancer(s, GenFactureFournisseur.class, "Id_Facture=ff_x9", "Liste_Facture=99"));
        assertThrows(Exception.class, () -> lancer(s, GenBLBP.class, "Document_Id=blbp_x9", "Bon_Id=99"));
        assertEquals(avant, valeur(s, connexions));
    }
}
