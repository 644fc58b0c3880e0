/*
 * Tests the periodic invoice upload MAJFactures against a local ServiceBoutique stub. preparer
 * seeds one site, a FACTU auto-update row and five invoices, and envoyees reads which invoices
 * have Envoyee_Au_Site=1. The first test runs against a closed port, which must fail and mark
 * nothing, then against the stub, which must send batches, mark the invoices, stamp Derniere_Maj
 * and keep one report. The second starts the job through go.sh in a child process and checks that
 * Arreter_MAJ stops it only for its own site. Both helpers share the static session, so preparer
 * must run before envoyees.
 */
package org.lordaria.webmanager.fonctions_periodiques;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lancer;
import static org.lordaria.BasesDeTest.valeur;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lordaria.BasesDeTest;
import org.lordaria.webmanager.modifications.Arreter_MAJ;

import boutique.ServiceBoutique;

class MAJFacturesTest {

    private static final String BASE = "lt11_dossier";
    /**
     * Set by preparer and read afterwards by envoyees and by the Arreter_MAJ calls.
     */
    private static Session session;

    /** Site 1 at url; three unsent invoices of three web orders, one sent already, one not from the web. */
    private static Connection preparer(String url) throws Exception
    {
        session = BasesDeTest.creer("lt11");
        executer(session, "insert into @.SITE_WEB values (1, '" + url + "')",
                "insert into @.MAJ_AUTO (Site_Id, Type_Maj) values (1, 'FACTU')");
        for (int i = 1; i <= 3; i++)
        {
            executer(session, "insert into @.CLIENT_WEB values (" + i + ", 'CLI" + i + "')",
                    "insert into @.COMMANDE_WEB (Com_Web_Id, Com_Site_Id, Client_Web_Id) values (" + i + ", 'CMD" + i + "', " + i + ")",
                    "insert into @.FACTURE (Facture_Id, Num_Entier, Com_Web_Id, Date_Facture) values (" + i + ", 'FA" + i + "', " + i + ", 1000)",
                    "insert into @.ARTICLE_FACTURE (Facture_Id, Reference, Quantite, Prix) values (" + i + ", 'ART" + i + "', 2, 50)");
        }
        // Invoice 4 is already sent, so it must not be resent. Invoice 5 has Com_Web_Id 0 and must
        // stay unsent, which is why the final list stops at 4.
        executer(session, "insert into @.FACTURE (Facture_Id, Num_Entier, Com_Web_Id, Envoyee_Au_Site) values (4, 'FA4', 1, 1), (5, 'FA5', 0, 0)");
        return session.getConnection(null);
    }

    private static String envoyees() throws Exception
    {
        // group_concat ordered by id gives "4" before any successful run and "1,2,3,4" after one.
        return valeur(session, "select group_concat(Facture_Id order by Facture_Id) from @.FACTURE where Envoyee_Au_Site=1");
    }

    @Test
    void envoieLesFacturesWebParLotsPuisLesMarque(@TempDir Path absdir) throws Exception
    {
        ServiceBoutique boutique = new ServiceBoutique(0);
        int ferme;
        // Binding port 0 takes a free port; closing it right away leaves a port where nothing
        // listens, so the first run cannot connect.
        try (ServerSocket s = new ServerSocket(0))
        {
            ferme = s.getLocalPort();
        }
        try (Connection con = preparer(boutique.getUrl()))
        {
            // The failed run must return false and mark nothing, so only the already-sent invoice
            // 4 is listed.
            assertFalse(new MAJFactures(2, 5000, 1).lancerMAJ("http://127.0.0.1:" + ferme + "/", absdir.toString(), "1", con, BASE, "1"));
            assertEquals("4", envoyees());

            assertTrue(new MAJFactures(2, 5000, 1).lancerMAJ(boutique.getUrl(), absdir.toString(), "1", con, BASE, "1"));

            // each invoice once, with its own order and articles, in batches of 2
            assertEquals(List.of(2, 1), boutique.envois.stream().map(lot -> lot.length).toList());
            // In each sent row, index 0 is the order reference and index 5 the invoice number.
            // Index 11 holds the articles, the first of which starts with its reference. The rows
            // are sorted because the test does not fix the order within the batches.
            assertEquals(List.of("CMD1 FA1 ART1", "CMD2 FA2 ART2", "CMD3 FA3 ART3"), boutique.envois.stream().flatMap(Arrays::stream)
                    .map(f -> (Object[]) f).map(f -> f[0] + " " + f[5] + " " + ((Object[]) ((Object[]) f[11])[0])[0]).sorted().toList());
            assertEquals("1,2,3,4", envoyees());
            // The successful run must stamp a positive Derniere_Maj on the auto-update row.
            assertTrue(Long.parseLong(valeur(session, "select Derniere_Maj from @.MAJ_AUTO")) > 0);
            // lenbRapports 1: only the newest report is kept
            File[] rapports = absdir.resolve("maj_automatiques").toFile().listFiles();
            assertEquals(1, rapports.length);
            String rapport = Files.readString(rapports[0].toPath());
            // The report must show 3 sends, 0 failures and the quoted invoice number FA3; the
            // report text is the failure message.
            assertTrue(rapport.contains("3 envoi(s), 0 echec(s)") && rapport.contains("'FA3'"), rapport);
        }
        finally
        {
            boutique.arreter();
        }
    }

    @Test
    void goShLanceLeTravailQuArreterMAJArrete(@TempDir Path dossier) throws Exception
    {
        // Install folder that holds maj_automatiques/go.sh; job.pid is read from there as well.
        String absdir = System.getProperty("lordaria.absdir");
        ServiceBoutique boutique = new ServiceBoutique(0);
        try (Connection con = preparer(boutique.getUrl()))
        {
            Path reglages = dossier.resolve("host.properties");
            // The child finds this file through -Dlordaria.host. It points to the central database
            // and names the same dossier base, dossier 1 and an interval of 1.
            Files.writeString(reglages, "jdbc.url=" + BasesDeTest.SERVEUR + "lt11_central\njdbc.user=root\njdbc.password=\n"
                    + "cookie.BaseDossier=" + BASE + "\ncookie.Dossier_Id=1\nmaj.intervalle=1\n");
            ProcessBuilder go = new ProcessBuilder("sh", absdir + "/maj_automatiques/go.sh", absdir, "lancerJob");
            // The child JVM gets the test classpath, and the java launcher reads JDK_JAVA_OPTIONS
            // to add the system property.
            go.environment().put("CLASSPATH", System.getProperty("java.class.path"));
            go.environment().put("JDK_JAVA_OPTIONS", "-Dlordaria.host=" + reglages);
            // go.sh must return 0 while the job keeps running; the job is then tracked by the pid
            // it wrote to job.pid.
            assertEquals(0, go.start().waitFor());
            ProcessHandle job = ProcessHandle.of(Long.parseLong(Files.readString(Path.of(absdir, "maj_automatiques/job.pid")).trim())).get();
            try
            {
                // Polls at most 100 times, 200 ms apart (about 20 seconds), until invoices 1 to 4
                // are marked.
                for (int i = 0; i < 100 && !"1,2,3,4".equals(envoyees()); i++)
                {
                    Thread.sleep(200);
                }
                assertEquals("1,2,3,4", envoyees());

                // Stopping site 2 must leave the job for site 1 alive after one second.
                lancer(session, Arreter_MAJ.class, "base=" + BASE, "site_id=2");
                Thread.sleep(1000);
                assertTrue(job.isAlive());

                lancer(session, Arreter_MAJ.class, "base=" + BASE, "site_id=1");
                // Stopping site 1 must end the job within 10 seconds; otherwise get throws
                // TimeoutException.
                job.onExit().get(10, TimeUnit.SECONDS);
            }
            finally
            {
                // Kills the job even when an assertion failed, so no child process outlives the
                // test.
                job.destroy();
            }
        }
        finally
        {
            boutique.arreter();
        }
    }
}
