/*
 * Server-side action that generates the temporary opening-balance entry. It reads the source base,
 * the target base and the date from the request parameters, and it checks that both bases exist as
 * a catalog or schema on the connection. It then runs ANouveauxFactory with temp=true, inserts the
 * entry and closes the session connection.
 */
package org.lordaria.compta.exercice;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.StringUtils;

/** Generation temporaire des A-nouveaux. */
public class GenANouveauxTemporaires extends Action
{
    public boolean serverSide() { return true; }

    public boolean service(Session s, ServletRequest r, Object info) throws Exception
    {
        // recuperation des parametres
        Connection con = s.getConnection(null);

        String baseN1 = r.getParameter("BaseN1");
        String baseN2 = r.getParameter("BaseN2");
        // A missing or non-numeric DateANouveau makes parseLong throw NumberFormatException.
        long dateANouveau = Long.parseLong(r.getParameter("DateANouveau"));

        // Both names are pasted into table qualifiers by the factory, so only names of existing
        // catalogs or schemas go further.
        if (!baseExiste(con, baseN1) || !baseExiste(con, baseN2)) {
            s.closeConnection(con, null);
            throw new SQLException("Base de donnees inconnue");
        }

        // The dossier base comes from the session cookie through StringUtils.identifiantSql, and
        // temp=true gives the temporary label.
        ANouveauxFactory anf = new ANouveauxFactory(con, baseN1, baseN2, StringUtils.identifiantSql(s.getCookie().get("BaseDossier")), dateANouveau, true);
        anf.insertEcriture();

        s.closeConnection(con, null);
        return true;
    }

    /**
     * Null gives false. Otherwise the name is matched case-insensitively against the catalog names
     * first, then the schema names, and each result set is closed in finally even when it returns
     * early.
     */
    private static boolean baseExiste(Connection con, String base) throws SQLException
    {
        if (base == null)
            return false;
        DatabaseMetaData md = con.getMetaData();
        ResultSet rs = md.getCatalogs();
        try {
            while (rs.next())
                if (base.equalsIgnoreCase(rs.getString(1)))
                    return true;
        } finally {
            rs.close();
        }
        rs = md.getSchemas();
        try {
            while (rs.next())
                if (base.equalsIgnoreCase(rs.getString(1)))
                    return true;
        } finally {
            rs.close();
        }
        return false;
    }
}
