package org.lordaria.compta;

import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.nombre;

import java.sql.Connection;
import java.sql.SQLException;

import org.lordaria.util.tools.DateTime;

/**
 * Rows the accounting tests need, and entries booked through Ecriture and Operation.
 */
public class EcrituresDeTest {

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
            String debit, String credit, double montant) throws SQLException
    {
        DateTime date = new DateTime(periode);
        date.setDay(jour);
        Ecriture ecr = new Ecriture(journal, periode);
        ecr.addOp(new Operation(0, 0, debit, montant, 0, "Ligne", "P1", "", "", "", "", date.getDateInMillis(), 0, 0));
        ecr.addOp(new Operation(0, 0, credit, 0, montant, "Ligne", "P1", "", "", "", "", date.getDateInMillis(), 0, 0));
        ecr.insertDB(con, base, baseDossier);
        return ecr.getNumEcriture();
    }
}
