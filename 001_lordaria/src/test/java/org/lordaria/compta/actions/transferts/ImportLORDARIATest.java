/*
 * Exercises the import of an oxf XML file into the lt5 test bases. importer writes three account
 * declarations and one AC entry into the iobuffer folder, then constructs ImportLORDARIA and
 * returns its ErrorLog, so the import has run by the time the constructor returns. bases registers
 * lt5_exo in EXERCICE with a start and end date, and the import checks operation dates against
 * them. The tests check that a valid entry creates its operations, balances and accounts, that an
 * unbalanced entry or bad dates and amounts leave no operation written, and that a missing file is
 * reported.
 */
package org.lordaria.compta.actions.transferts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.nombre;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;
import org.lordaria.util.tools.DateTime;

class ImportLORDARIATest {

    private static final String COMPTES = "<oxf>\n"
            + "<compte numero=\"60100000\" intitule=\"Achats\" type=\"G\"/>\n"
            + "<compte numero=\"44566000\" intitule=\"TVA déductible\" type=\"G\"/>\n"
            + "<compte numero=\"0FOURN01\" intitule=\"Fournisseur\" type=\"F\"/>\n";

    private Session session;

    @BeforeEach
    void bases() throws Exception
    {
        session = BasesDeTest.creer("lt5");
        // The dates go into the SQL as the values DateTime.parseDate returns.
        executer(session, "insert into EXERCICE (Dossier_Id, Num_Exercice, Nom_Base, Debut_Exercice, Fin_Exercice) values (1, 1, 'lt5_exo', "
                + DateTime.parseDate("01/01/2026", "dd/MM/yyyy") + ", " + DateTime.parseDate("31/12/2026", "dd/MM/yyyy") + ")");
    }

    /** Imports the given operations as one AC entry of March 2026; returns the report. */
    private ErrorLog importer(String operations) throws Exception
    {
        Files.writeString(Path.of(System.getProperty("lordaria.absdir"), "iobuffer", "lt5.oxf"),
                COMPTES + "<ecriture codeJournal=\"AC\" dateEcriture=\"01/03/2026\">\n" + operations + "</ecriture>\n</oxf>\n");
        // Arguments: the base prefix, the exercise schema, the file name in iobuffer, "0", and the
        // journal code.
        return new ImportLORDARIA("lt5", "lt5_exo", "lt5.oxf", "0", "AC").getErrorLog();
    }

    private double valeur(String sql) throws Exception
    {
        // Each read opens its own connection from the session and closes it.
        try (Connection con = session.getConnection(null))
        {
            return nombre(con, sql);
        }
    }

    @Test
    void importeLesEcrituresEtLesSoldes() throws Exception
    {
        ErrorLog log = importer("<operation dateOp=\"15/03/2026\" libelle=\"Facture 12\" numeroCompte=\"60100000\" montantD=\"100.50\" numPiece=\"F12\"/>\n"
                + "<operation dateOp=\"15/03/2026\" libelle=\"Facture 12\" numeroCompte=\"44566000\" montantD=\"20.10\" numPiece=\"F12\"/>\n"
                + "<operation dateOp=\"15/03/2026\" libelle=\"Facture 12\" numeroCompte=\"0FOURN01\" montantC=\"120.60\" numPiece=\"F12\" dateEcheance=\"15/04/2026\"/>\n");

        // The log text is passed as the failure message, so a failing run shows what the import
        // reported.
        assertEquals(0, log.getNbError(), log.toString());
        assertEquals(3, valeur("select count(*) from lt5_exo.OPERATION"));
        // Solde is credit minus debit, so the debit of 100.50 reads -100.5.
        assertEquals(-100.5, valeur("select Solde from lt5_exo.SOLDE_COMPTE where Numero_Compte='60100000'"));
        // The entry balances: debits of 100.50 + 20.10 = 120.60 against the supplier's credit.
        assertEquals(120.6, valeur("select Total_Credit from lt5_exo.SOLDE_COMPTE where Numero_Compte='0FOURN01'"));
        // The F account declared in COMPTES is created in the dossier with that type.
        assertEquals(1, valeur("select count(*) from lt5_dossier.COMPTE where Numero_Compte='0FOURN01' and Type_Compte='F'"));
    }

    @Test
    void ecritureDesequilibreeRienNestPasse() throws Exception
    {
        // Debits of 100 against credits of 90, so the entry does not balance.
        ErrorLog log = importer("<operation dateOp=\"15/03/2026\" numeroCompte=\"60100000\" montantD=\"100\"/>\n"
                + "<operation dateOp=\"15/03/2026\" numeroCompte=\"0FOURN01\" montantC=\"90\"/>\n");

        assertTrue(log.toString().contains("non \ufffdquilibr"), log.toString());
        assertEquals(0, valeur("select count(*) from lt5_exo.OPERATION"));
        // Even the accounts declared in COMPTES are not created, so declarations and entries are
        // written together or not at all.
        assertEquals(0, valeur("select count(*) from lt5_dossier.COMPTE"));
    }

    @Test
    void datesHorsExerciceEtMontantsMalFormesSontSignales() throws Exception
    {
        // The first date lies before the exercise, and the second amount has three decimals.
        ErrorLog log = importer("<operation dateOp=\"15/03/2025\" numeroCompte=\"60100000\" montantD=\"100\"/>\n"
                + "<operation dateOp=\"15/03/2026\" numeroCompte=\"0FOURN01\" montantC=\"100.001\"/>\n");

        // Both errors are reported, each with its file line, so the import does not stop at the
        // first one.
        assertTrue(log.toString().contains("ligne 6 : Date 15/03/2025 hors de l'exercice"), log.toString());
        assertTrue(log.toString().contains("ligne 7 : Montant '100.001' invalide"), log.toString());
        assertEquals(0, valeur("select count(*) from lt5_exo.OPERATION"));
    }

    @Test
    void fichierAbsentEstSignale() throws Exception
    {
        // No file was written under this name, which gives exactly one error naming it.
        ErrorLog log = new ImportLORDARIA("lt5", "lt5_exo", "lt5_absent.oxf", "0", "AC").getErrorLog();

        assertTrue(log.toString().contains("lt5_absent.oxf"), log.toString());
        assertEquals(1, log.getNbError(), log.toString());
    }
}
