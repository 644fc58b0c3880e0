package org.lordaria.facturation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Properties;

import org.experlog.openeas.api.Lanceur;
import org.lordaria.BasesDeTest;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** Test rows written and read in the test bases, dates in epoch ms, Actions run, and the text of a PDF written in pdf/. */
public class Requetes {

    public static long ms(int annee, int mois, int jour)
    {
        return LocalDate.of(annee, mois, jour).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    public static void executer(String base, String... ordres) throws Exception
    {
        try (Connection con = DriverManager.getConnection(BasesDeTest.SERVEUR + base, "root", ""))
        {
            for (String ordre : ordres)
            {
                con.createStatement().executeUpdate(ordre);
            }
        }
    }

    /** The first column of the first row, or null. */
    public static String valeur(String base, String requete) throws Exception
    {
        try (Connection con = DriverManager.getConnection(BasesDeTest.SERVEUR + base, "root", "");
                ResultSet rs = con.createStatement().executeQuery(requete))
        {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Runs an Action through the host's runner, with its parameters as name=value. */
    public static void lancer(Properties reglages, Class<?> action, String... parametres) throws Exception
    {
        String[] args = new String[parametres.length + 1];
        args[0] = action.getName();
        System.arraycopy(parametres, 0, args, 1, parametres.length);
        Lanceur.lancer(reglages, args);
    }

    public static String textePdf(String fichier) throws Exception
    {
        PdfReader lecteur = new PdfReader(System.getProperty("lordaria.absdir") + "/pdf/" + fichier);
        StringBuilder texte = new StringBuilder();
        for (int page = 1; page <= lecteur.getNumberOfPages(); page++)
        {
            texte.append(new PdfTextExtractor(lecteur).getTextFromPage(page)).append('\n');
        }
        return texte.toString();
    }
}
