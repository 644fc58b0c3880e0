/*
 * Server-side action that takes a base and a site id from the request and looks that site up in
 * the base's SITE_WEB table. Only when a row is found does it start go.sh with the arreterJob
 * argument from the configured lordaria.absdir folder. Errors while starting the script are
 * printed and not thrown, so the action returns true either way.
 */
package org.lordaria.webmanager.modifications;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;

public class Arreter_MAJ extends Action
{

    public boolean serverSide()
    {
        return true;
    }

    public boolean service(Session session, ServletRequest request, Object info) throws Exception
    {
		System.out.println("[Arreter_MAJ] Action! ");

        String base = request.getParameter("base");
        String site_id = request.getParameter("site_id");
		
		
        String dossierRoot = session.getAppConfiguration().get("lordaria.absdir");
        Connection con = session.getConnection(null);
        //Calculer url service
        String requeteParamServeur = "SELECT URL_Service";
        // The base name is quoted by identifiant because it is put into the text as a schema
        // qualifier; the site id is bound as a parameter instead.
        requeteParamServeur+=" FROM " + identifiant(con, base) + ".SITE_WEB WHERE Site_Id=?";

        PreparedStatement ps = con.prepareStatement(requeteParamServeur);
        ps.setString(1, site_id);
        ResultSet resultSetUrl = ps.executeQuery();

		
        if (resultSetUrl.next())
        {
			System.out.println("[Arreter_MAJ] Alors ");

            try{

				
                Runtime run = Runtime.getRuntime();

                String maCommande = "sh " + dossierRoot + "/maj_automatiques/go.sh" + " " + dossierRoot + " arreterJob" + " &";
                // exec returns once the process has started and does not wait for it, so the
                // request does not block on the script.
                run.exec(maCommande);
                System.out.println("THE COMMANDE:" + maCommande);
            } catch (Exception e) {
                System.out.println("Grosse ERREUR !" + e);
            }//catch
			
        } else {
			System.out.println("[Arreter_MAJ] Else ");
		}
		
        session.closeConnection(con, null);

		return true;
	}

    /**
     * Wraps a name in the driver's identifier quote and doubles any quote inside it: with a
     * backtick, a`b becomes `a``b`. A null name, or a blank quote string (JDBC's answer when
     * quoting is unsupported), returns the name unchanged.
     */
    private static String identifiant(Connection con, String nom) throws SQLException
    {
        String q = con.getMetaData().getIdentifierQuoteString();
        if (nom == null || q == null || q.trim().isEmpty()) {
            return nom;
        }
        q = q.trim();
        return q + nom.replace(q, q + q) + q;
    }
  

}
