/*
 * Keeps per-article stock counters in STOCKS_ARTICLE and a movement log in MVT_STOCK, then
 * recomputes a monthly balance row in STOCK_ANOUVEAU with a weighted average cost and supply cost.
 * Both constructors set the connection and schema name and then call init(), which prepares every
 * statement once. Entry and exit methods update a counter, insert a movement and then call
 * updateSAN for the same article. Articles flagged Composition='F' are expanded recursively into
 * their components for exits and customer orders. The prepared statements are shared by all
 * methods, so calls on one instance must not interleave.
 */
package org.lordaria.facturation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.DateTime;
import org.lordaria.util.tools.StringUtils;

/**
 * Gestion des mouvemements de stocks. Cette classe met à jour les stocks et ajoute les mouvements à la base de
 * données.
 */
public class StockManager {
	private Connection con;
	private String base;
	private Session session;
	private PreparedStatement psMvtE, psMvtS;
	private PreparedStatement psStkI, psStkE, psStkS, psStkCC, psStkCF, psCump, psSAN, psEP, psSP, psVPP;
	private String reqComposants;

	public StockManager(final String client) {
		try {
			session = Session.findClient(client);
			con = session.getConnection(null);
			// The schema name is concatenated into SQL text because identifiers cannot be bound as
			// parameters, so it is first passed through StringUtils.identifiantSql.
			base = StringUtils.identifiantSql(session.getCookie().get("BaseDossier"));
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The caller keeps ownership of this connection: session stays null, so finalize never closes
	 * it.
	 */
	public StockManager(final Connection con, final String base) {
		try {
			this.con = con;
			this.base = base;
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void init() {
		try {
			// Captured once and written into the SQL text, so every movement inserted by this
			// instance carries the time init ran, not the time of the call.
			final long dateMvt = new DateTime().getTimeInMillis();
			reqComposants = "select ArticleComp_Id, Quantite from " + base + ".FICHE_ARTICLE a, " + base
					+ ".COMPOSANT_ARTICLE c where a.Article_Id=c.Article_Id and a.Composition='F' and a.Article_Id=?";
			psMvtE = con.prepareStatement(
					"insert into " + base + ".MVT_STOCK (Article_Id, Date_Mvt, Type_Mvt, Quantite, Num_Piece, Libelle, Prix_HT, Frais_Appro) values (?,"
							+ dateMvt + ",'E',?,?,?,?,?)");
			psMvtS = con.prepareStatement("insert into " + base
					+ ".MVT_STOCK (Article_Id, Date_Mvt, Type_Mvt, Quantite, Num_Piece, Libelle) values (?," + dateMvt + ",'S',?,?,?)");
			psStkI = con.prepareStatement("update " + base + ".STOCKS_ARTICLE set Stock_Init=? where Article_Id=?");
			psStkE = con.prepareStatement("update " + base + ".STOCKS_ARTICLE set Entrees=Entrees+? where Article_Id=?");
			psStkS = con.prepareStatement("update " + base + ".STOCKS_ARTICLE set Sorties=Sorties+? where Article_Id=?");
			psStkCC = con.prepareStatement("update " + base + ".STOCKS_ARTICLE set Com_Clients=Com_Clients+? where Article_Id=?");
			psStkCF = con.prepareStatement("update " + base + ".STOCKS_ARTICLE set Com_Fournisseurs=Com_Fournisseurs+? where Article_Id=?");
			// Returns the latest STOCK_ANOUVEAU row by Periode, matched through Fiche_Article_Id
			// rather than Article_Id.
			psCump = con.prepareStatement("select s.Valorisation, s.Frais_Appro from " + base + ".STOCK_ANOUVEAU s, " + base
					+ ".FICHE_ARTICLE f where f.Article_Id=? and s.Article_Id=f.Fiche_Article_Id order by Periode desc limit 1");
			psEP = con.prepareStatement("select sum(Quantite), sum(Quantite * Prix_HT), sum(Quantite * Frais_Appro) from " + base
					+ ".MVT_STOCK where Type_Mvt='E' and Article_Id=? and Date_Mvt>=? and Date_Mvt<?");
			psSP = con.prepareStatement("select sum(Quantite) from " + base + ".MVT_STOCK where Type_Mvt='S' and Article_Id=? and Date_Mvt>=? and Date_Mvt<?");
			psSAN = con.prepareStatement("insert into " + base
					+ ".STOCK_ANOUVEAU (Article_Id, Periode, Valorisation, Quantite, Frais_Appro) values (?,?,?,?,?) on duplicate key update Valorisation=?, Quantite=?, Frais_Appro=?");
			// The Periode filter is in the join condition, so an article with no earlier balance
			// still yields one row with zero quantity, valuation and fees.
			psVPP = con.prepareStatement("select f.Fiche_Article_Id, coalesce(s.Quantite,0), coalesce(s.Valorisation,0), coalesce(s.Frais_Appro,0) from " + base
					+ ".FICHE_ARTICLE f left join " + base + ".STOCK_ANOUVEAU s on s.Article_Id=f.Fiche_Article_Id and Periode<? where f.Article_Id=? order by Periode desc limit 1");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stock_Init is overwritten, not incremented, and the entry is logged with "-" as its piece
	 * number.
	 */
	public void initStock(final String articleId, final double qte, final String libelle, final double prix, final double frais) throws SQLException {
		psStkI.setDouble(1, qte);
		psStkI.setString(2, articleId);
		psStkI.executeUpdate();

		psMvtE.setString(1, articleId);
		psMvtE.setDouble(2, qte);
		psMvtE.setString(3, "-");
		psMvtE.setString(4, libelle);
		psMvtE.setDouble(5, prix);
		psMvtE.setDouble(6, frais);
		psMvtE.executeUpdate();

		updateSAN(articleId);
	}

	public void incEntrees(final String articleId, final double qte, final String numPiece, final String libelle, final double prix,
			final double frais) throws SQLException {
		psStkE.setDouble(1, qte);
		psStkE.setString(2, articleId);
		psStkE.executeUpdate();

		psMvtE.setString(1, articleId);
		psMvtE.setDouble(2, qte);
		psMvtE.setString(3, numPiece);
		psMvtE.setString(4, libelle);
		psMvtE.setDouble(5, prix);
		psMvtE.setDouble(6, frais);
		psMvtE.executeUpdate();

		updateSAN(articleId);
	}

	/**
	 * Used when no price is given: the entry is priced at the latest stored valuation and supply
	 * cost, with negative values or a missing row giving 0.
	 */
	public void incEntrees(final String articleId, final double qte, final String numPiece, final String libelle) throws SQLException {
		psCump.setString(1, articleId);
		final ResultSet rsCump = psCump.executeQuery();

		psStkE.setDouble(1, qte);
		psStkE.setString(2, articleId);
		psStkE.executeUpdate();

		psMvtE.setString(1, articleId);
		psMvtE.setDouble(2, qte);
		psMvtE.setString(3, numPiece);
		psMvtE.setString(4, libelle);
		if (rsCump.next()) {
			final double valorisation = rsCump.getDouble("Valorisation");
			final double fraisAppro = rsCump.getDouble("Frais_Appro");
			psMvtE.setDouble(5, valorisation > 0 ? valorisation : 0);
			psMvtE.setDouble(6, fraisAppro > 0 ? fraisAppro : 0);
		} else {
			psMvtE.setDouble(5, 0);
			psMvtE.setDouble(6, 0);
		}
		psMvtE.executeUpdate();

		updateSAN(articleId);
	}

	/**
	 * SQLException is caught and printed here, so callers are never told that an exit failed.
	 */
	public void incSorties(final String articleId, final double qte, final String numPiece, final String libelle) {
		try {
			// Prepared on each call instead of shared, because the recursive call would otherwise
			// re-execute the same statement and close the outer result set while it is still being
			// read.
			final PreparedStatement psComposants = con.prepareStatement(reqComposants);
			psComposants.setString(1, articleId);
			final ResultSet rset = psComposants.executeQuery();
			if (rset.next()) {
				do {
					// Component quantity is scaled by the kit quantity: an exit of 3 kits, each
					// holding 2 of a component, records an exit of 6 for that component.
					incSorties(rset.getString("ArticleComp_Id"), qte * rset.getDouble("Quantite"), numPiece, libelle);
				} while (rset.next());
			} else {
				psStkS.setDouble(1, qte);
				psStkS.setString(2, articleId);
				psStkS.executeUpdate();

				psMvtS.setString(1, articleId);
				psMvtS.setDouble(2, qte);
				psMvtS.setString(3, numPiece);
				psMvtS.setString(4, libelle);
				psMvtS.executeUpdate();
			}
			// Runs for the article passed in whether or not it was expanded into components.
			updateSAN(articleId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void incComFournisseurs(final String articleId, final double qte) throws SQLException {
		psStkCF.setDouble(1, qte);
		psStkCF.setString(2, articleId);
		psStkCF.executeUpdate();
	}

	public void decComFournisseurs(final String articleId, final double qte) throws SQLException {
		// Same statement as the increment, with the quantity negated.
		psStkCF.setDouble(1, -qte);
		psStkCF.setString(2, articleId);
		psStkCF.executeUpdate();
	}

	public void incComClients(final String articleId, final double qte) throws SQLException {
		updateComClients(articleId, qte);
	}

	public void decComClients(final String articleId, final double qte) throws SQLException {
		updateComClients(articleId, -qte);
	}

	/**
	 * Expands kits into components like incSorties, but without a movement log or balance update.
	 */
	private void updateComClients(final String articleId, final double qte) throws SQLException {
		final PreparedStatement psComposants = con.prepareStatement(reqComposants);
		psComposants.setString(1, articleId);
		final ResultSet rset = psComposants.executeQuery();
		if (rset.next()) {
			do {
				updateComClients(rset.getString("ArticleComp_Id"), qte * rset.getDouble("Quantite"));
			} while (rset.next());
		} else {
			psStkCC.setDouble(1, qte);
			psStkCC.setString(2, articleId);
			psStkCC.executeUpdate();
		}
	}

	/**
	 * Rebuilds the current month's balance from the previous balance plus this month's entries and
	 * exits, overwriting any row already stored for the month.
	 */
	private void updateSAN(final String reference) throws SQLException {
		final DateTime dt = new DateTime();
		dt.setDay(1);
		final long debutPeriode = dt.getDateInMillis();
		dt.setMonth(dt.getMonth() + 1);
		final long finPeriode = dt.getDateInMillis();
		// The period is keyed by its end date, the first day of the next month.
		final long periode = finPeriode;

		// Periode is strictly below the end date, so the current month's own row is excluded and
		// repeated recalculations do not build on each other.
		psVPP.setLong(1, finPeriode);
		psVPP.setString(2, reference);
		ResultSet rsVPP = psVPP.executeQuery();
		rsVPP.next();
		final int articleId = rsVPP.getInt(1);
		final double stockPrecedent = rsVPP.getDouble(2);
		final double valorisationPrecedente = rsVPP.getDouble(3);
		final double fraisPrecedent = rsVPP.getDouble(4);
		rsVPP.close();

		psEP.setString(1, reference);
		psEP.setLong(2, debutPeriode);
		psEP.setLong(3, finPeriode);
		ResultSet rsEP = psEP.executeQuery();
		rsEP.next();
		final double entrees = rsEP.getDouble(1);
		// A negative previous stock is weighted as zero so it cannot skew the average.
		final double stockPrecedentValo = stockPrecedent < 0 ? 0 : stockPrecedent;
		// Weighted average: previous stock 10 valued 5 and entries of 30 units totalling 240 give
		// (240 + 5*10) / (30 + 10) = 7.25; with no stock and no entries the previous value is
		// kept.
		final double valorisation = entrees + stockPrecedentValo > 0
				? (rsEP.getDouble(2) + valorisationPrecedente * stockPrecedentValo) / (entrees + stockPrecedentValo) : valorisationPrecedente;
		final double fraisAppro = entrees + stockPrecedentValo > 0
				? (rsEP.getDouble(3) + fraisPrecedent * stockPrecedentValo) / (entrees + stockPrecedentValo) : fraisPrecedent;
		rsEP.close();

		psSP.setString(1, reference);
		psSP.setLong(2, debutPeriode);
		psSP.setLong(3, finPeriode);
		final ResultSet rsSP = psSP.executeQuery();
		rsSP.next();
		final double sorties = rsSP.getDouble(1);
		rsSP.close();

		// Uses the unclamped previous stock, so a negative balance carries forward.
		final double quantite = stockPrecedent + entrees - sorties;

		psSAN.setInt(1, articleId);
		psSAN.setLong(2, periode);
		psSAN.setDouble(3, valorisation);
		psSAN.setDouble(4, quantite);
		psSAN.setDouble(5, fraisAppro);
		// Parameters 6 to 8 repeat the values for the on duplicate key update clause, which
		// replaces the existing month row.
		psSAN.setDouble(6, valorisation);
		psSAN.setDouble(7, quantite);
		psSAN.setDouble(8, fraisAppro);
		psSAN.executeUpdate();

	}

	protected void finalize() {
		try {
			// Only a connection obtained from the session is returned to it.
			if (session != null)
				session.closeConnection(con, null);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
