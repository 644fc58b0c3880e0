/*
 * Checks that the ExecuteSql action, started through Lanceur with NomBase and NomScript arguments,
 * installs each MySQL script into its own fresh database. It also checks that a script path
 * leading outside the scripts folder fails with FileNotFoundException and creates no table. Tables
 * are counted from information_schema by nbTables, and the count is compared with the number of
 * "create table " texts in the script.
 */
package org.lordaria.util.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordaria.BasesDeTest.nombre;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.experlog.openeas.api.Lanceur;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

class ExecuteSqlTest {

    /**
     * Opens its own root connection to BasesDeTest.SERVEUR for the count and closes it right
     * after. The result is narrowed to int.
     */
    private static int nbTables(String base) throws Exception
    {
        try (Connection con = DriverManager.getConnection(BasesDeTest.SERVEUR, "root", ""))
        {
            return (int) nombre(con, "select count(*) from information_schema.tables where table_schema=?", base);
        }
    }

    @Test
    void installeChaqueScriptParLeLanceur() throws Exception
    {
        BasesDeTest.nouvelleBase("lt_exec_central");
        Properties reglages = BasesDeTest.reglages("lt_exec_central");
        for (String kind : new String[] {"central", "dossier", "exercice"})
        {
            String script = Files.readString(Path.of(System.getProperty("lordaria.absdir"), "database/mysql", kind + ".sql"));
            // The limit -1 keeps trailing empty pieces, so the piece count minus one equals the
            // matches: a script with three "create table " splits into four pieces.
            int attendu = script.split("create table ", -1).length - 1;
            BasesDeTest.nouvelleBase("lt_exec-" + kind);

            Lanceur.lancer(reglages, new String[] {ExecuteSql.class.getName(), "NomBase=lt_exec-" + kind, "NomScript=" + kind + ".sql"});

            // Guards against a script with no match, where 0 tables would otherwise pass the next
            // check.
            assertTrue(attendu > 0);
            assertEquals(attendu, nbTables("lt_exec-" + kind));
        }
    }

    @Test
    void refuseUnScriptHorsDuDossierDesScripts() throws Exception
    {
        BasesDeTest.nouvelleBase("lt_exec_refus");
        Properties reglages = BasesDeTest.reglages("lt_exec_refus");

        assertThrows(FileNotFoundException.class, () -> Lanceur.lancer(reglages,
                new String[] {ExecuteSql.class.getName(), "NomBase=lt_exec_refus", "NomScript=../../host.properties"}));
        // The refused call must leave the database it named empty.
        assertEquals(0, nbTables("lt_exec_refus"));
    }
}
