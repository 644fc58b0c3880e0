/*
 * Checks the customer and supplier payment code on one lt8r base seeded once in bases(). It covers
 * due-date spreading by CalculEcheance and CalculEcheanceFournisseur, and the PDF listings, refund
 * letters, remittance slips and payment slips. The seed holds client C1 and supplier F1 with
 * payments in several states, credit notes, settled due dates and bank journal BQ, plus identical
 * open due dates for clients and suppliers K1 to K5. PDF tests run an action through lancer() and
 * read back the text of a file named after the id parameter, so a second run overwrites what the
 * first wrote.
 */
package org.lordaria.facturation.reglements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lancer;
import static org.lordaria.BasesDeTest.textePdf;

import java.util.Map;

import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;
import org.lordaria.facturation.reglements.clients.CalculEcheance;
import org.lordaria.facturation.reglements.clients.GenPdfReglements;
import org.lordaria.facturation.reglements.clients.GenPdfRembourser;
import org.lordaria.facturation.reglements.clients.GenPdfRemise;
import org.lordaria.facturation.reglements.fournisseurs.CalculEcheanceFournisseur;
import org.lordaria.facturation.reglements.fournisseurs.GenPdfBordereau;
import org.lordaria.facturation.reglements.fournisseurs.GenPdfReglementsFournisseur;
import org.lordaria.util.tools.DateTime;

/** Customer and supplier payments on bases lt8r_*. */
class ReglementsTest {

    /**
     * Second argument of both due-date calculators, next to the base prefix lt8r.
     */
    private static final String D = "lt8r_dossier";
    /**
     * Shared by all tests. Rows inserted by lettreDeRemboursement and bordereauSansIban remain for
     * the tests run after them.
     */
    private static Session session;
    /**
     * Every seeded payment and document is dated MARS. AVRIL dates the remittance of payment 2 and
     * the later invoice FA002.
     */
    private static final long MARS = new DateTime(10, 3, 2026).getDateInMillis(),
            AVRIL = new DateTime(10, 4, 2026).getDateInMillis();

    @BeforeAll
    static void bases() throws Exception
    {
        session = BasesDeTest.creer("lt8r");
        executer(session, "insert into DOSSIER (Dossier_Id, Raison_Sociale, Ville) values (1, 'Lordaria SARL', 'Lyon')",
            "insert into PARAM_DOSSIER (Dossier_Id) values (1)",
            "insert into PAYS (Code_Pays, Nom_FR) values ('FR', 'France')");
        // Client payment 1 (CHQ001, 120, BNP) is open and not remitted, payment 2 (CHQ002, 80) was
        // remitted on AVRIL, and payment 3 (VIR003, 60) has Etat R. Payment 1 settles invoice
        // FA001's due date for 120. Supplier payments VF001 (90, linked to due date FF001) and
        // VF002 (45, Etat R) mirror them, and journal BQ carries the IBAN and BIC.
        executer(session, "insert into @.FICHE_CLIENT (Client_Id, Raison_Sociale) values ('C1', 'Dupont SA')",
            "insert into @.ADRESSE_CLIENT (Client_Id, Denomination, Adresse_1, Code_Postal, Ville, Code_Pays, Defaut_Fact)"
                + " values ('C1', 'Dupont SA', '1 rue Haute', '75001', 'Paris', 'FR', 1)",
            "insert into @.MODE_REGLEMENT values ('CHQ', 'Cheque'), ('VIR', 'Virement')",
            "insert into @.REGLEMENT_CLIENT (Reglement_Id, Date_Reg, Client_Id, Raison_Sociale, Num_Piece, Mode_Reglement, Montant,"
                + " Etat, Remis, Date_Remis, Journal_Banque, Banque_Client) values"
                + " (1, " + MARS + ", 'C1', 'Dupont SA', 'CHQ001', 'CHQ', 120, '', 0, 0, 'BQ', 'BNP'),"
                + " (2, " + MARS + ", 'C1', 'Dupont SA', 'CHQ002', 'CHQ', 80, '', 1, " + AVRIL + ", 'BQ', 'LCL'),"
                + " (3, " + MARS + ", 'C1', 'Dupont SA', 'VIR003', 'VIR', 60, 'R', 0, 0, 'BQ', '')",
            "insert into @.AVOIR (Avoir_Id, Num_Entier, Numero, Date_Avoir, Client_Id, Raison_Sociale, Montant_TTC, Montant_Restant)"
                + " values (1, 'AV001', 1, " + MARS + ", 'C1', 'Dupont SA', 30, 30)",
            "insert into @.FACTURE (Facture_Id, Num_Entier, Numero, Date_Facture, Client_Id) values (1, 'FA001', 1, " + MARS + ", 'C1')",
            "insert into @.ECHEANCE_CLIENT (Echeance_Id, Type, Provenance, Document_Id, Numero, Date_Echeance, Client_Id, Etat,"
                + " Mode_Reglement) values (1, 'Echeance', 'Facture', 1, 'FA001', " + MARS + ", 'C1', 'R', 'CHQ')",
            "insert into @.ECHEANCE_REGLEMENT_CLIENT (Reglement_Id, Echeance_Id, Montant) values (1, 1, 120)",
            "insert into @.FICHE_FOURNISSEUR (Fournisseur_Id, Raison_Sociale) values ('F1', 'Durand SAS')",
            "insert into @.REGLEMENT_FOURNISSEUR (Reglement_Id, Date_Reg, Fournisseur_Id, Raison_Sociale, Num_Piece, Mode_Reglement,"
                + " Montant, Etat, Remis, Date_Remis, Banque_Fournisseur) values"
                + " (1, " + MARS + ", 'F1', 'Durand SAS', 'VF001', 'VIR', 90, '', 0, 0, 'CIC'),"
                + " (2, " + MARS + ", 'F1', 'Durand SAS', 'VF002', 'VIR', 45, 'R', 0, 0, 'CIC')",
            "insert into @.AVOIR_FOURNISSEUR (Avoir_Id, Num_Entier, Numero, Date_Avoir, Fournisseur_Id, Raison_Sociale, Montant_TTC)"
                + " values (1, 'AVF001', 1, " + MARS + ", 'F1', 'Durand SAS', 15)",
            "insert into @.ECHEANCE_FOURNISSEUR (Echeance_Id, Type, Numero, Date_Echeance, Fournisseur_Id, Montant_Restant, Etat,"
                + " Mode_Reglement) values (1, 'Echeance', 'FF001', " + MARS + ", 'F1', 0, 'R', 'VIR')",
            "insert into @.ECHEANCE_REGLEMENT_FOURNISSEUR (Reglement_Id, Echeance_Id, Montant) values (1, 1, 90)",
            "insert into @.BANQUE (Code_Journal, Adresse, Code_Agence, Code_Guichet, Num_Compte, Cle_RIB, IBAN, BIC)"
                + " values ('BQ', 'Agence Lyon', '30004', '00001', '12345678901', '42', 'FR76', 'BNPAFRPP')");
        // open due dates for the spreading of a payment: client (or supplier) K, amounts by id
        String[][] echeances = {{"K1", "11", "25", "CHQ"}, {"K1", "12", "25", "CHQ"}, {"K1", "13", "25", "CHQ"}, {"K1", "14", "40", "VIR"},
            {"K2", "21", "30", "CHQ"}, {"K2", "22", "50", "CHQ"},
            {"K3", "31", "10", "CHQ"}, {"K3", "32", "30", "CHQ"}, {"K3", "33", "20", "CHQ"},
            {"K4", "41", "30", "CHQ"}, {"K4", "42", "30", "CHQ"},
            {"K5", "51", "30", "VIR"}, {"K5", "52", "20", "CHQ"}};
        // Each due date is inserted twice, once for a client and once for a supplier, with the
        // same id, number E plus id, amount and mode.
        for (String[] e : echeances)
        {
            // The due date is MARS plus the id in milliseconds, so date order is id order: 11
            // comes before 12, 12 before 13, and so on.
            String valeurs = " values (" + e[1] + ", 'Echeance', 'E" + e[1] + "', " + (MARS + Long.parseLong(e[1])) + ", '" + e[0]
                + "', " + e[2] + ", '" + e[3] + "')";
            executer(session, "insert into @.ECHEANCE_CLIENT (Echeance_Id, Type, Numero, Date_Echeance, Client_Id, Montant_Restant,"
                + " Mode_Reglement)" + valeurs, "insert into @.ECHEANCE_FOURNISSEUR (Echeance_Id, Type, Numero, Date_Echeance,"
                + " Fournisseur_Id, Montant_Restant, Mode_Reglement)" + valeurs);
        }
    }

    /** The amounts proposed for each due date of a client, "id=amount" in id order. */
    static String repartition(String client, String mode, String montant, String regle, String... ids)
    {
        CalculEcheance calcul = new CalculEcheance("lt8r", D, client, "", mode, montant, regle);
        // liste() runs before calcul(), which fills the imputed amounts read below. Each call
        // builds a fresh calculator on the shared base.
        calcul.liste();
        calcul.calcul();
        StringBuilder res = new StringBuilder();
        for (String id : ids)
        {
            // Parsing to double gives one form for the comparison, so an imputed 25 reads 25.0.
            res.append(res.length() > 0 ? " " : "").append(id + "=" + Double.parseDouble(calcul.getMontant_Impute(id)));
        }
        return res.toString();
    }

    /**
     * Once a combination of due dates matches, no second one sharing a due date is imputed: the
     * transfer's due date gets the 25 left.
     */
    @Test
    void calculEcheanceImputeUneSeuleCombinaison()
    {
        // K1 holds three CHQ due dates of 25 and one VIR due date of 40. Due dates 11, 12 and 13
        // take 25 each, 75 in all, and the remaining 25 of the 100 goes to 14, leaving 15 of it
        // open.
        assertEquals("11=25.0 12=25.0 13=25.0 14=25.0", repartition("K1", "CHQ", "100", "50", "11", "12", "13", "14"));
    }

    /** Exact match, then a combination, then greedy in date order, and other modes only after. */
    @Test
    void calculEcheanceOrdreDesPasses()
    {
        // K2: 50 equals due date 22 exactly, so 21 gets nothing even though it comes first by
        // date.
        assertEquals("21=0.0 22=50.0", repartition("K2", "CHQ", "50", "50", "21", "22"));
        // K3: no single due date is 50, but 32 and 33 add up to 30 + 20, so 31 and its 10 are
        // skipped.
        assertEquals("31=0.0 32=30.0 33=20.0", repartition("K3", "CHQ", "50", "50", "31", "32", "33"));
        // K4: 40 matches neither 30 nor 30 + 30, so it goes in date order: 30 to 41 and the last
        // 10 to 42.
        assertEquals("41=30.0 42=10.0", repartition("K4", "CHQ", "40", "40", "41", "42"));
        // K5: 51 is an exact 30 but is VIR, so the CHQ due date 52 takes its 20 first and 51 gets
        // only the remaining 10.
        assertEquals("51=10.0 52=20.0", repartition("K5", "CHQ", "30", "30", "51", "52"));
    }

    @Test
    void calculEcheanceFournisseur()
    {
        // Takes the same arguments as the client case and the same K1 due dates, read this time
        // from ECHEANCE_FOURNISSEUR.
        CalculEcheanceFournisseur calcul = new CalculEcheanceFournisseur("lt8r", D, "K1", "", "CHQ", "100", "50");
        calcul.liste();
        calcul.calcul();

        // Four rows, one per due date of K1. getValeur(4, 0) is 14, the latest due date, and each
        // row gets 25, as for the client.
        assertEquals(4, calcul.nombre());
        assertEquals("14", calcul.getValeur(4, 0));
        for (String id : new String[] {"11", "12", "13", "14"})
        {
            assertEquals(25.0, Double.parseDouble(calcul.getMontant_Impute(id)), id);
        }
    }

    /** Current payments within dates, with credit notes, detail and monthly subtotals; then the history. */
    @Test
    void listeDesReglementsClients() throws Exception
    {
        // C1 over March with detail and monthly subtotals. The open payment CHQ001, the credit
        // note AV001 and the invoice FA001 it settled all appear. VIR003, with Etat R, only shows
        // in the history run below.
        lancer(session, GenPdfReglements.class, "id=lt8r", "Date_Deb=" + new DateTime(1, 3, 2026).getDateInMillis(),
            "Date_Fin=" + new DateTime(31, 3, 2026).getDateInMillis(), "Client=C1", "Mode=", "Hist=false", "Detail=true",
            "Tri=Date", "Sous=true");
        String texte = textePdf("reglements_lt8r.pdf");
        assertTrue(texte.contains("CHQ001") && texte.contains("AV001") && texte.contains("FA001"), texte);
        assertFalse(texte.contains("VIR003"), texte);

        // Both dates at 0 and no client or mode. The history lists VIR003 but not the current
        // payment CHQ001.
        lancer(session, GenPdfReglements.class, "id=lt8r", "Date_Deb=0", "Date_Fin=0", "Client=", "Mode=", "Hist=true", "Detail=false",
            "Tri=Montant", "Sous=false");
        texte = textePdf("reglements_lt8r.pdf");
        assertTrue(texte.contains("VIR003") && !texte.contains("CHQ001"), texte);
    }

    /** A client filter naming no client file: no PDF, and the caller is told. */
    @Test
    void listeDesReglementsEchoueSansFicheClient() throws Exception
    {
        // C9 has no FICHE_CLIENT row, so service returns false instead of writing a PDF.
        assertFalse(new GenPdfReglements().service(session, new ServletRequest(Map.of("id", "lt8r", "Date_Deb", "0",
            "Date_Fin", "0", "Client", "C9", "Mode", "", "Hist", "false", "Detail", "false", "Tri", "Date", "Sous", "false")), null));
    }

    @Test
    void listeDesReglementsFournisseurs() throws Exception
    {
        // The same checks for suppliers, with id lt8rf writing reglements_lt8rf.pdf. VF001, the
        // credit note AVF001 and the due date FF001 it paid appear; VF002, with Etat R, does not.
        lancer(session, GenPdfReglementsFournisseur.class, "id=lt8rf", "Date_Deb=" + new DateTime(1, 3, 2026).getDateInMillis(),
            "Date_Fin=" + new DateTime(31, 3, 2026).getDateInMillis(), "Fournisseur=F1", "Mode=", "Hist=false",
            "Detail=true", "Tri=Fournisseur", "Sous=true");
        String texte = textePdf("reglements_lt8rf.pdf");
        assertTrue(texte.contains("VF001") && texte.contains("AVF001") && texte.contains("FF001"), texte);
        assertFalse(texte.contains("VF002"), texte);

        // History filtered on mode VIR lists VF002 and not VF001, although both are transfers.
        lancer(session, GenPdfReglementsFournisseur.class, "id=lt8rf", "Date_Deb=0", "Date_Fin=0", "Fournisseur=", "Mode=VIR",
            "Hist=true", "Detail=false", "Tri=Date", "Sous=false");
        texte = textePdf("reglements_lt8rf.pdf");
        assertTrue(texte.contains("VF002") && !texte.contains("VF001"), texte);
    }

    @Test
    void lettreDeRemboursement() throws Exception
    {
        // a later invoice of the same client, not paid by payment 1
        executer(session, "insert into @.FACTURE (Facture_Id, Num_Entier, Numero, Date_Facture, Client_Id) values (2, 'FA002', 2, " + AVRIL + ", 'C1')",
            "insert into @.ECHEANCE_CLIENT (Echeance_Id, Type, Provenance, Document_Id, Numero, Date_Echeance, Client_Id, Etat,"
                + " Mode_Reglement) values (2, 'Echeance', 'Facture', 2, 'FA002', " + AVRIL + ", 'C1', '', 'CHQ')");
        // The letter for payment 1 shows the client, the 12.50 refunded and FA001, the invoice
        // that payment settled. FA002, inserted just above and not linked to payment 1, must stay
        // out.
        lancer(session, GenPdfRembourser.class, "id=lt8r", "Reglement_Id=1", "Montant_Impute=12.50", "Motif=trop", "Mode_Reg=cheque");
        String texte = textePdf("rembourser_lt8r.pdf");
        assertTrue(texte.contains("Dupont SA") && texte.contains("12.50") && texte.contains("FA001") && !texte.contains("FA002"), texte);

        // A letter can also start from a credit note instead of a payment, and then names AV001.
        lancer(session, GenPdfRembourser.class, "id=lt8r", "Avoir_Id=1", "Montant_Impute=30", "Mode_Reg=virement");
        assertTrue(textePdf("rembourser_lt8r.pdf").contains("AV001"));
    }

    /** A new slip takes the listed payments not yet remitted; a reprint those remitted that day. */
    @Test
    void bordereauDeRemise() throws Exception
    {
        // Of payments 1, 2 and 3, only CHQ001 is printed, with its bank BNP and 120.00. CHQ002 was
        // already remitted, and VIR003 is left out too.
        lancer(session, GenPdfRemise.class, "id=lt8r", "Type_Reg=Cheque", "Journal=BQ", "Remis=0", "Liste=1,2,3");
        String texte = textePdf("remise_lt8r.pdf");
        assertTrue(texte.contains("CHQ001") && texte.contains("BNP") && texte.contains("120.00"), texte);
        assertFalse(texte.contains("CHQ002") || texte.contains("VIR003"), texte);

        // Remis=1 reprints by date. With an empty list it shows the payments remitted on AVRIL:
        // CHQ002, and not CHQ001.
        lancer(session, GenPdfRemise.class, "id=lt8r", "Type_Reg=Cheque", "Journal=BQ", "Remis=1", "Date_Remis=" + AVRIL, "Liste=");
        texte = textePdf("remise_lt8r.pdf");
        assertTrue(texte.contains("CHQ002") && !texte.contains("CHQ001"), texte);
    }

    @Test
    void bordereauDePaiement() throws Exception
    {
        // VF001 and VF002 add up to 90 + 45 = 135.00, and VF002 is listed even though its Etat is
        // R. The BIC comes from journal BQ.
        lancer(session, GenPdfBordereau.class, "id=lt8r", "Type_Reg=Virement", "Journal=BQ", "Remis=0", "Banque=true", "Liste_Reglement=1,2");
        String texte = textePdf("bordereau_lt8r.pdf");
        assertTrue(texte.contains("VF001") && texte.contains("VF002") && texte.contains("135.00") && texte.contains("BNPAFRPP"), texte);
    }

    /** A journal without bank details, or whose bank has no IBAN: the slip keeps its column titles. */
    @Test
    void bordereauSansIban() throws Exception
    {
        // BQ2 gets a BANQUE row with a null IBAN and BQ3 has no row at all. Both runs must still
        // print the FOURNISSEUR column title.
        executer(session, "insert into @.BANQUE (Code_Journal, Adresse, IBAN) values ('BQ2', 'Agence Paris', null)");
        for (String journal : new String[] {"BQ2", "BQ3"})
        {
            lancer(session, GenPdfBordereau.class, "id=lt8r", "Type_Reg=Virement", "Journal=" + journal, "Remis=0", "Banque=true",
                "Liste_Reglement=1");
            // The journal code serves as the assertion message, telling which of the two runs
            // failed.
            assertTrue(textePdf("bordereau_lt8r.pdf").contains("FOURNISSEUR"), journal);
        }
    }
}
