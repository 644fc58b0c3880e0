package org.lordaria;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.experlog.openeas.api.AppConfiguration;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.actions.ExecuteSql;

/**
 * Builds fresh bases on the local MariaDB from the project's schema scripts, installed by
 * ExecuteSql: a central base, a dossier and an exercise, and a session whose cookies point at them.
 */
public class BasesDeTest {

    public static final String SERVEUR = "jdbc:mariadb://127.0.0.1:3306/";

    /** Drops and creates the database nom. */
    public static void nouvelleBase(String nom) throws Exception
    {
        try (Connection con = DriverManager.getConnection(SERVEUR, "root", ""); Statement stt = con.createStatement())
        {
            stt.execute("drop database if exists " + nom);
            stt.execute("create database " + nom);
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

    private static void installer(Session s, String base, String script) throws Exception
    {
        nouvelleBase(base);
        Map<String, String> parametres = new HashMap<String, String>();
        parametres.put("NomBase", base);
        parametres.put("NomScript", script);
        new ExecuteSql().service(s, new ServletRequest(parametres), null);
    }
}
