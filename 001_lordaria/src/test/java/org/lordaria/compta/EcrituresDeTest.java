package org.lordaria.compta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.BasesDeTest;
import org.lordaria.util.actions.ExecuteSql;
import org.lordaria.util.tools.DateTime;

/**
 * Rows the accounting tests need, entries booked through Ecriture and Operation, and Actions run
 * as the host runs them.
 */
public class EcrituresDeTest {

    public static void executer(Connection con, String sql, Object... valeurs) throws SQLException
    {
        try (PreparedStatement ps = con.prepareStatement(sql))
        {
            for (int i = 0; i < valeurs.length; i++)
            {
                ps.setObject(i + 1, valeurs[i]);
            }
            ps.executeUpdate();
        }
    }

    /** First column of the first row, 0 when there is no row. */
    public static double nombre(Connection con, String sql, Object... valeurs) throws SQLException
    {
        try (PreparedStatement ps = con.prepareStatement(sql))
        {
            for (int i = 0; i < valeurs.length; i++)
            {
                ps.setObject(i + 1, valeurs[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getDouble(1) : 0;
        }
    }

    public static double solde(Connection con, String base, String compte) throws SQLException
    {
        return nombre(con, "select Solde from " + base + ".SOLDE_COMPTE where Numero_Compte=?", compte);
    }

    /** A period given as MMyy, as the pages send it. */
    public static long periode(String mmyy)
    {
        return DateTime.parseDate(mmyy, "MMyy");
    }

    /** Exercise num of dossier 1, held in base. */
    public static void exercice(Connection con, int num, String base) throws SQLException
    {
        executer(con, "insert into EXERCICE (Dossier_Id, Num_Exercice, Nom_Base) values (1,?,?)", num, base);
    }

    /** A further exercise base built from the schema script. */
    public static void baseExercice(Session s, String base) throws Exception
    {
        BasesDeTest.nouvelleBase(base);
        lancer(s, new ExecuteSql(), "NomBase=" + base, "NomScript=exercice.sql");
    }

    /** An account of the dossier, with its balance row in each exercise base. */
    public static void compte(Connection con, String baseDossier, String numero, String type, String... basesExo)
            throws SQLException
    {
        executer(con, "insert into " + baseDossier + ".COMPTE (Numero_Compte, Type_Compte) values (?,?)", numero, type);
        for (String base : basesExo)
        {
            executer(con, "insert into " + base + ".SOLDE_COMPTE (Numero_Compte) values (?)", numero);
        }
    }

    /** Books montant from credit to debit in journal at periode, the lines dated on day jour. */
    public static int passer(Connection con, String base, String baseDossier, String journal, long periode, int jour,
            String debit, String credit, double montant)
    {
        DateTime date = new DateTime(periode);
        date.setDay(jour);
        Ecriture ecr = new Ecriture(journal, periode);
        ecr.addOp(new Operation(0, 0, debit, montant, 0, "Ligne", "P1", "", "", "", "", date.getDateInMillis(), 0, 0));
        ecr.addOp(new Operation(0, 0, credit, 0, montant, "Ligne", "P1", "", "", "", "", date.getDateInMillis(), 0, 0));
        ecr.insertDB(con, base, baseDossier);
        return ecr.getNumEcriture();
    }

    /** Runs the Action with the name=value parameters and returns what it handed back. */
    public static Map<String, String> lancer(Session s, Action action, String... parametres) throws Exception
    {
        Map<String, String> valeurs = new HashMap<String, String>();
        for (String parametre : parametres)
        {
            int egal = parametre.indexOf('=');
            valeurs.put(parametre.substring(0, egal), parametre.substring(egal + 1));
        }
        ServletRequest r = new ServletRequest(valeurs);
        action.service(s, r, null);
        return r.getAjouts();
    }
}
