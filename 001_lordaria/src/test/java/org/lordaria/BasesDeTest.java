package org.lordaria;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.IntStream;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.AppConfiguration;
import org.experlog.openeas.api.Lanceur;
import org.experlog.openeas.api.Session;
import org.lordaria.util.actions.ExecuteSql;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * Builds fresh bases on the local MariaDB from the project's schema scripts, installed by
 * ExecuteSql: a central base, a dossier and an exercise, and a session whose cookies point at them.
 * Also what the tests share: SQL run and read back, Actions run as the host runs them, and the
 * text of a PDF written in pdf/.
 */
public class BasesDeTest {

    public static final String SERVEUR = "jdbc:mariadb://127.0.0.1:3306/";

    /** Drops and creates the database nom. */
    public static void nouvelleBase(String nom) throws Exception
    {
        try (Connection con = DriverManager.getConnection(SERVEUR, "root", ""); Statement stt = con.createStatement())
        {
            stt.execute("drop database if exists `" + nom + "`");
            stt.execute("create database `" + nom + "`");
        }
    }

    public static Properties reglages(String central)
    {
        Properties reglages = new Properties();
        reglages.setProperty("lordaria.absdir", System.getProperty("lordaria.absdir"));
        reglages.setProperty("jdbc.url", SERVEUR + central);
        reglages.setProperty("jdbc.user", "root");
        reglages.setProperty("jdbc.password", "");
        return reglages;
    }

    /**
     * Bases prefixe_central, prefixe_dossier and prefixe_exo, and the session registered under
     * the id prefixe (cookies Dossier_Id 1, BaseDossier, BaseExo).
     */
    public static Session creer(String prefixe) throws Exception
    {
        Map<String, String> cookie = new HashMap<String, String>();
        cookie.put("Dossier_Id", "1");
        cookie.put("BaseDossier", prefixe + "_dossier");
        cookie.put("BaseExo", prefixe + "_exo");
        cookie.put("Login", "test");
        cookie.put("User", "test");
        Session s = new Session(prefixe, new AppConfiguration(reglages(prefixe + "_central")), cookie);

        installer(s, prefixe + "_central", "central.sql");
        installer(s, prefixe + "_dossier", "dossier.sql");
        installer(s, prefixe + "_exo", "exercice.sql");
        return s;
    }

    /** A new base, built from the schema script. */
    public static void installer(Session s, String base, String script) throws Exception
    {
        nouvelleBase(base);
        lancer(s, ExecuteSql.class, "NomBase=" + base, "NomScript=" + script);
    }

    /** Runs the Action with the name=value parameters and returns what it handed back. */
    public static Map<String, String> lancer(Session s, Class<? extends Action> action, String... parametres) throws Exception
    {
        String[] args = new String[parametres.length + 1];
        args[0] = action.getName();
        System.arraycopy(parametres, 0, args, 1, parametres.length);
        return Lanceur.lancer(s, args).getAjouts();
    }

    /** Runs the statement with its ? values. */
    public static void executer(Connection con, String sql, Object... valeurs) throws SQLException
    {
        try (PreparedStatement ps = preparer(con, sql, valeurs))
        {
            ps.executeUpdate();
        }
    }

    /** The rows of the query, each as its columns joined by "|". */
    private static List<String> lignes(Connection con, String sql, Object... valeurs) throws SQLException
    {
        List<String> lignes = new ArrayList<String>();
        try (PreparedStatement ps = preparer(con, sql, valeurs); ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
            {
                StringBuilder ligne = new StringBuilder(String.valueOf(rs.getString(1)));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
                {
                    ligne.append('|').append(rs.getString(i));
                }
                lignes.add(ligne.toString());
            }
        }
        return lignes;
    }

    /** First column of the first row, 0 when there is no row. */
    public static double nombre(Connection con, String sql, Object... valeurs) throws SQLException
    {
        List<String> lignes = lignes(con, sql, valeurs);
        return lignes.isEmpty() ? 0 : Double.parseDouble(lignes.get(0));
    }

    private static PreparedStatement preparer(Connection con, String sql, Object... valeurs) throws SQLException
    {
        PreparedStatement ps = con.prepareStatement(sql);
        for (int i = 0; i < valeurs.length; i++)
        {
            ps.setObject(i + 1, valeurs[i]);
        }
        return ps;
    }

    /** Runs each statement on the session's bases: "@." stands for its dossier base. */
    public static void executer(Session s, String... ordres) throws Exception
    {
        try (Connection con = s.getConnection(null))
        {
            for (String ordre : ordres)
            {
                executer(con, dossier(s, ordre));
            }
        }
    }

    /** The rows of the query on the session's bases ("@." as above). */
    public static List<String> lignes(Session s, String requete) throws Exception
    {
        try (Connection con = s.getConnection(null))
        {
            return lignes(con, dossier(s, requete));
        }
    }

    /** The first row of the query on the session's bases. */
    public static String valeur(Session s, String requete) throws Exception
    {
        return lignes(s, requete).get(0);
    }

    private static String dossier(Session s, String sql)
    {
        return sql.replace("@.", s.getCookie().get("BaseDossier") + ".");
    }

    /** The text of the given pages (all when none is given) of a PDF written in pdf/. */
    public static String textePdf(String fichier, int... pages) throws Exception
    {
        PdfReader lecteur = new PdfReader(System.getProperty("lordaria.absdir") + "/pdf/" + fichier);
        if (pages.length == 0)
        {
            pages = IntStream.rangeClosed(1, lecteur.getNumberOfPages()).toArray();
        }
        StringBuilder texte = new StringBuilder();
        for (int page : pages)
        {
            texte.append(new PdfTextExtractor(lecteur).getTextFromPage(page)).append('\n');
        }
        return texte.toString();
    }
}
