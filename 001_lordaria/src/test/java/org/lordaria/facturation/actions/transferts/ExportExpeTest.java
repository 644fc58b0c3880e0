/*
 * Checks two delivery-note exports against one base that all the tests in the class share. bases()
 * seeds an affaire, a web order and three validated notes dated around the start of the current
 * month. exporter() runs an action with fixed shipping parameters and returns the lines of the
 * file it wrote. ExportExpe writes semicolon-separated quoted fields ending with the country name;
 * ExportChronopost writes tab-separated fields with the country code, contact data and accent-free
 * names. The last test adds a note whose affaire has no civility and expects the Chronopost run to
 * throw an SQLException.
 */
package org.lordaria.facturation.actions.transferts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lancer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;
import org.lordaria.util.tools.DateTime;

class ExportExpeTest {

    /**
     * Opened once by bases() and reused by every test, so a row that one test inserts stays for
     * the tests run after it.
     */
    private static Session s;

    /**
     * Validated notes: BL1 (a business case) on the 1st of this month at midnight, BL2 (a web order
     * shipped by "Chrono") today at midnight, BL3 last month.
     */
    @BeforeAll
    static void bases() throws Exception
    {
        s = BasesDeTest.creer("lt9_expe");
        DateTime jour = new DateTime();
        long aujourdhui = jour.getDateInMillis();
        // Today's value is read before setDay(1) moves the same object to the 1st of the month.
        // BL3, dated premier - 1, falls one millisecond before that 1st, so a month export leaves
        // it out.
        jour.setDay(1);
        long premier = jour.getDateInMillis();
        executer(s, "insert into PAYS (Code_Pays, Nom_FR) values ('FR', 'France')", "insert into CIVILITE values (1, 'Mme')",
                "insert into UTILISATEUR (Utilisateur_Id, Login) values (1, 'vendeur')",
                "insert into @.AFFAIRE (Affaire_Id, Num_Entier, Client_Id, Util_C, Civ_Inter_Liv, Nom_Inter_Liv, Tel_Inter_Liv, Code_Pays_Liv)"
                        + " values (1, 'AC1', 'CL1', 1, 1, 'Dupré', '01 23 45 67 89', 'FR')",
                "insert into @.COMMANDE_WEB (Com_Web_Id, Com_Site_Id, Client_Web_Id, Mode_Expedition, Civ_Inter_Liv, Nom_Inter_Liv,"
                        + " Code_Pays_Liv) values (1, 'W1', 9, 'Chrono', 1, 'Léa', 'FR')",
                "insert into @.BON_LIVRAISON (Bon_Id, Num_Entier, Etat, Date_Liv, Affaire_Id, Com_Web_Id, Nom_Liv, Adresse_Liv, CP_Liv,"
                        + " Ville_Liv, Code_Pays_Liv) values (1, 'BL1', 'V', " + premier + ", 1, 0, 'Hélène Dupré', 'rue de l''Église', '75001',"
                        + " 'Paris', 'FR'), (2, 'BL2', 'V', " + aujourdhui + ", 0, 1, 'Léa', '1 quai', '69001', 'Lyon', 'FR'), (3, 'BL3', 'V', "
                        + (premier - 1) + ", 1, 0, 'X', '', '', '', 'FR')");
    }

    private static List<String> exporter(Action action, String periode) throws Exception
    {
        // Map.of gives an immutable map; the HashMap copy makes it mutable. The shipper is Chrono,
        // and Colis, Web and Affaire are all false.
        ServletRequest r = new ServletRequest(new HashMap<String, String>(Map.of("Periode", periode, "Expediteur", "Chrono",
                "Heure", "00:00", "Colis", "false", "Web", "false", "Affaire", "false")));
        assertTrue(action.service(s, r, null));
        assertEquals("", r.getAjouts().get("ActionError"));
        // The action reports the written file's name under FichierExport. The file is read from
        // the iobuffer folder under the lordaria.absdir system property.
        return Files.readAllLines(Path.of(System.getProperty("lordaria.absdir"), "iobuffer", r.getAjouts().get("FichierExport")));
    }

    @Test
    void exporteLesBonsValidesDepuisLeDebutDuMois() throws Exception
    {
        // Period M keeps BL1 and BL2, in that order, and drops BL3. The doubled quote in the SQL
        // gives rue de l'Église, and the last field is Nom_FR from PAYS, not the code FR.
        assertEquals(List.of("\"BL1\";\"\";\"Hélène Dupré\";\"rue de l'Église\";\"\";\"\";\"75001\";\"Paris\";\"France\"",
                "\"BL2\";\"\";\"Léa\";\"1 quai\";\"\";\"\";\"69001\";\"Lyon\";\"France\""), exporter(new ExportExpe(), "M"));
        // Period A is only checked to contain BL2, whatever else it lists.
        assertTrue(exporter(new ExportExpe(), "A").contains("\"BL2\";\"\";\"Léa\";\"1 quai\";\"\";\"\";\"69001\";\"Lyon\";\"France\""));
    }

    @Test
    void ecritLeFichierChronopostSansAccents() throws Exception
    {
        List<String> lignes = exporter(new ExportChronopost(), "M");

        assertEquals(2, lignes.size());
        // Tabs become | for the comparison. The name loses its accents but the address keeps É,
        // and the affaire supplies the phone, the number AC1 and the contact Mme Dupre.
        assertEquals("\"BL1\"|\"\"|\"Helene Dupre\"|\"rue de l'Église\"|\"\"|\"\"|\"75001\"|\"Paris\"|\"FR\"|\"01 23 45 67 89\"|\" \"|\"\"|\"AC1\"|0.1"
                + "|\"Mme Dupre\"", lignes.get(0).replace('\t', '|'));
        // BL2 comes from the web order rather than an affaire, so only the start of its line is
        // checked.
        assertTrue(lignes.get(1).startsWith("\"BL2\"\t\"\"\t\"Lea\"\t"));
    }

    @Test
    void signaleUnBonDontLAffaireNaPasDeCivilite() throws Exception
    {
        // BL4, shipped on 15 January 2020, belongs to an affaire whose contact has no civility
        executer(s, "insert into @.AFFAIRE (Affaire_Id, Num_Entier, Client_Id, Util_C, Code_Pays_Liv) values (2, 'AC2', 'CL2', 1, 'FR')",
                "insert into @.BON_LIVRAISON (Bon_Id, Num_Entier, Etat, Date_Liv, Affaire_Id, Code_Pays_Liv) values (4, 'BL4', 'V', "
                        + new DateTime(15, 1, 2020).getDateInMillis() + ", 2, 'FR')");

        // Only BL4 is dated 15 January 2020, so this range selects it alone. The missing civility
        // of affaire 2 is what the run must report as an SQLException.
        assertThrows(SQLException.class, () -> lancer(s, ExportChronopost.class, "Periode=dd", "Date_Debut=15/01/20", "Date_Fin=15/01/20",
                "Expediteur=Chrono", "Heure=00:00", "Colis=false", "Web=false", "Affaire=false"));
    }
}
