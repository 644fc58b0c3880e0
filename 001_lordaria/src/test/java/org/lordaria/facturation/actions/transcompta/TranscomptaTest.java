/*
 * Runs the accounting-transfer Actions that book client and supplier instalments, payments,
 * refunds and purchases, then reads the booked lines straight from the lt8t_exo database. bases()
 * builds one base for the class: the dossier's settlement accounts, an exercise on lt8t_exo
 * running from 1 January last year to the end of this year, accounts, clients, suppliers, a BQ
 * journal whose counterpart is 512, and the rows each test books by piece number. The dates mars
 * and avril fall in last year, inside the exercise, while ancien, in 2000, falls outside it. The
 * tests share these rows, so each books distinct pieces, and only sansExerciceRienNEstComptabilise
 * removes the exercise, then puts it back.
 */
package org.lordaria.facturation.actions.transcompta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lancer;
import static org.lordaria.BasesDeTest.valeur;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;
import org.lordaria.util.tools.DateTime;

/** The transcompta Actions on bases lt8t_*: one exercise covering last year and this one. */
class TranscomptaTest {

    /**
     * Prefix of the dossier's database, prepended to its tables in the inserts.
     */
    private static final String D = "lt8t_dossier.";
    private static Session session;
    private static long mars, avril;
    /**
     * The insert that creates the exercise, kept so that the test which deletes the exercise can
     * put it back.
     */
    private static String exercice;

    /** The lines booked under a piece: "account debit/credit", by account. */
    static String ecriture(String piece) throws Exception
    {
        StringBuilder lignes = new StringBuilder();
        // Opens its own JDBC connection to the exercise's database, outside the Session, and
        // closes it together with the statement.
        try (Connection con = DriverManager.getConnection(BasesDeTest.SERVEUR + "lt8t_exo", "root", "");
                PreparedStatement ps = con.prepareStatement(
                        "select Numero_Compte, Montant_D, Montant_C from OPERATION where Num_Piece=? order by Numero_Compte"))
        {
            ps.setString(1, piece);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                // Lines are sorted by account and joined by ", ", as in "411CLI 0.0/12.5, 658VE
                // 12.5/0.0"; a piece with no line gives the empty string.
                lignes.append(lignes.length() > 0 ? ", " : "").append(rs.getString(1) + " " + rs.getDouble(2) + "/" + rs.getDouble(3));
            }
        }
        return lignes.toString();
    }

    @BeforeAll
    static void bases() throws Exception
    {
        session = BasesDeTest.creer("lt8t");
        int an = LocalDate.now().getYear();
        mars = new DateTime(15, 3, an - 1).getDateInMillis();
        avril = new DateTime(10, 4, an - 1).getDateInMillis();
        // The exercise ends on 1 January of next year less one millisecond, the last instant of
        // this year.
        exercice = "insert into EXERCICE values (1, 1, 'lt8t_exo', " + new DateTime(1, 1, an - 1).getDateInMillis() + ", "
            + (new DateTime(1, 1, an + 1).getDateInMillis() - 1) + ")";
        // Year 2000, which no exercise covers; RF4 is dated then.
        long ancien = new DateTime(15, 3, 2000).getDateInMillis();
        // Instalment and payment rows with id 9 have nothing to regularise or refund and serve the
        // no-exercise test. FF2 carries a Remise of 10 and carriage of 10 at 20 for the breakdown
        // test.
        executer(session, "insert into PARAM_DOSSIER (Dossier_Id, Numero_Compte_Clients, Numero_Compte_Fournisseurs, Numero_Compte_Regul_VE,"
                + " Numero_Compte_Regul_AC, Numero_Compte_Achat_UE, Numero_Compte_Achat_I, Numero_Compte_Escompte_AC,"
                + " Numero_Compte_Port_AC) values (1, '411000', '401000', '658VE', '758AC', '607UE', '607I', '765', '6241')",
            exercice,
            "insert into " + D + "COMPTE (Numero_Compte, Intitule) values ('411CLI', 'Dupont'), ('401FOU', 'Durand'),"
                + " ('512', 'Banque'), ('607A', 'Achats 20'), ('607B', 'Achats 5,5'), ('607FAM', 'Achats famille'),"
                + " ('44566A', 'TVA 20'), ('44566B', 'TVA 5,5'), ('6241', 'Port'), ('658VE', 'Regul VE'), ('758AC', 'Regul AC')",
            "insert into " + D + "FICHE_CLIENT (Client_Id, Numero_Compte) values ('C1', '411CLI')",
            "insert into " + D + "FICHE_FOURNISSEUR (Fournisseur_Id, Numero_Compte) values ('F1', '401FOU')",
            "insert into " + D + "JOURNAL (Code_Journal, Contrepartie) values ('BQ', '512')",
            "insert into " + D + "ECHEANCE_CLIENT (Echeance_Id, Client_Id, Numero, Regulariser, Montant_Restant) values"
                + " (1, 'C1', 'E1', 12.5, 0), (2, 'C1', 'E2', 0, 7.25), (9, 'C1', 'E9', 0, 0)",
            "insert into " + D + "ECHEANCE_FOURNISSEUR (Echeance_Id, Fournisseur_Id, Numero, Regulariser) values"
                + " (1, 'F1', 'EF1', 3.1), (9, 'F1', 'EF9', 0)",
            "insert into " + D + "REGLEMENT_CLIENT (Reglement_Id, Date_Reg, Client_Id, Num_Piece, Montant, Regulariser) values"
                + " (1, " + mars + ", 'C1', 'R1', 0, 4.2), (2, " + mars + ", 'C1', 'R2', 0, 0),"
                + " (3, " + mars + ", 'C1', 'R3', 100, 0), (9, " + mars + ", 'C1', 'R9', 0, 0)",
            "insert into " + D + "REGLEMENT_FOURNISSEUR (Reglement_Id, Date_Reg, Fournisseur_Id, Num_Piece, Montant, Regulariser)"
                + " values (1, " + mars + ", 'F1', 'RF1', 0, 2.5), (2, " + mars + ", 'F1', 'RF2', 0, 0),"
                + " (3, " + mars + ", 'F1', 'RF3', 80, 0), (4, " + ancien + ", 'F1', 'RF4', 50, 0), (9, " + mars + ", 'F1', 'RF9', 0, 0)",
            "insert into " + D + "AVOIR (Avoir_Id, Num_Entier, Date_Avoir, Client_Id, Rembourser) values (1, 'AV1', " + mars + ", 'C1', 30)",
            "insert into " + D + "AVOIR_FOURNISSEUR (Avoir_Id, Num_Entier, Numero, Date_Avoir, Fournisseur_Id, Type_Achat, Total_HT,"
                + " Rembourser) values (1, 'AF1', 0, " + mars + ", 'F1', 'N', 0, 20), (2, 'AF2', 1, " + mars + ", 'F1', 'N', 40, 0)",
            "insert into " + D + "ARTICLE_AVOIR_FOURNISSEUR (Avoir_Id, Type_Ligne, Quantite, Prix, Taux_TVA) values (2, 'I', 1, 40, 20)",
            "insert into " + D + "TAUX_TVA (Code_TVA, Taux_TVA, Code_Pays, Compte_TVA_Achat, Compte_Achat) values"
                + " (1, 20, 'FR', '44566A', '607A'), (2, 5.5, 'FR', '44566B', '607B')",
            "insert into " + D + "FACTURE_FOURNISSEUR (Facture_Id, Num_Entier, Numero, Date_Facture, Fournisseur_Id, Type_Achat,"
                + " Total_HT, Remise, Frais_Port, Taux_TVA_Port) values (1, 'FF1', 1, " + mars + ", 'F1', 'N', 100, 0, 0, 0),"
                + " (2, 'FF2', 2, " + avril + ", 'F1', 'N', 120.05, 10, 10, 20)",
            "insert into " + D + "ARTICLE_FACTURE_FOURNISSEUR (Facture_Id, Type_Ligne, Reference, Quantite, Prix, Taux_TVA) values"
                + " (1, 'I', '', 2, 50, 20), (2, 'S', 'ART1', 3, 33.33, 20), (2, 'I', '', 1, 10.01, 20), (2, 'I', '', 1, 10.05, 5.5)",
            "insert into " + D + "FICHE_ARTICLE (Article_Id, Famille) values ('ART1', 'FAM')",
            "insert into " + D + "COMPTE_FAMILLE_ARTICLE (Famille, Code_TVA, Compte_Achat) values ('FAM', 1, '607FAM')");
    }

    @Test
    void regularisationsDEcheances() throws Exception
    {
        // Instalment 1 is regularised, the regularisation of instalment 2 is cancelled, and
        // supplier instalment 1 is regularised, all in journal OD.
        lancer(session, RegulariserEcheance.class, "Code_Journal=OD", "Echeance_Id=1");
        lancer(session, AnnulerRegulariserEcheance.class, "Code_Journal=OD", "Echeance_Id=2");
        lancer(session, RegulariserEcheanceFournisseur.class, "Code_Journal=OD", "Echeance_Id=1");

        // E1's 12.5 credits the client account and debits Regul_VE 658VE, while the cancellation
        // on E2 books its 7.25 the other way round.
        assertEquals("411CLI 0.0/12.5, 658VE 12.5/0.0", ecriture("E1"));
        assertEquals("411CLI 7.25/0.0, 658VE 0.0/7.25", ecriture("E2"));
        assertEquals("401FOU 3.1/0.0, 758AC 0.0/3.1", ecriture("EF1"));
        // The entry is dated the first day of the current month.
        assertEquals(String.valueOf(new DateTime(1, LocalDate.now().getMonthValue(), LocalDate.now().getYear()).getDateInMillis()),
                valeur(session, "select Date_Ecriture from lt8t_exo.ECRITURE e join lt8t_exo.OPERATION o using (Num_Ecriture) where Num_Piece='E1'"));
    }

    /** A customer payment's regularisation goes to the sales account (Regul_VE), as for instalments. */
    @Test
    void regularisationsDeReglements() throws Exception
    {
        lancer(session, RegulariserReglement.class, "Code_Journal=OD", "Reglement_Id=1");
        lancer(session, RegulariserReglementFournisseur.class, "Code_Journal=OD", "Reglement_Id=1");

        // R1's 4.2 debits the client and credits 658VE; RF1's 2.5 credits the supplier and debits
        // 758AC.
        assertEquals("411CLI 4.2/0.0, 658VE 0.0/4.2", ecriture("R1"));
        assertEquals("401FOU 0.0/2.5, 758AC 2.5/0.0", ecriture("RF1"));
    }

    @Test
    void remboursements() throws Exception
    {
        // Payment 2 refunds the Montant_Impute given. Credit note 1 is run with 0, and the test
        // expects its Rembourser of 30 to be booked, or 20 for AF1.
        lancer(session, Rembourser.class, "Code_Journal=BQ", "Reglement_Id=2", "Montant_Impute=15");
        lancer(session, Rembourser.class, "Code_Journal=BQ", "Avoir_Id=1", "Montant_Impute=0");
        lancer(session, RembourserFournisseur.class, "Code_Journal=BQ", "Reglement_Id=2", "Montant_Impute=16");
        lancer(session, RembourserFournisseur.class, "Code_Journal=BQ", "Avoir_Id=1", "Montant_Impute=0");

        // Client refunds debit 411CLI against bank account 512, the BQ journal's counterpart;
        // supplier refunds book the reverse.
        assertEquals("411CLI 15.0/0.0, 512 0.0/15.0", ecriture("R2"));
        assertEquals("411CLI 30.0/0.0, 512 0.0/30.0", ecriture("AV1"));
        assertEquals("401FOU 0.0/16.0, 512 16.0/0.0", ecriture("RF2"));
        assertEquals("401FOU 0.0/20.0, 512 20.0/0.0", ecriture("AF1"));
    }

    /** A bank deposit transferred twice books its payments once. */
    @Test
    void transfertDesReglementsClients() throws Exception
    {
        // R4 belongs to the deposit dated avril (Remis 1), whereas R3 has no deposit and is
        // transferred by its id.
        executer(session, "insert into " + D + "REGLEMENT_CLIENT (Reglement_Id, Date_Reg, Client_Id, Num_Piece, Montant, Remis,"
                + " Date_Remis) values (4, " + mars + ", 'C1', 'R4', 60, 1, " + avril + ")");
        lancer(session, TransfertReglements.class, "Code_Journal=BQ", "Reglement_Id=3");
        lancer(session, TransfertReglements.class, "Code_Journal=BQ", "Remis=1", "Date_Remis=" + avril);
        // The second run on the same deposit must not book R4 again, because a duplicate would add
        // a second 411CLI line to its piece.
        lancer(session, TransfertReglements.class, "Code_Journal=BQ", "Remis=1", "Date_Remis=" + avril);

        assertEquals("411CLI 0.0/100.0, 512 100.0/0.0", ecriture("R3"));
        assertEquals("1", valeur(session, "select Comptabilise from " + D + "REGLEMENT_CLIENT where Reglement_Id=3"));
        assertEquals("411CLI 0.0/60.0, 512 60.0/0.0", ecriture("R4"));
    }

    /** A payment whose date no exercise covers is neither booked nor marked. */
    @Test
    void transfertDesReglementsFournisseurs() throws Exception
    {
        // Liste passes both ids at once: RF3 is dated mars and RF4 falls in 2000.
        lancer(session, TransfertReglementsFournisseur.class, "Code_Journal=BQ", "Liste=3,4");

        assertEquals("401FOU 80.0/0.0, 512 0.0/80.0", ecriture("RF3"));
        assertEquals("", ecriture("RF4"));
        assertEquals("1", valeur(session, "select Comptabilise from " + D + "REGLEMENT_FOURNISSEUR where Reglement_Id=3"));
        assertEquals("0", valeur(session, "select Comptabilise from " + D + "REGLEMENT_FOURNISSEUR where Reglement_Id=4"));
    }

    @Test
    void transfertDesAchats() throws Exception
    {
        // Type_Periode=P with Periode=mars takes in the March documents, invoice FF1 and credit
        // note AF2.
        lancer(session, TransfertAchats.class, "Code_Journal=AC", "Type_Periode=P", "Periode=" + mars, "Fournisseur_Id=");

        // FF1 books 2 × 50 = 100 to 607A, the account of the 20% rate, 20 of VAT to 44566A and 120
        // credited to the supplier. Credit note AF2 books its 40 + 8 the other way.
        assertEquals("401FOU 0.0/120.0, 44566A 20.0/0.0, 607A 100.0/0.0", ecriture("FF1"));
        assertEquals("401FOU 48.0/0.0, 44566A 0.0/8.0, 607A 0.0/40.0", ecriture("AF2"));
        assertEquals("1", valeur(session, "select Transferee from " + D + "FACTURE_FOURNISSEUR where Facture_Id=1"));
        assertEquals("1", valeur(session, "select Transfere from " + D + "AVOIR_FOURNISSEUR where Avoir_Id=2"));
    }

    /**
     * Each line goes to its purchase account (a stock article through its family's account for its
     * VAT rate, other lines through the rate's account), the discount is taken off each account and
     * each VAT rate, and every amount is rounded to the cent.
     */
    @Test
    void ventilationDesAchatsParCompteEtTaux() throws Exception
    {
        // Type_Periode=D with a one-millisecond range starting at avril selects FF2 for supplier
        // F1.
        lancer(session, TransfertAchats.class, "Code_Journal=AC", "Type_Periode=D", "Date_Debut=" + avril, "Date_Fin=" + (avril + 1),
                "Fournisseur_Id=F1");

        // Trace: ART1's 3 × 33.33 = 99.99 goes to 607FAM, 10.01 to 607A and 10.05 to 607B. The
        // Remise of 10 leaves 90%: 89.991 → 89.99, 9.009 → 9.01, 9.045 → 9.05. The carriage of 10
        // goes to 6241. VAT at 20% on 89.99 + 9.01 + 10 is 21.8, and VAT at 5.5% on 9.05 is
        // 0.49775 → 0.5. The supplier total is 140.35.
        assertEquals("401FOU 0.0/140.35, 44566A 21.8/0.0, 44566B 0.5/0.0, 607A 9.01/0.0, 607B 9.05/0.0, 607FAM 89.99/0.0,"
                + " 6241 10.0/0.0", ecriture("FF2"));
    }

    /**
     * A row that no exercise covers is not booked, even by an Action that booked an earlier row:
     * each runs once on a row of nothing to book, then again on a real row once the exercise is gone.
     */
    @Test
    void sansExerciceRienNEstComptabilise() throws Exception
    {
        // Each case gives the Action instance, its id parameter, the id of a row with nothing to
        // book, and the id of a real row.
        Object[][] cas = {
            {new RegulariserEcheance(), "Echeance_Id", "9", "1"},
            {new AnnulerRegulariserEcheance(), "Echeance_Id", "9", "2"},
            {new RegulariserEcheanceFournisseur(), "Echeance_Id", "9", "1"},
            {new RegulariserReglement(), "Reglement_Id", "9", "1"},
            {new RegulariserReglementFournisseur(), "Reglement_Id", "9", "1"},
            {new Rembourser(), "Reglement_Id", "9", "2"},
            {new RembourserFournisseur(), "Reglement_Id", "9", "2"}};
        // The same instances run both rounds, so any state an Action keeps from its first call
        // carries into the second.
        for (Object[] c : cas)
        {
            ((Action) c[0]).service(session, requete(c[1] + "=" + c[2]), null);
        }
        // Counted after the first round, so only the second round is compared.
        String nbOperations = valeur(session, "select count(*) from lt8t_exo.OPERATION");
        executer(session, "delete from EXERCICE");
        try
        {
            for (Object[] c : cas)
            {
                ((Action) c[0]).service(session, requete(c[1] + "=" + c[3]), null);
            }
        }
        finally
        {
            // Restores the exercise even if a call throws, because the other tests share this
            // base.
            executer(session, exercice);
        }
        // Equal counts mean that no Action booked a line without an exercise.
        assertEquals(nbOperations, valeur(session, "select count(*) from lt8t_exo.OPERATION"));
    }

    private static ServletRequest requete(String parametre)
    {
        // Every request carries journal BQ and a Montant_Impute of 5 for the refund Actions; the
        // case's own parameter is added by splitting it at '='.
        Map<String, String> parametres = new HashMap<String, String>();
        parametres.put("Code_Journal", "BQ");
        parametres.put("Montant_Impute", "5");
        parametres.put(parametre.split("=")[0], parametre.split("=")[1]);
        return new ServletRequest(parametres);
    }
}
