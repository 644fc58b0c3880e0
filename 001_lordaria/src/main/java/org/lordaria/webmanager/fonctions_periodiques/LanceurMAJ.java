package org.lordaria.webmanager.fonctions_periodiques;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.lordaria.util.tools.StringUtils;

/**
 * The periodic job, started by maj_automatiques/go.sh lancerJob: every maj.intervalle seconds,
 * for each MAJ_AUTO row with Type_Maj 'FACTU' of the dossier base, MAJFactures.lancerMAJ with the
 * site's URL_Service. Settings: host.properties (or the file of -Dlordaria.host): jdbc.url,
 * jdbc.user, jdbc.password, cookie.BaseDossier, cookie.Dossier_Id and maj.intervalle.
 * Usage: LanceurMAJ absdir
 */
public class LanceurMAJ {

	public static void main(String[] args) throws Exception {
		Properties reglages = new Properties();
		try (Reader lecteur = new InputStreamReader(new FileInputStream(System.getProperty("lordaria.host", "host.properties")),
				StandardCharsets.UTF_8)) {
			reglages.load(lecteur);
		}
		String base = reglages.getProperty("cookie.BaseDossier");
		String requete = "SELECT m.Site_Id, s.URL_Service FROM " + StringUtils.identifiantSql(base) + ".MAJ_AUTO m, "
				+ StringUtils.identifiantSql(base) + ".SITE_WEB s WHERE s.Site_Id=m.Site_Id AND m.Type_Maj='FACTU'";
		while (true) {
			try (Connection con = DriverManager.getConnection(reglages.getProperty("jdbc.url"), reglages.getProperty("jdbc.user"),
					reglages.getProperty("jdbc.password"));
					ResultSet sites = con.createStatement().executeQuery(requete)) {
				while (sites.next()) {
					new MAJFactures(50, 60000, 10, null, "FACTU").lancerMAJ(sites.getString("URL_Service"), args[0],
							reglages.getProperty("cookie.Dossier_Id"), con, base, sites.getString("Site_Id"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Thread.sleep(1000 * Long.parseLong(reglages.getProperty("maj.intervalle")));
		}
	}
}
