/*
 * Writes change-history rows for one web order into HISTORIQUE_ARTICLE_COMMANDE_WEB. Each
 * constructor stores the connection, base, login, order id and history date, then calls init,
 * which prepares one insert statement. The caller then uses addHist once per row. All rows written
 * through one instance share the same order id, date and login. Errors are printed, never thrown.
 */
package org.lordaria.facturation.actions.comweb;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.DateTime;
import org.lordaria.util.tools.StringUtils;

public class Historique {

    private Connection con;

    private String base;

    private Session s;

    private PreparedStatement psHist;

    private String login;

    private int comWebId;

    private long dateHist;

    /**
     * Reads the base and the "Login" login from the session cookie of clientId, and takes the
     * current time as the history date. Errors are printed, not thrown.
     */
    public Historique(String clientId, int comWebId) {
	try {
	    s = Session.findClient(clientId);
	    con = s.getConnection(null);
	    base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
	    login = s.getCookie().get("Login");
	    this.comWebId = comWebId;
	    dateHist = new DateTime().getTimeInMillis();
	    init();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public Historique(Connection con, String nom_base, String login,
	    int comWebId) {
	try {
	    this.con = con;
	    base = nom_base;
	    this.login = login;
	    this.comWebId = comWebId;
	    dateHist = new DateTime().getTimeInMillis();
	    init();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Unlike the other constructors, uses the caller's dateHist instead of the current time.
     */
    public Historique(Connection con, String nom_base, String login,
	    int comWebId, long dateHist) {
	try {
	    this.dateHist = dateHist;
	    this.con = con;
	    base = nom_base;
	    this.login = login;
	    this.comWebId = comWebId;
	    init();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Must run after all fields are set, because comWebId and dateHist are concatenated into the
     * SQL text rather than bound.
     */
    private void init() {
	try {
	    String reqHist = "insert into "
		    + base
		    + ".HISTORIQUE_ARTICLE_COMMANDE_WEB (Com_Web_Id,Date,Login,Detail_Id,Article_Id,Libelle)"
		    + " values (" + comWebId + "," + dateHist
		    + ",?,?,?,?)";
	    psHist = con.prepareStatement(reqHist);
	    // le login est commun à toutes les lignes d'historique
	    psHist.setString(1, String.valueOf(login));
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Only parameters 2 to 4 change per call, while parameter 1 keeps the login bound in init.
     * Each call inserts one row immediately.
     */
    public void addHist(int detailId, String articleId, String libelle) {
	try {
	    psHist.setInt(2, detailId);
	    psHist.setString(3, articleId);
	    psHist.setString(4, libelle);
	    psHist.executeUpdate();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

}
