/*
 * Creates a budget row from request parameters. It reads the schema from the BaseDossier cookie,
 * takes max(Id_Budget)+1 as the new id and publishes it as request parameter idBudget. It then
 * inserts the id with the studied and reference periods, and the connection is released in finally
 * whatever happens.
 */
package org.lordaria.compta.actions.suiviActivite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.StringUtils;

public class nouveauBudget extends Action {

	@Override
	public boolean serverSide() {
		return true;
	}

	@Override
	public boolean service(Session s, ServletRequest r, Object info)
			throws Exception {

		String baseDossier = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
		Connection con = s.getConnection(null);
		try {

		String mois_debut = r.getParameter("MD");
		String mois_fin = r.getParameter("MF");
		String an_debut = r.getParameter("AD");
		String an_fin = r.getParameter("AF");
		String mois_debut_ref = r.getParameter("MDref");
		String mois_fin_ref = r.getParameter("MFref");
		String an_debut_ref = r.getParameter("ADref");
		String an_fin_ref = r.getParameter("AFref");
		
		String reqId = "select max(Id_Budget) as id from " + baseDossier
				+ ".BUDGET";
		Statement stt = con.createStatement();
		ResultSet rset = stt.executeQuery(reqId);
		// With an empty BUDGET table max() is NULL, so getInt returns 0 and the first budget gets
		// id 1.
		rset.next();
		int identifiant = rset.getInt("id");
		rset.close();
		stt.close();
		identifiant++;
		r
				.addParameter("idBudget",
						(new Integer(identifiant)).toString());
		String requeteIns = "insert into " + baseDossier
				+ ".BUDGET values (?,?,?,?,?,?,?,?,?)";
		PreparedStatement pstIns = con.prepareStatement(requeteIns);
		// Values are positional, so this order must match the BUDGET columns: the id, then start
		// month, start year, end month and end year, then the same four for the reference period.
		pstIns.setInt(1, identifiant);
		pstIns.setString(2, mois_debut);
		pstIns.setString(3, an_debut);
		pstIns.setString(4, mois_fin);
		pstIns.setString(5, an_fin);
		pstIns.setString(6, mois_debut_ref);
		pstIns.setString(7, an_debut_ref);
		pstIns.setString(8, mois_fin_ref);
		pstIns.setString(9, an_fin_ref);
		pstIns.execute();
		pstIns.close();
		} finally {
			s.closeConnection(con, null);
		}
		return true;
	}
}
