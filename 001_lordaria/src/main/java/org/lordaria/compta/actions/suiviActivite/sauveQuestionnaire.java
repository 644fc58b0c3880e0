/*
 * Saves the questionnaire settings into the BaseDossier schema. PARAMETRES is emptied and refilled
 * with one row holding domain, MC, MBP, inventory and the seasonal flag. When C is "y", the
 * comma-separated L list replaces COEF_SAISONS with one coefficient per month. One Statement
 * serves both deletes and is closed at the end, and the connection is released in finally.
 */
package org.lordaria.compta.actions.suiviActivite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.StringUtils;

public class sauveQuestionnaire extends Action {

	@Override
	public boolean serverSide() {
		return true;

	}

	@Override
	public boolean service(Session s, ServletRequest r, Object info)
			throws Exception {
		Connection con = s.getConnection(null);
		try {
		String baseDossier = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));

		String inventaire = r.getParameter("I");
		String coeff_sais = r.getParameter("C");
		String domaine = r.getParameter("D");
		String MC = r.getParameter("mc");
		String MBP = r.getParameter("mbp");
		String listeSaison = r.getParameter("L");
		String requeteDel = "delete from " + baseDossier + ".PARAMETRES ";
		String requeteIns = "insert into " + baseDossier
				+ ".PARAMETRES values (?,?,?,?,?)";

		Statement stt = con.createStatement();
		stt.execute(requeteDel);
		PreparedStatement pstIns = con.prepareStatement(requeteIns);
		pstIns.setString(1, domaine);
		pstIns.setString(2, MC);
		pstIns.setString(3, MBP);
		pstIns.setString(4, inventaire);
		pstIns.setString(5, coeff_sais);
		pstIns.execute();
		pstIns.close();
		// A limit of 0 drops trailing empty entries, so a list whose last months are blank counts
		// fewer than 12 and is skipped.
		String[] liste = listeSaison.split(",", 0);
		if (coeff_sais.equals("y")) {
			// Without exactly 12 values the old COEF_SAISONS rows are kept. With them, month 1
			// gets liste[0] and so on through month 12, which gets liste[11].
			if (liste.length == 12) {
				String requeteDelCoef = "delete from " + baseDossier
						+ ".COEF_SAISONS";
				stt.execute(requeteDelCoef);
				String insertCoef = "insert into " + baseDossier
						+ ".COEF_SAISONS values (?,?)";
				PreparedStatement pstCoef = con.prepareStatement(insertCoef);
				for (int mois = 1; mois <= 12; mois++) {
					pstCoef.setInt(1, mois);
					pstCoef.setString(2, liste[mois - 1]);
					pstCoef.execute();
				}
				pstCoef.close();
			}
		}
		stt.close();
		} finally {
			s.closeConnection(con, null);
		}
		return true;
	}

}
