package org.lordaria.facturation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.experlog.openeas.api.Session;

/**
 * Rows for the tests, on the bases of a test session: "@." stands for its dossier base.
 */
public class SqlDeTest {

    public static void executer(Session s, String... requetes) throws Exception
    {
        try (Connection con = s.getConnection(null); Statement stt = con.createStatement())
        {
            for (String requete : requetes)
            {
                stt.execute(requete.replace("@.", s.getCookie().get("BaseDossier") + "."));
            }
        }
    }

    /** The rows of the query, each as its columns joined by "|". */
    public static List<String> lignes(Session s, String requete) throws Exception
    {
        List<String> lignes = new ArrayList<String>();
        try (Connection con = s.getConnection(null);
                ResultSet rs = con.createStatement().executeQuery(requete.replace("@.", s.getCookie().get("BaseDossier") + ".")))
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
}
