/*
 * Builds the data for an article sales ranking over a date range, all inside the constructor. It
 * reads the company header row and turns the family, sub-family and brand filters into SQL
 * conditions and a readable criteria line. It then runs one query that nets invoice lines against
 * credit-note lines per article and stores one LignePalmaresArticle per result row. Any exception
 * is caught and printed, so the caller gets a possibly partial object rather than an error.
 */
package org.lordaria.facturation.actions.editions;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.StringUtils;

public class DataPalmaresArticle {

	/**
	 * Rows in query order, highest net pre-tax turnover first; stays empty when the query fails or
	 * nothing matches.
	 */
	protected ArrayList<LignePalmaresArticle> lignes = new ArrayList<>(10);

	protected String dossierId;
	protected String raisonSociale;
	protected String adresse;
	protected String compAdresse;
	protected String codePostal;
	protected String ville;
	protected String monnaie;
	protected String debutPeriodeStr;
	protected String finPeriodeStr;
	protected String dateCourante;
	protected String familleArticle;
	protected String sousFamilleArticle;
	protected String marqueArticle;
	/**
	 * Readable summary of the active filters, with parts joined by " - "; empty when no filter is
	 * set.
	 */
	protected String criteres = "";

	/**
	 * Period bounds are epoch milliseconds, inclusive at both ends, and go into the SQL as plain
	 * numbers, so Date_Facture and Date_Avoir must hold the same unit. An empty filter string
	 * means no filter. A null familleArticle or marqueArticle throws, and so does a null
	 * sousFamilleArticle when a family is given; the catch then leaves lignes empty.
	 */
	public DataPalmaresArticle(Session s, long debutPeriode, long finPeriode, String familleArticle, String sousFamilleArticle, String marqueArticle) {
		try {
			Connection con = s.getConnection(null);
			Statement stt = con.createStatement();
			// This base name is put in front of every table in the ranking query; DOSSIER is read
			// without it.
			String base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
			this.dossierId = s.getCookie().get("Dossier_Id");
			SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
			this.dateCourante = formatDate.format(new Date(System.currentTimeMillis()));
			this.finPeriodeStr = formatDate.format(new Date(finPeriode));
			this.debutPeriodeStr = formatDate.format(new Date(debutPeriode));
			this.familleArticle = familleArticle;
			this.sousFamilleArticle = sousFamilleArticle;
			this.marqueArticle = marqueArticle;

			String reqLeDossier = "select * from DOSSIER where Dossier_Id=?";
			stt = con.createStatement();
			PreparedStatement psDossier = con.prepareStatement(reqLeDossier);
			psDossier.setString(1, this.dossierId);
			ResultSet rset = psDossier.executeQuery();
			// With no matching DOSSIER row the getString calls below throw, and the catch leaves
			// the remaining fields null and lignes empty.
			rset.next();
			this.raisonSociale = rset.getString("Raison_Sociale");
			this.adresse = rset.getString("Adresse");
			this.compAdresse = rset.getString("Comp_Adresse");
			this.codePostal = rset.getString("Code_Postal");
			this.ville = rset.getString("Ville");
			this.monnaie = rset.getString("Monnaie_Tenue");
			rset.close();
			psDossier.close();

			String ajoutReqCritere = "";
			// Sub-family is only checked inside the family test, so a sub-family given without a
			// family adds neither a condition nor criteria text. Family A, sub-family B and brand
			// M give "Famille : A - Sous-Famille : B - Marque : M".
			if (!familleArticle.equals("")) {
				ajoutReqCritere += " and fa.Famille='" + s.sqlEncode(familleArticle) + "'";
				this.criteres += "Famille : " + familleArticle;
				if (!sousFamilleArticle.equals("")) {
					ajoutReqCritere += " and fa.Sous_Famille='" + s.sqlEncode(sousFamilleArticle) + "'";
					if (criteres.length() > 0) {
						this.criteres += " - ";
					}
					this.criteres += "Sous-Famille : " + sousFamilleArticle;
				}
			}

			// Brand filters independently of family; on its own it gives "Marque : M" with no
			// leading separator.
			if (!marqueArticle.equals("")) {
				ajoutReqCritere += " and fa.Marque='" + s.sqlEncode(marqueArticle) + "'";
				if (criteres.length() > 0) {
					this.criteres += " - ";
				}
				this.criteres += "Marque : " + marqueArticle;
			}

			// The same ajoutReqCritere goes into both halves, so the article alias must stay fa in
			// each. Numero<>0 keeps numbered documents only. When Edition_TTC is non-zero, prices
			// include tax and each line is brought back to pre-tax at its own rate. For example, Prix
			// 120, Quantite 1, no discounts and Taux_TVA 20 gives 120 / 1.2 = 100.
			final String reqArticleCA =
			" select TG.Article_Id, TG.Designation, sum(TG.Quantite) as Qte, sum(TG.CA_HT) as CA_HT" + " from " +
				"((select fa.Article_Id, fa.Designation, coalesce(sum(af.Quantite),0) as Quantite, " + "coalesce(" +
				"sum(if (f.Edition_TTC=0, af.Prix * af.Quantite * (1-af.Ristourne/100) * (1-f.Remise/100), "
				+
				"af.Prix * af.Quantite * (1-af.Ristourne/100) * (1-f.Remise/100) / (1+af.Taux_TVA/100))),0) as CA_HT"
				+ " from " + base + ".FACTURE f join " + base + ".ARTICLE_FACTURE af on f.Facture_Id=af.Facture_Id, "
				+ base + ".FICHE_ARTICLE fa" + " where f.Numero<>0 and f.Date_Facture<=" + finPeriode + " and f.Date_Facture>="
				+ debutPeriode + " and fa.Article_Id=af.Reference " +
				ajoutReqCritere +
				" group by fa.Article_Id, fa.Designation)" + " union " +
				" (select fa.Article_Id, fa.Designation, -coalesce(sum(aa.Quantite),0) as Quantite, " +
				"-coalesce(" + "sum(if (a.Edition_TTC=0, aa.Prix * aa.Quantite * (1-aa.Ristourne/100) * (1-a.Remise/100), "
				+
				"aa.Prix * aa.Quantite * (1-aa.Ristourne/100) * (1-a.Remise/100) / (1+aa.Taux_TVA/100))), 0) as CA_HT"
				+ " from " + base + ".AVOIR a join " + base + ".ARTICLE_AVOIR aa " + "on a.Avoir_Id=aa.Avoir_Id, "
				+ base + ".FICHE_ARTICLE fa" +
				" where a.Numero<>0 and a.Date_Avoir<=" +
				finPeriode +
				" and a.Date_Avoir>=" +
				debutPeriode +
				" and fa.Article_Id=aa.Reference " +
				ajoutReqCritere +
				" group by fa.Article_Id, fa.Designation)) as TG" + " group by TG.Article_Id, TG.Designation order by CA_HT desc";


			// Rows arrive sorted by total CA_HT descending, and lignes keeps that order.
			rset = stt.executeQuery(reqArticleCA);
			LignePalmaresArticle lp;
			while (rset.next()) {
				lp = new LignePalmaresArticle();
				// Qte and CA_HT are net figures: an article invoiced 10 times for 1000 and
				// credited 2 times for 200 gives Qte 8 and CA_HT 800, and an article with only
				// credit notes shows negative values.
				lp.setNumero(rset.getString("Article_Id"));
				lp.setDesignation(rset.getString("Designation"));
				lp.setCaHT(rset.getDouble("CA_HT"));
				lp.setQte(rset.getDouble("Qte"));
				lignes.add(lp);
			}
			rset.close();
			stt.close();
			s.closeConnection(con,null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Count of loaded article rows; zero if the constructor failed before or during the query.
	 */
	public int getNbLignes() {
		return lignes.size();
	}
}
