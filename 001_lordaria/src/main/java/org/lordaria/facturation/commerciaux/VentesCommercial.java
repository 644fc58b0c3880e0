/*
 * Computes a sales representative's commission over a date range from the invoice tables and
 * exposes it as a tree read by index: month periods, then rows (brand, family, sub-family,
 * article, out-of-stock or client), then invoices. The constructor takes a connection from the
 * session, loads the representative's rules and their tranches, cuts the range into calendar-month
 * intervals, then fills each interval by querying sales and choosing each article's rule through
 * rechercherRegleApplicable; that order is required because chargerVentes reads both regles and
 * periodes. The filtre code picks the grouping, and a single rule whose base is CAE switches to a
 * per-client computation from payments allocated in the month. Per-invoice commissions are only
 * filled in for flat rates on CA or margin; otherwise invoices carry 0 with detailPossible false,
 * unless a row has a single invoice.
 */
package org.lordaria.facturation.commerciaux;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.DateTime;
import org.lordaria.util.tools.StringUtils;

public class VentesCommercial {
	/**
	 * Taken from the session in the constructor and handed back to session.closeConnection once
	 * chargerVentes returns; chargerRegles, chargerVentes and rechercherRegleApplicable all run
	 * their queries on it, so they need it open when called.
	 */
	private Connection con;
	/**
	 * Schema name read from the BaseDossier cookie through StringUtils.identifiantSql and
	 * concatenated in front of every table name in every query, so it has to be set before any
	 * loader runs.
	 */
	private String base;
	/**
	 * Matched against REGLE_COMMISSION.Commercial_Id when loading rules and against FACTURE.Util_R
	 * when selecting invoices; as an int it is concatenated straight into the SQL text.
	 */
	private int commercialId;
	/**
	 * Grouping code read by chargerVentes: MQ, ND and C group by brand, SF by family and
	 * sub-family, FA by family, A by article; ND and C then merge rows by invoice and C regroups
	 * them by client. Any other value gives periods with no rows and zero commission.
	 */
	private String filtre;
	/**
	 * Filled by chargerRegles in the ORDER BY of its query; rechercherRegleApplicable returns
	 * positions in this list, and chargerVentes tests its size to detect the CAE mode.
	 */
	private ArrayList<Regle> regles;
	/**
	 * Each element is a two-long array {start, end} in milliseconds; both ends are inclusive
	 * because every query compares with >= and <=.
	 */
	private ArrayList<long[]> periodes;
	/**
	 * One entry per element of periodes, in the same order; it stays null if the constructor fails
	 * before chargerVentes, in which case every indexed getter throws NullPointerException.
	 */
	protected ArrayList<VenteArticlePeriode> ventesArticlesPeriodes;
	/**
	 * Computed once over the whole range, not per period, and over every invoice line of the
	 * representative whether or not a rule matched it.
	 */
	protected double totalTTC;
	protected double totalHT;
	/**
	 * Sum of the monthly totals added at the end of each period iteration in chargerVentes.
	 */
	protected double totalCommission;
	/**
	 * Stored from the constructor and returned by getValAjustement; nothing in this class adds it
	 * to totalCommission.
	 */
	protected double valAjustement;
	protected String commentaires;
	
	/**
	 * One calendar-month slice of the range: the rows built for it, their summed commission and
	 * the interval bounds copied from the matching periodes entry.
	 */
	private class VenteArticlePeriode {
		public ArrayList<VenteArticle> ventes;
		public double totalCommission;
		public long dateDebut;
		public long dateFin;
		
		public VenteArticlePeriode(ArrayList<VenteArticle> ventes, double totalCommission, long dateDebut, long dateFin) {
			this.ventes = ventes;
			this.totalCommission = totalCommission;
			this.dateDebut = dateDebut;
			this.dateFin = dateFin;
		}
		
	}
	
	/**
	 * One report row. The first constructor builds a group row where exactly one of refArticle,
	 * marque, famille or sousFamille names the group, with "HORS STOCK" placed in marque or
	 * famille for out-of-stock lines; the second builds a client row or the single merged row
	 * produced by trierFactures.
	 */
	private class VenteArticle implements Comparable<VenteArticle> {
		public String refClient;
		public String refArticle;
		public String marque;
		public String famille;
		public String sousFamille;
		public double totalCommission;
		/**
		 * Set by the second constructor only: true for client rows whose invoices all had a
		 * per-invoice commission, true for every CAE client row, false for the merged row of
		 * trierFactures; group rows are false.
		 */
		public boolean totalClientCalculable;
		/**
		 * Invoices that contributed to this row; it is empty for CAE rows when filtre is neither C
		 * nor ND, since their invoice query is not run then.
		 */
		public ArrayList<DetailVenteFacture> details;
		
		public VenteArticle(String refArticle, String marque, String famille, String sousFamille, double totalCommission, ArrayList<DetailVenteFacture> details) {
			this.refClient = "";
			this.refArticle = refArticle;
			this.marque = marque;
			this.famille = famille;
			this.sousFamille = sousFamille;
			this.totalClientCalculable = false;
			this.totalCommission = totalCommission;
			this.details = details;
		}
		
		public VenteArticle(String refClient, boolean totalClientCalculable, double totalCommission, ArrayList<DetailVenteFacture> details) {
			this.refClient = refClient;
			this.refArticle = "";
			this.marque = "";
			this.famille = "";
			this.sousFamille = "";
			this.totalClientCalculable = totalClientCalculable;
			this.totalCommission = totalCommission;
			this.details = details;
		}

		/**
		 * Orders rows by refClient alone, which Collections.sort uses to put client rows in
		 * Raison_Sociale order; group rows all carry an empty refClient and so compare equal.
		 */
		@Override
		public int compareTo(VenteArticle temp) {
			return this.refClient.compareTo(temp.refClient);
		}
	}
	
	/**
	 * One invoice's share of a row's commission; refFacture holds the invoice's Num_Entier read as
	 * a string and is the key used to merge and to look up the client.
	 */
	private class DetailVenteFacture implements Comparable<DetailVenteFacture> {
		public String refFacture;
		public double commission;
		/**
		 * False when the row's commission comes from tranches or a quantity base and so cannot be
		 * split by invoice; commission is then left at 0, except when the row has a single
		 * invoice, which is then given the whole row commission and flipped to true.
		 */
		public boolean detailPossible;
		
		public DetailVenteFacture(String refFacture, double commission, boolean detailPossible) {
			this.refFacture = refFacture;
			this.commission = commission;
			this.detailPossible = detailPossible;
		}

		/**
		 * Plain String comparison on refFacture, so numeric references sort by characters: "10"
		 * comes before "9".
		 */
		@Override
		public int compareTo(DetailVenteFacture temp) {
			return this.refFacture.compareTo(temp.refFacture);
		}
	}
	
	public double getTotalHT() {
		return totalHT;
	}
	
	public double getTotalTTC() {
		return totalTTC;
	}
	
	public double getTotalCommission() {
		return totalCommission;
	}
	
	public double getValAjustement() {
		return valAjustement;
	}

	/**
	 * The indexed getters walk the tree built by chargerVentes: rg or rg1 picks the period, rg2
	 * the row within it, rg3 the invoice within that row; all are ArrayList positions and throw
	 * IndexOutOfBoundsException when out of range.
	 */
	public int getNbVentesArticlesPeriodes() {
		return ventesArticlesPeriodes.size();
	}
	
	/**
	 * Monthly total as accumulated during chargerVentes; it equals the sum of the row commissions
	 * of that period, since each row's commission is added when the row is appended.
	 */
	public double getTotalCommissionMois(int rg) {
		return ventesArticlesPeriodes.get(rg).totalCommission;
	}
	
	public long getDateDebut(int rg) {
		return ventesArticlesPeriodes.get(rg).dateDebut;
	}
	
	public long getDateFin(int rg) {
		return ventesArticlesPeriodes.get(rg).dateFin;
	}
	
	public int getNbVentes(int rg) {
		return ventesArticlesPeriodes.get(rg).ventes.size();
	}

	/**
	 * Raison_Sociale of the client for client rows (CAE mode or filter C), and an empty string for
	 * every other row.
	 */
	public String getRefClient(int rg1, int rg2) {
		return ventesArticlesPeriodes.get(rg1).ventes.get(rg2).refClient;
	}
	
	/**
	 * Non-empty only for rows built in filter A, where it holds the stock or out-of-stock article
	 * reference.
	 */
	public String getRefArticle(int rg1, int rg2) {
		return ventesArticlesPeriodes.get(rg1).ventes.get(rg2).refArticle;
	}
	
	/**
	 * Brand of the row in brand grouping, with "HORS STOCK" for the out-of-stock row; empty
	 * elsewhere.
	 */
	public String getMarque(int rg1, int rg2) {
		return ventesArticlesPeriodes.get(rg1).ventes.get(rg2).marque;
	}
	
	/**
	 * Family of the row under SF or FA, with "HORS STOCK" for the out-of-stock row there.
	 */
	public String getFamille(int rg1, int rg2) {
		return ventesArticlesPeriodes.get(rg1).ventes.get(rg2).famille;
	}
	
	public String getSousFamille(int rg1, int rg2) {
		return ventesArticlesPeriodes.get(rg1).ventes.get(rg2).sousFamille;
	}
	
	/**
	 * Tells the report whether the client row's commission is a real sum of its invoices or was
	 * forced to 0 because one invoice could not be detailed.
	 */
	public boolean getTotalClientCalculable(int rg1, int rg2) {
		return ventesArticlesPeriodes.get(rg1).ventes.get(rg2).totalClientCalculable;
	}
	
	public double getTotalCommission(int rg1, int rg2) {
		return ventesArticlesPeriodes.get(rg1).ventes.get(rg2).totalCommission;
	}
	
	/**
	 * Number of invoices under a row; 0 for CAE rows when the detail query was not run.
	 */
	public int getNbDetails(int rg1, int rg2) {
		return ventesArticlesPeriodes.get(rg1).ventes.get(rg2).details.size();
	}

	public String getRefFacture(int rg1, int rg2, int rg3) {
		return ventesArticlesPeriodes.get(rg1).ventes.get(rg2).details.get(rg3).refFacture;
	}
	
	/**
	 * Per-invoice commission; only meaningful when getDetailCommissionPossible for the same
	 * indexes returns true, otherwise it is 0.
	 */
	public double getCommission(int rg1, int rg2, int rg3) {
		return ventesArticlesPeriodes.get(rg1).ventes.get(rg2).details.get(rg3).commission;
	}
	
	public boolean getDetailCommissionPossible(int rg1, int rg2, int rg3) {
		return ventesArticlesPeriodes.get(rg1).ventes.get(rg2).details.get(rg3).detailPossible;
	}
	
	/**
	 * Convenience form: resolves a Session from the given client string through Session.findClient
	 * and delegates with no adjustment and empty comments.
	 */
	public VentesCommercial(String client, int commercialId, long dateDebut, long dateFin, String filtre) {
		this(Session.findClient(client), commercialId, dateDebut, dateFin, filtre, 0, "");
	}
	
	/**
	 * Builds the whole result eagerly; after this returns, the getters only read fields and run no
	 * query.
	 */
	public VentesCommercial(Session session, int commercialId, long dateDebut, long dateFin, String filtre, double ajustement, String commentaires) {
		try {
			con = session.getConnection(null);
			// Has to run before chargerRegles because every query text is built from base.
			base = StringUtils.identifiantSql(session.getCookie().get("BaseDossier"));
			this.commercialId = commercialId;
			this.filtre = filtre;
			// Adjustment is kept as given and is not applied to any commission total.
			valAjustement = ajustement;
			this.commentaires = commentaires;
			// Rules must exist before chargerVentes, which looks them up for every sale line, and
			// periodes must exist before it loops over them.
			chargerRegles();
			chargerPeriodes(dateDebut, dateFin);
			chargerVentes(dateDebut, dateFin);
			session.closeConnection(con, null);	
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Loads the representative's rules from REGLE_COMMISSION into regles, each with its
	 * TRANCHE_COMMISSION rows; it replaces any earlier list and on error prints the exception and
	 * keeps the rules read so far.
	 */
	public void chargerRegles() {		
		try {
			regles = new ArrayList<Regle>();
			// Priorite ranks rule types for the ORDER BY: A is 1, FA with a sub-family other than
			// 'T' is 2, FA with Sous_Famille 'T' is 3, MQ is 4, AS is 5, HS is 6 and every other
			// type, such as G, is 7.
			String reqRegles = "select *, if(Type='A',1,if(Type='FA' and Sous_Famille<>'T',2,if(Type='FA' and Sous_Famille='T',3,if(Type='MQ',4,if(Type='AS',5,if(Type='HS',6,7)))))) as Priorite from " + base + ".REGLE_COMMISSION";
			reqRegles += " where Commercial_Id=" + commercialId;
			// Sort keys after Priorite and Base_Calcul: Article_Id for priorities 1, 5, 6 and 7,
			// Famille for 2 and 3, Marque for 4; Sous_Famille is a fourth key for priority 2 only,
			// every other row using the constant 0.
			reqRegles += " order by Priorite, Base_Calcul, if(Priorite=1 or Priorite>4,Article_Id,if(Priorite=2 or Priorite=3,Famille,Marque)), if(Priorite=2,Sous_Famille,0)";
			// Tranches come back in ascending Borne_Inf so the tranche loops in chargerVentes
			// climb from the lowest band upward and can stop at the first band whose lower bound
			// reaches the total.
			String reqTranches = "select * from " + base + ".TRANCHE_COMMISSION where Commission_Id=? order by Borne_Inf";
			Statement stt = con.createStatement();
			// Prepared once and re-run for each rule with setInt, so the rule query's result set
			// and the tranche query stay on separate statements.
			PreparedStatement psTranches = con.prepareStatement(reqTranches);
			ResultSet rset = stt.executeQuery(reqRegles);
			while(rset.next()) {
				int regleId = rset.getInt("Commission_Id");
				String typeCommission = rset.getString("Type");
				String baseCalcul = rset.getString("Base_Calcul");
				String marque = rset.getString("Marque");
				String famille = rset.getString("Famille");
				String sousFamille = rset.getString("Sous_Famille");
				String article = rset.getString("Article_Id");
				String modeCalculQte = rset.getString("Mode_Calcul_Qte");
				String baseCalculQte = rset.getString("Base_Calcul_Qte");
				// Stays empty when a rule has no tranche row; chargerVentes calls tranches.get(0)
				// on every matched rule, so such a rule raises IndexOutOfBoundsException there.
				ArrayList<Tranche> tranches = new ArrayList<Tranche>();
				psTranches.setInt(1, regleId);
				ResultSet rset2 = psTranches.executeQuery();
				while(rset2.next()) {
					Tranche tranche = new Tranche(rset2.getDouble("Borne_Inf"), rset2.getDouble("Borne_Sup"), rset2.getDouble("Valeur"));
					tranches.add(tranche);
				}
				rset2.close();
				regles.add(new Regle(typeCommission, baseCalcul, marque, famille, sousFamille, article, modeCalculQte, baseCalculQte, tranches));
			}
			rset.close();
			stt.close();	
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Splits [dateDebut, dateFin] into calendar-month intervals appended to periodes. A range from
	 * the middle of one month to the middle of the month two later yields three intervals: start
	 * date to end of the first month, the whole middle month, first of the last month to the end
	 * date; ranges over a year boundary split at year ends first.
	 */
	public void chargerPeriodes(long dateDebut, long dateFin) {
		periodes = new ArrayList<long[]>();
		DateTime dd = new DateTime(dateDebut);
		DateTime df = new DateTime(dateFin);
		int anneeDeb = dd.getYear();
		int anneeFin = df.getYear();
		// One pass per calendar year; the first and last years keep the caller's bounds and the
		// years between run from the first of January to the thirty-first of December.
		for(int i=anneeDeb; i<=anneeFin; i++) {
			long dateDebutAnnee = i>anneeDeb ? new DateTime(1,1,i).getDateInMillis() : dateDebut;
			long dateFinAnnee = i<anneeFin ? new DateTime(31,12,i).getDateFullTime() : dateFin;
			// dd and df are reused to read the month of this year's own bounds, which decide the
			// month loop below.
			dd.setTimeInMillis(dateDebutAnnee);
			df.setTimeInMillis(dateFinAnnee);
			int moisDeb = dd.getMonth();
			int moisFin = df.getMonth();
			for(int j=moisDeb; j<=moisFin; j++) {
				// Only the first month of the year keeps dateDebutAnnee; later months start at
				// their first day.
				long dateDebutMois = j>moisDeb ? new DateTime(1,j,i).getDateInMillis() : dateDebutAnnee;
				// dd must be moved into month j before currentMaxDay is read, otherwise the last
				// day would be that of the previously set month, which differs for months of 28,
				// 30 or 31 days.
				dd.setTimeInMillis(dateDebutMois);
				// Only the last month keeps dateFinAnnee; earlier months end at their last day
				// through getDateFullTime.
				long dateFinMois = j<moisFin ? new DateTime(dd.currentMaxDay(),j,i).getDateFullTime() : dateFinAnnee;
				long[] interval = new long[] { dateDebutMois, dateFinMois };
				periodes.add(interval);
			}
		}
	}
	
	/**
	 * Fills totalHT and totalTTC for the whole range, then for each entry of periodes builds the
	 * rows of that month, adds a VenteArticlePeriode and adds the monthly total to
	 * totalCommission. Either the CAE branch or the grouping chosen by filtre computes each row's
	 * commission and its per-invoice details, then ND and C merge rows by invoice and C regroups
	 * them by client.
	 */
	public void chargerVentes(long dateDebut, long dateFin) {
		try {
			ventesArticlesPeriodes = new ArrayList<VenteArticlePeriode>();
			// HT amount of a line: the price is taken as is when Edition_TTC is 0, otherwise
			// divided by 1+Taux_TVA/100, then reduced by Ristourne and Remise and multiplied by
			// Quantite. Example: Prix 120, Taux_TVA 20, Edition_TTC 1, Ristourne 10, Remise 0,
			// Quantite 2 gives 100 × 0.9 × 2 = 180.
			String reqTotaux = "select sum(if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as TotalHT,";
			// TTC amount mirrors the HT one, adding VAT when Edition_TTC is 0, and also applies
			// Escompte, which the HT sum does not.
			reqTotaux += " sum(if(f.Edition_TTC=1,af.Prix,af.Prix*(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite *(1-f.Escompte/100)) as TotalTTC";
			reqTotaux += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af where f.Facture_Id=af.Facture_Id and f.Util_R=" + commercialId;
			// Numero<>0 keeps only numbered invoices; the same filter recurs in the period queries
			// below.
			reqTotaux += " and f.Numero<>0 and f.Date_Facture>=" + dateDebut + " and f.Date_Facture<=" + dateFin;
			Statement stt = con.createStatement();
			ResultSet rset = stt.executeQuery(reqTotaux);
			// The aggregate always returns one row; with no matching invoice the sums are SQL NULL
			// and getDouble reads them as 0.
			rset.next();
			totalHT = rset.getDouble("TotalHT");
			totalTTC = rset.getDouble("TotalTTC");
			rset.close();
			totalCommission = 0;
			// stt is shared by every non-parameterised query of the loop, so each result set read
			// through it is closed before the next executeQuery on stt.
			for(int i=0; i<periodes.size(); i++) {
				double totalCommissionMois = 0;
				ArrayList<VenteArticle> ventesArticles = new ArrayList<VenteArticle>();
				long[] periode = periodes.get(i);
				// CAE mode applies only when the representative has exactly one rule and its
				// Base_Calcul is CAE; it bases commission on payments allocated in the period
				// instead of on invoice dates.
				if(regles.size()==1 && regles.get(0).baseCalcul.equals("CAE")) {
					// Per-invoice part of one client's allocated payments, with client id and
					// Raison_Sociale bound per row of the query below; it is only executed for
					// filters C and ND.
					String reqDetailsCAE = "select f.Num_Entier as RefFacture, sum(erc.Montant / (f.Montant_TTC*(1-f.Escompte/100)/f.Total_HT)) as MontantCAE";
					reqDetailsCAE +=" from " + base + ".FACTURE f," + base + ".ECHEANCE_REGLEMENT_CLIENT erc," + base + ".ECHEANCE_CLIENT ec";
					reqDetailsCAE +=" where f.Numero<>0 and f.Util_R=" + commercialId + " and f.Num_Entier=ec.Numero and ec.Provenance='Facture' and ec.Echeance_Id=erc.Echeance_Id";
					reqDetailsCAE +=" and erc.Date_Affectation>=" + periode[0] + " and erc.Date_Affectation<=" + periode[1] + " and ec.Client_Id=? and ec.Raison_Sociale=? group by f.Num_Entier";
					PreparedStatement psDetailsCAE = con.prepareStatement(reqDetailsCAE);
					// Allocated payments per client, converted to HT by dividing by the invoice's
					// TTC-after-escompte to HT ratio. Example: a payment of 60 on an invoice with
					// Montant_TTC 120, Escompte 0 and Total_HT 100 counts as 60 / 1.2 = 50.
					String reqCAE = "select ec.Client_Id, ec.Raison_Sociale, sum(erc.Montant / (f.Montant_TTC*(1-f.Escompte/100)/f.Total_HT)) as TotalCAE";
					reqCAE +=" from " + base + ".FACTURE f," + base + ".ECHEANCE_REGLEMENT_CLIENT erc," + base + ".ECHEANCE_CLIENT ec";
					reqCAE +=" where f.Util_R=" + commercialId + " and f.Num_Entier=ec.Numero and ec.Provenance='Facture' and ec.Echeance_Id=erc.Echeance_Id";
					reqCAE +=" and f.Numero<>0 and erc.Date_Affectation>=" + periode[0] + " and erc.Date_Affectation<=" + periode[1] + " group by ec.Client_Id, ec.Raison_Sociale";
					rset = stt.executeQuery(reqCAE);
					while(rset.next()) {
						String refClient = rset.getString("Client_Id");
						String raisonSociale = rset.getString("Raison_Sociale");
						Regle regle = regles.get(0);
						double total = rset.getDouble("TotalCAE");
						double commission = 0;
						// A per-invoice split is only possible for a flat rate; with tranches the
						// commission depends on the client's whole total.
						boolean detailCommissionPossible = !regle.hasTranches;
						// Read before the branch because the flat-rate case and the detail lines
						// both use the first tranche's rate.
						Tranche tranche = regle.tranches.get(0);
						if(regle.hasTranches) {
							// Tranche walk: each band fully below the total contributes bsup −
							// binf + 0.01, the band containing the total contributes total − binf
							// + 0.01, each at its own rate. Example: bands 0–999.99 at 5 and
							// 1000–4999.99 at 10 with total 1500 give 1000 × 5% + 500.01 × 10% =
							// 100.001.
							double granulariteTranche = 0.01;
							int j=0;
							// Stops at the first band whose lower bound is not below the total or
							// after the last band; a total at or under the first lower bound gives
							// 0.
							while(tranche.binf<total && j<regle.tranches.size()) {
								double montant = 0;
								if(tranche.bsup<=total)
									montant = tranche.bsup - tranche.binf + granulariteTranche;
								else
									montant = total - tranche.binf + granulariteTranche;
								commission += montant * (tranche.val/100);
								j++;
								// j is tested before reading so the last band is not read past the
								// end of the list.
								if(j<regle.tranches.size()) {
									tranche = regle.tranches.get(j);									
								}
							}
						}
						else {
							commission = total * (tranche.val/100);
						}
						totalCommissionMois += commission;
						ArrayList<DetailVenteFacture> details = new ArrayList<DetailVenteFacture>();
						// Invoices are only listed when the report needs them, for filters C and
						// ND; other filters leave details empty.
						if(filtre.equals("C") || filtre.equals("ND")) {
							psDetailsCAE.setString(1, refClient);
							psDetailsCAE.setString(2, raisonSociale);
							ResultSet rset2 = psDetailsCAE.executeQuery();
							while(rset2.next()) {
								double detailCommission = 0;
								if(!regle.hasTranches) {
									// With tranches each invoice keeps 0, matching
									// detailCommissionPossible false.
									detailCommission = rset2.getDouble("MontantCAE") * (tranche.val/100);
								}
								details.add(new DetailVenteFacture(rset2.getString("RefFacture"),detailCommission, detailCommissionPossible));
							}
							rset2.close();
						}
						// A client with a single invoice can take the whole commission on that
						// invoice, so it is shown as detailed; this needs details to have been
						// filled, i.e. filter C or ND.
						if(!detailCommissionPossible && details.size()==1) {
							DetailVenteFacture d = details.get(0);
							d.commission = commission;
							d.detailPossible = true;
							details.set(0, d);
						}
						// The row is keyed by Raison_Sociale and marked calculable whatever the
						// tranche setting.
						ventesArticles.add(new VenteArticle(raisonSociale, true, commission, details));
					}
					rset.close();
					psDetailsCAE.close();
					// For ND the per-client rows are merged into one row of invoices; filter C
					// keeps the per-client rows as built here.
					if(filtre.equals("ND"))
						ventesArticles = trierFactures(ventesArticles, totalCommissionMois); // Tri implicite
				}
				else {
					// Brand grouping, also used as the starting point for ND and C, which are
					// merged by invoice after the branch.
					if(filtre.equals("MQ") || filtre.equals("ND") || filtre.equals("C")) {
						// Per-article totals for one brand bound by marque; only stock lines ('S')
						// are summed, and TotalMarge uses FICHE_ARTICLE.Prix_Achat as the cost.
						String reqVentesArticles = "select af.Reference as RefArticle, af.Type_Ligne,";
						reqVentesArticles += " sum(if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as TotalCA,";
						reqVentesArticles += " sum((if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100))-fa.Prix_Achat) * (1-af.Ristourne/100) * (1-f.Remise/100) *af.Quantite) as TotalMarge,";
						reqVentesArticles += " sum(af.Quantite) as TotalQuantite";
						reqVentesArticles += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
						reqVentesArticles += " where f.Util_R=" + commercialId + " and f.Facture_Id=af.Facture_Id and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
						reqVentesArticles += " and f.Numero<>0 and af.Reference=fa.Article_Id and af.Type_Ligne='S' and fa.Marque=? group by af.Reference";
						PreparedStatement psVentesArticles = con.prepareStatement(reqVentesArticles);
						// Invoices containing at least one stock line of the brand, used to list
						// the brand row's invoices.
						String reqFacturesMarques = "select distinct f.Facture_Id, f.Num_Entier as RefFacture from " + base + ".FACTURE f," + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
						reqFacturesMarques += " where f.Util_R=" + commercialId + " and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
						reqFacturesMarques += " and f.Numero<>0 and f.Facture_Id=af.Facture_Id and af.Type_Ligne='S' and fa.Article_Id=af.Reference and fa.Marque=?";
						reqFacturesMarques += " order by f.Facture_Id";
						PreparedStatement psFacturesMarques = con.prepareStatement(reqFacturesMarques);
						// Line-level amounts of one brand inside one invoice, used to split a
						// flat-rate commission per invoice.
						String reqDetailsVentesMarques = "select af.Reference as RefArticle, af.Type_Ligne,";
						reqDetailsVentesMarques += " (if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as MontantCA,";
						reqDetailsVentesMarques += " ((if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100))-fa.Prix_Achat) * (1-af.Ristourne/100) * (1-f.Remise/100) *af.Quantite) as Marge";
						reqDetailsVentesMarques += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
						reqDetailsVentesMarques += " where af.Reference=fa.Article_Id and af.Type_Ligne='S' and f.Facture_Id=af.Facture_Id and f.Facture_Id=?";
						reqDetailsVentesMarques += " and fa.Marque=?";
						PreparedStatement psDetailsVentesMarques = con.prepareStatement(reqDetailsVentesMarques);
						// Brands of every article sold in the period; a brand with no stock line
						// gives no row in psVentesArticles, so it is never treated and gets no
						// row.
						String reqMarquesVentes = "select distinct fa.Marque";
						reqMarquesVentes += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
						reqMarquesVentes += " where f.Util_R=" + commercialId + " and f.Facture_Id=af.Facture_Id and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
						reqMarquesVentes += " and f.Numero<>0 and af.Reference=fa.Article_Id";
						rset = stt.executeQuery(reqMarquesVentes);
						while(rset.next()) {
							String marque = rset.getString("Marque");
							psVentesArticles.setString(1, marque);
							double commissionMarque = 0;
							boolean detailCommissionPossible = true;
							boolean marqueTraitee = false;
							ResultSet rset2 = psVentesArticles.executeQuery();
							while(rset2.next()){
								String refArticle = rset2.getString("RefArticle");
								String typeLigne = rset2.getString("Type_Ligne");
								// Type_Ligne is always 'S' here because of the query filter, so
								// the lookup covers the stock rule types.
								int numRegle = rechercherRegleApplicable(refArticle, typeLigne.equals("S"));
								Regle regle = null;
								if(numRegle!=-1)
									regle = regles.get(numRegle);
								double commission = 0;
								if(regle!=null) {
									marqueTraitee = true;
									// One article under tranches or a quantity base is enough to
									// make the whole brand undetailable.
									if(regle.hasTranches || regle.baseCalcul.equals("Q"))
										detailCommissionPossible = false;
									Tranche tranche = regle.tranches.get(0);
									if(regle.hasTranches) {
										int j=0;
										double total = 0;
										double granulariteTranche = 0.01;
										// Base_Calcul picks the total fed to the tranches; a
										// quantity base counts whole units, so each band adds 1
										// instead of 0.01.
										if(regle.baseCalcul.equals("CA"))
											total = rset2.getDouble("TotalCA");
										else if(regle.baseCalcul.equals("M"))
											total = rset2.getDouble("TotalMarge");
										else if(regle.baseCalcul.equals("Q")) {
											total = rset2.getDouble("TotalQuantite");
											granulariteTranche = 1;
										}
										while(tranche.binf<total && j<regle.tranches.size()) {
											double montant = 0;
											if(tranche.bsup<=total)
												montant = tranche.bsup - tranche.binf + granulariteTranche;
											else
												montant = total - tranche.binf + granulariteTranche;
											if(regle.baseCalcul.equals("CA") || regle.baseCalcul.equals("M"))
												commission += montant * (tranche.val/100);
											else if(regle.baseCalcul.equals("Q")) {
												// Quantity base with mode E adds the band's value as
												// a fixed amount for each band reached. Example:
												// bands from 1 at 5 and from 10 at 20 with 12 units
												// give 5 + 20 = 25.
												if(regle.modeCalculQte.equals("E")) {
													commission += tranche.val;
												}
												else {
													// Other quantity modes add, for each band reached,
													// the article's whole TotalCA or TotalMarge at that
													// band's rate, not only the part inside the band.
													if(regle.baseCalculQte.equals("CA")) 
														commission += rset2.getDouble("TotalCA")*(tranche.val/100);
													else
														commission += rset2.getDouble("TotalMarge")*(tranche.val/100);	
												}
											}
											j++;
											if(j<regle.tranches.size()) {
												tranche = regle.tranches.get(j);
											}
										}
									}
									else {
										if(regle.baseCalcul.equals("CA"))
											commission = rset2.getDouble("TotalCA") * (tranche.val/100);
										else if(regle.baseCalcul.equals("M"))
											commission = rset2.getDouble("TotalMarge") * (tranche.val/100);
										else if(regle.baseCalcul.equals("Q"))
											commission += rset2.getDouble("TotalQuantite")>0 ? tranche.val : 0;
									}
								}
								commissionMarque += commission;
							}
							rset2.close();
							// A brand becomes a row only when at least one of its articles matched
							// a rule; otherwise commissionMarque is 0 and the brand is dropped.
							if(marqueTraitee) {
								ArrayList<DetailVenteFacture> details = new ArrayList<DetailVenteFacture>();
								psFacturesMarques.setString(1, marque);
								rset2 = psFacturesMarques.executeQuery();
								while(rset2.next()) {
									int factureId = rset2.getInt("Facture_Id");
									String refFacture = rset2.getString("RefFacture");
									double detailCommission = 0;
									// Per-invoice split only for flat CA or margin rates; other
									// invoices keep 0.
									if(detailCommissionPossible) {
										psDetailsVentesMarques.setInt(1,factureId);
										psDetailsVentesMarques.setString(2,marque);
										ResultSet rset3 = psDetailsVentesMarques.executeQuery();
										while(rset3.next()) {
											String refArticle = rset3.getString("RefArticle");
											String typeLigne = rset3.getString("Type_Ligne");
											// Each line's rule is looked up again rather than
											// reused, so lines of different articles can use
											// different rates.
											int numRegle = rechercherRegleApplicable(refArticle, typeLigne.equals("S"));
											Regle regle = null;
											if(numRegle!=-1)
												regle = regles.get(numRegle);
											double commission = 0;
											if(regle!=null) {
												// Safe to use the first tranche here because detail
												// is only computed when no matched rule has
												// tranches.
												Tranche tranche = regle.tranches.get(0);
												if(regle.baseCalcul.equals("CA"))
													commission = rset3.getDouble("MontantCA") * (tranche.val/100);
												else if(regle.baseCalcul.equals("M"))
													commission = rset3.getDouble("Marge") * (tranche.val/100);	
											}
											detailCommission += commission;
										}
										rset3.close();
									}
									details.add(new DetailVenteFacture(refFacture, detailCommission, detailCommissionPossible));
								}
								rset2.close();
								// Only treated brands add to the monthly total, so commissions of
								// unmatched articles never reach it.
								totalCommissionMois += commissionMarque;
								// Single-invoice rows get the whole group commission and become
								// detailed, as in the CAE branch.
								if(!detailCommissionPossible && details.size()==1) {
									DetailVenteFacture d = details.get(0);
									d.commission = commissionMarque;
									d.detailPossible = true;
									details.set(0, d);
								}
								ventesArticles.add(new VenteArticle("", marque, "", "", commissionMarque, details));
							}
						}
						rset.close();
						// Out-of-stock lines ('I') are totalled per reference without
						// FICHE_ARTICLE, so they carry no brand or margin.
						String reqVentesArticlesHS = "select af.Reference as RefArticle, af.Type_Ligne,";
						reqVentesArticlesHS += " sum(if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as TotalCA";
						reqVentesArticlesHS += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af";
						reqVentesArticlesHS += " where f.Util_R=" + commercialId + " and f.Facture_Id=af.Facture_Id and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
						reqVentesArticlesHS += " and f.Numero<>0 and af.Type_Ligne='I' group by af.Reference";
						double commissionHS = 0;
						boolean detailCommissionPossible = true;
						boolean commissionHSTraitee = false;
						rset = stt.executeQuery(reqVentesArticlesHS);
						while(rset.next()){
							String refArticle = rset.getString("RefArticle");
							String typeLigne = rset.getString("Type_Ligne");
							// Type_Ligne is 'I' here, so enStock is false and only an HS rule or
							// the G fallback can match.
							int numRegle = rechercherRegleApplicable(refArticle, typeLigne.equals("S"));
							Regle regle = null;
							if(numRegle!=-1)
								regle = regles.get(numRegle);
							double commission = 0;
							if(regle!=null) {
								commissionHSTraitee = true;
								Tranche tranche = regle.tranches.get(0);
								// Only TotalCA is read for out-of-stock lines whatever the rule's
								// Base_Calcul; tranches here make the out-of-stock row
								// undetailable.
								if(regle.hasTranches) {
									detailCommissionPossible = false;
									int j=0;
									double total = rset.getDouble("TotalCA");
									double granulariteTranche = 0.01;
									while(tranche.binf<total && j<regle.tranches.size()) {
										double montant = 0;
										if(tranche.bsup<=total)
											montant = tranche.bsup - tranche.binf + granulariteTranche;
										else
											montant = total - tranche.binf + granulariteTranche;
										commission += montant * (tranche.val/100);
										j++;
										if(j<regle.tranches.size()) {
											tranche = regle.tranches.get(j);
										}
									}
								}
								else {
									commission = rset.getDouble("TotalCA") * (tranche.val/100);
								}
							}
							commissionHS += commission;
						}
						rset.close();
						if(commissionHSTraitee) {
							ArrayList<DetailVenteFacture> details = new ArrayList<DetailVenteFacture>();
							// Lists every invoice with an out-of-stock line in the period; its
							// text holds only int and long values, so it runs on stt.
							String reqFacturesHS = "select distinct f.Facture_Id, f.Num_Entier as RefFacture from " + base + ".FACTURE f," + base + ".ARTICLE_FACTURE af";
							reqFacturesHS += " where f.Util_R=" + commercialId + " and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
							reqFacturesHS += " and f.Numero<>0 and f.Facture_Id=af.Facture_Id and af.Type_Ligne='I'";
							reqFacturesHS += " order by f.Facture_Id";
							rset = stt.executeQuery(reqFacturesHS);
							while(rset.next()) {
								int factureId = rset.getInt("Facture_Id");
								String refFacture = rset.getString("RefFacture");
								double detailCommission = 0;
								if(detailCommissionPossible) {
									String reqDetailsVentesArticlesHS = "select af.Reference as RefArticle, af.Type_Ligne,";
									reqDetailsVentesArticlesHS += " (if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as MontantCA";
									reqDetailsVentesArticlesHS += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af";
									reqDetailsVentesArticlesHS += " where af.Type_Ligne='I' and f.Facture_Id=" + factureId + " and f.Facture_Id=af.Facture_Id";
									// A separate Statement is needed because stt's result set is
									// still being iterated; running this query on stt would close
									// it.
									Statement stt2 = con.createStatement();
									ResultSet rset2 = stt2.executeQuery(reqDetailsVentesArticlesHS);
									while(rset2.next()){
										String refArticle = rset2.getString("RefArticle");
										String typeLigne = rset2.getString("Type_Ligne");
										int numRegle = rechercherRegleApplicable(refArticle, typeLigne.equals("S"));
										Regle regle = null;
										if(numRegle!=-1) {
											regle = regles.get(numRegle);
										}
										double commission = 0;
										if(regle!=null) {
											Tranche tranche = regle.tranches.get(0);
											commission = rset2.getDouble("MontantCA") * (tranche.val/100);	
										}
										detailCommission += commission;
									}
									rset2.close();	
									stt2.close();
								}
								details.add(new DetailVenteFacture(refFacture, detailCommission, detailCommissionPossible));
							}
							rset.close();
							totalCommissionMois += commissionHS;
							if(!detailCommissionPossible && details.size()==1) {
								DetailVenteFacture d = details.get(0);
								d.commission = commissionHS;
								d.detailPossible = true;
								details.set(0, d);
							}
							// Out-of-stock row under brand grouping, with "HORS STOCK" in the
							// marque slot.
							ventesArticles.add(new VenteArticle("", "HORS STOCK", "", "", commissionHS, details));
						}					
					}
					else {
						// Family and sub-family grouping, built like the brand grouping with two
						// bound values instead of one.
						if(filtre.equals("SF")) {
							String reqVentesArticles = "select af.Reference as RefArticle, af.Type_Ligne,";
							reqVentesArticles += " sum(if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as TotalCA,";
							reqVentesArticles += " sum((if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100))-fa.Prix_Achat) * (1-af.Ristourne/100) * (1-f.Remise/100) *af.Quantite) as TotalMarge,";
							reqVentesArticles += " sum(af.Quantite) as TotalQuantite";
							reqVentesArticles += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
							reqVentesArticles += " where f.Util_R=" + commercialId + " and f.Facture_Id=af.Facture_Id and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
							// Family and sub-family are both bound, so sub-families with the same
							// name in different families stay separate.
							reqVentesArticles += " and f.Numero<>0 and af.Reference=fa.Article_Id and af.Type_Ligne='S' and fa.Famille=? and fa.Sous_Famille=? group by af.Reference";
							PreparedStatement psVentesArticles = con.prepareStatement(reqVentesArticles);
							String reqFacturesSousFamilles = "select distinct f.Facture_Id, f.Num_Entier as RefFacture from " + base + ".FACTURE f," + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
							reqFacturesSousFamilles += " where f.Util_R=" + commercialId + " and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
							reqFacturesSousFamilles += " and f.Numero<>0 and f.Facture_Id=af.Facture_Id and af.Type_Ligne='S' and fa.Article_Id=af.Reference and fa.Famille=? and fa.Sous_Famille=?";
							reqFacturesSousFamilles += " order by f.Facture_Id";
							PreparedStatement psFacturesSousFamilles = con.prepareStatement(reqFacturesSousFamilles);
							String reqDetailsVentesSousFamilles = "select af.Reference as RefArticle, af.Type_Ligne,";
							reqDetailsVentesSousFamilles += " (if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as MontantCA,";
							reqDetailsVentesSousFamilles += " ((if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100))-fa.Prix_Achat) * (1-af.Ristourne/100) * (1-f.Remise/100) *af.Quantite) as Marge";
							reqDetailsVentesSousFamilles += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
							reqDetailsVentesSousFamilles += " where af.Reference=fa.Article_Id and af.Type_Ligne='S' and f.Facture_Id=af.Facture_Id and f.Facture_Id=?";
							reqDetailsVentesSousFamilles += " and fa.Famille=? and fa.Sous_Famille=?";
							PreparedStatement psDetailsVentesSousFamilles = con.prepareStatement(reqDetailsVentesSousFamilles);
							// Distinct family and sub-family pairs sold in the period; pairs with
							// no stock line get no article row and so no row.
							String reqFamillesVentes = "select distinct fa.Famille, fa.Sous_Famille";
							reqFamillesVentes += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
							reqFamillesVentes += " where f.Util_R=" + commercialId + " and f.Facture_Id=af.Facture_Id and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
							reqFamillesVentes += " and f.Numero<>0 and af.Reference=fa.Article_Id";
							rset = stt.executeQuery(reqFamillesVentes);
							while(rset.next()) {
								String famille = rset.getString("Famille");
								String sousFamille = rset.getString("Sous_Famille");
								psVentesArticles.setString(1, famille);
								psVentesArticles.setString(2, sousFamille);
								double commissionSousFamille = 0;
								boolean detailCommissionPossible = true;
								boolean sousFamilleTraitee = false;
								ResultSet rset2 = psVentesArticles.executeQuery();
								while(rset2.next()){
									String refArticle = rset2.getString("RefArticle");
									String typeLigne = rset2.getString("Type_Ligne");
									int numRegle = rechercherRegleApplicable(refArticle, typeLigne.equals("S"));
									Regle regle = null;
									if(numRegle!=-1)
										regle = regles.get(numRegle);
									double commission = 0;
									if(regle!=null) {
										sousFamilleTraitee = true;
										// As for brands, one article under tranches or a quantity
										// base makes the whole sub-family undetailable.
										if(regle.hasTranches || regle.baseCalcul.equals("Q"))
											detailCommissionPossible = false;
										Tranche tranche = regle.tranches.get(0);
										if(regle.hasTranches) {
											int j=0;
											double total = 0;
											double granulariteTranche = 0.01;
											if(regle.baseCalcul.equals("CA"))
												total = rset2.getDouble("TotalCA");
											else if(regle.baseCalcul.equals("M"))
												total = rset2.getDouble("TotalMarge");
											else if(regle.baseCalcul.equals("Q")) {
												total = rset2.getDouble("TotalQuantite");
												granulariteTranche = 1;
											}
											// Same tranche walk as the brand grouping, with 1 unit
											// per band for a quantity base.
											while(tranche.binf<total && j<regle.tranches.size()) {
												double montant = 0;
												if(tranche.bsup<=total)
													montant = tranche.bsup - tranche.binf + granulariteTranche;
												else
													montant = total - tranche.binf + granulariteTranche;
												if(regle.baseCalcul.equals("CA") || regle.baseCalcul.equals("M"))
													commission += montant * (tranche.val/100);
												else if(regle.baseCalcul.equals("Q")) {
													if(regle.modeCalculQte.equals("E")) {
														commission += tranche.val;
													}
													else {
														if(regle.baseCalculQte.equals("CA")) 
															commission += rset2.getDouble("TotalCA")*(tranche.val/100);
														else
															commission += rset2.getDouble("TotalMarge")*(tranche.val/100);	
													}
												}
												j++;
												if(j<regle.tranches.size()) {
													tranche = regle.tranches.get(j);
												}
											}
										}
										else {
											if(regle.baseCalcul.equals("CA"))
												commission = rset2.getDouble("TotalCA") * (tranche.val/100);
											else if(regle.baseCalcul.equals("M"))
												commission = rset2.getDouble("TotalMarge") * (tranche.val/100);
											else if(regle.baseCalcul.equals("Q"))
												commission = rset2.getDouble("TotalQuantite")>0 ? tranche.val : 0;
										}
									}
									commissionSousFamille += commission;
								}
								rset2.close();
								// A sub-family becomes a row only when at least one of its
								// articles matched a rule.
								if(sousFamilleTraitee) {
									ArrayList<DetailVenteFacture> details = new ArrayList<DetailVenteFacture>();
									psFacturesSousFamilles.setString(1, famille);
									psFacturesSousFamilles.setString(2, sousFamille);
									rset2 = psFacturesSousFamilles.executeQuery();
									while(rset2.next()) {
										int factureId = rset2.getInt("Facture_Id");
										String refFacture = rset2.getString("RefFacture");
										double detailCommission = 0;
										if(detailCommissionPossible) {
											psDetailsVentesSousFamilles.setInt(1, factureId);
											psDetailsVentesSousFamilles.setString(2, famille);
											psDetailsVentesSousFamilles.setString(3, sousFamille);
											ResultSet rset3 = psDetailsVentesSousFamilles.executeQuery();
											while(rset3.next()) {
												String refArticle = rset3.getString("RefArticle");
												String typeLigne = rset3.getString("Type_Ligne");
												int numRegle = rechercherRegleApplicable(refArticle, typeLigne.equals("S"));
												Regle regle = null;
												if(numRegle!=-1)
													regle = regles.get(numRegle);
												double commission = 0;
												if(regle!=null) {
													Tranche tranche = regle.tranches.get(0);
													if(regle.baseCalcul.equals("CA"))
														commission = rset3.getDouble("MontantCA") * (tranche.val/100);
													else if(regle.baseCalcul.equals("M"))
														commission = rset3.getDouble("Marge") * (tranche.val/100);	
												}
												detailCommission += commission;
											}
											rset3.close();
										}
										details.add(new DetailVenteFacture(refFacture, detailCommission, detailCommissionPossible));
									}
									rset2.close();
									totalCommissionMois += commissionSousFamille;
									if(!detailCommissionPossible && details.size()==1) {
										DetailVenteFacture d = details.get(0);
										d.commission = commissionSousFamille;
										d.detailPossible = true;
										details.set(0, d);
									}
									// Row key is the family and sub-family pair; the other slots
									// stay empty.
									ventesArticles.add(new VenteArticle("", "", famille, sousFamille, commissionSousFamille, details));
								}
							}
							rset.close();
							// Out-of-stock lines are handled exactly as under brand grouping.
							String reqVentesArticlesHS = "select af.Reference as RefArticle, af.Type_Ligne,";
							reqVentesArticlesHS += " sum(if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as TotalCA";
							reqVentesArticlesHS += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af";
							reqVentesArticlesHS += " where f.Util_R=" + commercialId + " and f.Facture_Id=af.Facture_Id and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
							reqVentesArticlesHS += " and f.Numero<>0 and af.Type_Ligne='I' group by af.Reference";
							double commissionHS = 0;
							boolean detailCommissionPossible = true;
							boolean commissionHSTraitee = false;
							rset = stt.executeQuery(reqVentesArticlesHS);
							while(rset.next()){
								String refArticle = rset.getString("RefArticle");
								String typeLigne = rset.getString("Type_Ligne");
								int numRegle = rechercherRegleApplicable(refArticle, typeLigne.equals("S"));
								Regle regle = null;
								if(numRegle!=-1)
									regle = regles.get(numRegle);
								double commission = 0;
								if(regle!=null) {
									commissionHSTraitee = true;
									Tranche tranche = regle.tranches.get(0);
									if(regle.hasTranches) {
										detailCommissionPossible = false;
										int j=0;
										double total = rset.getDouble("TotalCA");
										double granulariteTranche = 0.01;
										while(tranche.binf<total && j<regle.tranches.size()) {
											double montant = 0;
											if(tranche.bsup<=total)
												montant = tranche.bsup - tranche.binf + granulariteTranche;
											else
												montant = total - tranche.binf + granulariteTranche;
											commission += montant * (tranche.val/100);
											j++;
											if(j<regle.tranches.size()) {
												tranche = regle.tranches.get(j);
											}
										}
									}
									else {
										commission = rset.getDouble("TotalCA") * (tranche.val/100);
									}
								}
								commissionHS += commission;
							}
							rset.close();
							if(commissionHSTraitee) {
								ArrayList<DetailVenteFacture> details = new ArrayList<DetailVenteFacture>();
								String reqFacturesHS = "select distinct f.Facture_Id, f.Num_Entier as RefFacture from " + base + ".FACTURE f," + base + ".ARTICLE_FACTURE af";
								reqFacturesHS += " where f.Util_R=" + commercialId + " and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
								reqFacturesHS += " and f.Numero<>0 and f.Facture_Id=af.Facture_Id and af.Type_Ligne='I'";
								reqFacturesHS += " order by f.Facture_Id";
								rset = stt.executeQuery(reqFacturesHS);
								while(rset.next()) {
									int factureId = rset.getInt("Facture_Id");
									String refFacture = rset.getString("RefFacture");
									double detailCommission = 0;
									if(detailCommissionPossible) {
										String reqDetailsVentesArticlesHS = "select af.Reference as RefArticle, af.Type_Ligne,";
										reqDetailsVentesArticlesHS += " (if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as MontantCA";
										reqDetailsVentesArticlesHS += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af";
										reqDetailsVentesArticlesHS += " where af.Type_Ligne='I' and f.Facture_Id=" + factureId + " and f.Facture_Id=af.Facture_Id";
										Statement stt2 = con.createStatement();
										ResultSet rset2 = stt2.executeQuery(reqDetailsVentesArticlesHS);
										while(rset2.next()){
											String refArticle = rset2.getString("RefArticle");
											String typeLigne = rset2.getString("Type_Ligne");
											int numRegle = rechercherRegleApplicable(refArticle, typeLigne.equals("S"));
											Regle regle = null;
											if(numRegle!=-1) {
												regle = regles.get(numRegle);
											}
											double commission = 0;
											if(regle!=null) {
												Tranche tranche = regle.tranches.get(0);
												commission = rset2.getDouble("MontantCA") * (tranche.val/100);	
											}
											detailCommission += commission;
										}
										rset2.close();	
										stt2.close();
									}
									details.add(new DetailVenteFacture(refFacture, detailCommission, detailCommissionPossible));
								}
								rset.close();
								totalCommissionMois += commissionHS;
								if(!detailCommissionPossible && details.size()==1) {
									DetailVenteFacture d = details.get(0);
									d.commission = commissionHS;
									d.detailPossible = true;
									details.set(0, d);
								}
								// Out-of-stock row under SF, with "HORS STOCK" in the famille slot
								// and an empty sub-family.
								ventesArticles.add(new VenteArticle("", "", "HORS STOCK", "", commissionHS, details));
							}
						}
						else {
							// Family grouping: same steps as SF but bound on Famille only, so
							// every sub-family of a family is summed together.
							if(filtre.equals("FA")) {
								String reqVentesArticles = "select af.Reference as RefArticle, af.Type_Ligne,";
								reqVentesArticles += " sum(if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as TotalCA,";
								reqVentesArticles += " sum((if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100))-fa.Prix_Achat) * (1-af.Ristourne/100) * (1-f.Remise/100) *af.Quantite) as TotalMarge,";
								reqVentesArticles += " sum(af.Quantite) as TotalQuantite";
								reqVentesArticles += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
								reqVentesArticles += " where f.Util_R=" + commercialId + " and f.Facture_Id=af.Facture_Id and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
								reqVentesArticles += " and f.Numero<>0 and af.Reference=fa.Article_Id and af.Type_Ligne='S' and fa.Famille=? group by af.Reference";
								PreparedStatement psVentesArticles = con.prepareStatement(reqVentesArticles);
								String reqFacturesFamilles = "select distinct f.Facture_Id, f.Num_Entier as RefFacture from " + base + ".FACTURE f," + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
								reqFacturesFamilles += " where f.Util_R=" + commercialId + " and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
								reqFacturesFamilles += " and f.Numero<>0 and f.Facture_Id=af.Facture_Id and af.Type_Ligne='S' and fa.Article_Id=af.Reference and fa.Famille=?";
								reqFacturesFamilles += " order by f.Facture_Id";
								PreparedStatement psFacturesFamilles = con.prepareStatement(reqFacturesFamilles);
								String reqDetailsVentesFamilles = "select af.Reference as RefArticle, af.Type_Ligne,";
								reqDetailsVentesFamilles += " (if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as MontantCA,";
								reqDetailsVentesFamilles += " ((if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100))-fa.Prix_Achat) * (1-af.Ristourne/100) * (1-f.Remise/100) *af.Quantite) as Marge";
								reqDetailsVentesFamilles += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
								reqDetailsVentesFamilles += " where af.Reference=fa.Article_Id and af.Type_Ligne='S' and f.Facture_Id=af.Facture_Id and f.Facture_Id=?";
								reqDetailsVentesFamilles += " and fa.Famille=?";
								PreparedStatement psDetailsVentesFamilles = con.prepareStatement(reqDetailsVentesFamilles);
								String reqFamillesVentes = "select distinct fa.Famille";
								reqFamillesVentes += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
								reqFamillesVentes += " where f.Util_R=" + commercialId + " and f.Facture_Id=af.Facture_Id and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
								reqFamillesVentes += " and f.Numero<>0 and af.Reference=fa.Article_Id";
								rset = stt.executeQuery(reqFamillesVentes);
								while(rset.next()) {
									String famille = rset.getString("Famille");
									psVentesArticles.setString(1, famille);
									double commissionFamille = 0;
									boolean detailCommissionPossible = true;
									boolean familleTraitee = false;
									ResultSet rset2 = psVentesArticles.executeQuery();
									while(rset2.next()){
										String refArticle = rset2.getString("RefArticle");
										String typeLigne = rset2.getString("Type_Ligne");
										int numRegle = rechercherRegleApplicable(refArticle, typeLigne.equals("S"));
										Regle regle = null;
										if(numRegle!=-1)
											regle = regles.get(numRegle);
										double commission = 0;
										if(regle!=null) {
											familleTraitee = true;
											// One article under tranches or a quantity base makes
											// the whole family undetailable.
											if(regle.hasTranches || regle.baseCalcul.equals("Q"))
												detailCommissionPossible = false;
											Tranche tranche = regle.tranches.get(0);
											if(regle.hasTranches) {
												int j=0;
												double total = 0;
												double granulariteTranche = 0.01;
												if(regle.baseCalcul.equals("CA"))
													total = rset2.getDouble("TotalCA");
												else if(regle.baseCalcul.equals("M"))
													total = rset2.getDouble("TotalMarge");
												else if(regle.baseCalcul.equals("Q")) {
													total = rset2.getDouble("TotalQuantite");
													granulariteTranche = 1;
												}
												while(tranche.binf<total && j<regle.tranches.size()) {
													double montant = 0;
													if(tranche.bsup<=total)
														montant = tranche.bsup - tranche.binf + granulariteTranche;
													else
														montant = total - tranche.binf + granulariteTranche;
													if(regle.baseCalcul.equals("CA") || regle.baseCalcul.equals("M"))
														commission += montant * (tranche.val/100);
													else if(regle.baseCalcul.equals("Q")) {
														if(regle.modeCalculQte.equals("E")) {
															commission += tranche.val;
														}
														else {
															if(regle.baseCalculQte.equals("CA")) 
																commission += rset2.getDouble("TotalCA")*(tranche.val/100);
															else
																commission += rset2.getDouble("TotalMarge")*(tranche.val/100);	
														}
													}
													j++;
													if(j<regle.tranches.size()) {
														tranche = regle.tranches.get(j);
													}
												}
											}
											else {
												if(regle.baseCalcul.equals("CA"))
													commission = rset2.getDouble("TotalCA") * (tranche.val/100);
												else if(regle.baseCalcul.equals("M"))
													commission = rset2.getDouble("TotalMarge") * (tranche.val/100);
												else if(regle.baseCalcul.equals("Q"))
													commission = rset2.getDouble("TotalQuantite")>0 ? tranche.val : 0;
											}
										}
										commissionFamille += commission;
									}
									rset2.close();
									// A family becomes a row only when at least one of its
									// articles matched a rule.
									if(familleTraitee) {
										ArrayList<DetailVenteFacture> details = new ArrayList<DetailVenteFacture>();
										psFacturesFamilles.setString(1, famille);
										rset2 = psFacturesFamilles.executeQuery();
										while(rset2.next()) {
											int factureId = rset2.getInt("Facture_Id");
											String refFacture = rset2.getString("RefFacture");
											double detailCommission = 0;
											if(detailCommissionPossible) {
												psDetailsVentesFamilles.setInt(1, factureId);
												psDetailsVentesFamilles.setString(2, famille);
												ResultSet rset3 = psDetailsVentesFamilles.executeQuery();
												while(rset3.next()) {
													String refArticle = rset3.getString("RefArticle");
													String typeLigne = rset3.getString("Type_Ligne");
													int numRegle = rechercherRegleApplicable(refArticle, typeLigne.equals("S"));
													Regle regle = null;
													if(numRegle!=-1)
														regle = regles.get(numRegle);
													double commission = 0;
													if(regle!=null) {
														Tranche tranche = regle.tranches.get(0);
														if(regle.baseCalcul.equals("CA"))
															commission = rset3.getDouble("MontantCA") * (tranche.val/100);
														else if(regle.baseCalcul.equals("M"))
															commission = rset3.getDouble("Marge") * (tranche.val/100);	
													}
													detailCommission += commission;
												}
												rset3.close();
											}
											details.add(new DetailVenteFacture(refFacture, detailCommission, detailCommissionPossible));
										}
										rset2.close();
										totalCommissionMois += commissionFamille;
										if(!detailCommissionPossible && details.size()==1) {
											DetailVenteFacture d = details.get(0);
											d.commission = commissionFamille;
											d.detailPossible = true;
											details.set(0, d);
										}
										// Row key is the family alone.
										ventesArticles.add(new VenteArticle("", "", famille, "", commissionFamille, details));
									}
								}
								rset.close();
								// Out-of-stock lines handled as in the other groupings.
								String reqVentesArticlesHS = "select af.Reference as RefArticle, af.Type_Ligne,";
								reqVentesArticlesHS += " sum(if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as TotalCA";
								reqVentesArticlesHS += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af";
								reqVentesArticlesHS += " where f.Util_R=" + commercialId + " and f.Facture_Id=af.Facture_Id and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
								reqVentesArticlesHS += " and f.Numero<>0 and af.Type_Ligne='I' group by af.Reference";
								double commissionHS = 0;
								boolean detailCommissionPossible = true;
								boolean commissionHSTraitee = false;
								rset = stt.executeQuery(reqVentesArticlesHS);
								while(rset.next()){
									String refArticle = rset.getString("RefArticle");
									String typeLigne = rset.getString("Type_Ligne");
									int numRegle = rechercherRegleApplicable(refArticle, typeLigne.equals("S"));
									Regle regle = null;
									if(numRegle!=-1)
										regle = regles.get(numRegle);
									double commission = 0;
									if(regle!=null) {
										commissionHSTraitee = true;
										Tranche tranche = regle.tranches.get(0);
										if(regle.hasTranches) {
											detailCommissionPossible = false;
											int j=0;
											double total = rset.getDouble("TotalCA");
											double granulariteTranche = 0.01;
											while(tranche.binf<total && j<regle.tranches.size()) {
												double montant = 0;
												if(tranche.bsup<=total)
													montant = tranche.bsup - tranche.binf + granulariteTranche;
												else
													montant = total - tranche.binf + granulariteTranche;
												commission += montant * (tranche.val/100);
												j++;
												if(j<regle.tranches.size()) {
													tranche = regle.tranches.get(j);
												}
											}
										}
										else {
											commission = rset.getDouble("TotalCA") * (tranche.val/100);
										}
									}
									commissionHS += commission;
								}
								rset.close();
								if(commissionHSTraitee) {
									ArrayList<DetailVenteFacture> details = new ArrayList<DetailVenteFacture>();
									String reqFacturesHS = "select distinct f.Facture_Id, f.Num_Entier as RefFacture from " + base + ".FACTURE f," + base + ".ARTICLE_FACTURE af";
									reqFacturesHS += " where f.Util_R=" + commercialId + " and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
									reqFacturesHS += " and f.Numero<>0 and f.Facture_Id=af.Facture_Id and af.Type_Ligne='I'";
									reqFacturesHS += " order by f.Facture_Id";
									rset = stt.executeQuery(reqFacturesHS);
									while(rset.next()) {
										int factureId = rset.getInt("Facture_Id");
										String refFacture = rset.getString("RefFacture");
										double detailCommission = 0;
										if(detailCommissionPossible) {
											String reqDetailsVentesArticlesHS = "select af.Reference as RefArticle, af.Type_Ligne,";
											reqDetailsVentesArticlesHS += " (if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as MontantCA";
											reqDetailsVentesArticlesHS += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af";
											reqDetailsVentesArticlesHS += " where af.Type_Ligne='I' and f.Facture_Id=" + factureId + " and f.Facture_Id=af.Facture_Id";
											Statement stt2 = con.createStatement();
											ResultSet rset2 = stt2.executeQuery(reqDetailsVentesArticlesHS);
											while(rset2.next()){
												String refArticle = rset2.getString("RefArticle");
												String typeLigne = rset2.getString("Type_Ligne");
												int numRegle = rechercherRegleApplicable(refArticle, typeLigne.equals("S"));
												Regle regle = null;
												if(numRegle!=-1) {
													regle = regles.get(numRegle);
												}
												double commission = 0;
												if(regle!=null) {
													Tranche tranche = regle.tranches.get(0);
													commission = rset2.getDouble("MontantCA") * (tranche.val/100);	
												}
												detailCommission += commission;
											}
											rset2.close();	
											stt2.close();
										}
										details.add(new DetailVenteFacture(refFacture, detailCommission, detailCommissionPossible));
									}
									rset.close();
									totalCommissionMois += commissionHS;
									if(!detailCommissionPossible && details.size()==1) {
										DetailVenteFacture d = details.get(0);
										d.commission = commissionHS;
										d.detailPossible = true;
										details.set(0, d);
									}
									// Out-of-stock row under FA, again with "HORS STOCK" in the
									// famille slot.
									ventesArticles.add(new VenteArticle("", "", "HORS STOCK", "", commissionHS, details));
								}
							}
							else {
								// Article grouping: one row per stock article that matched a rule,
								// then one row per out-of-stock reference that matched a rule,
								// each with its own invoice list.
								if(filtre.equals("A")) {
									String reqFacturesArticles = "select distinct f.Facture_Id, f.Num_Entier as RefFacture from " + base + ".FACTURE f," + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
									reqFacturesArticles += " where f.Util_R=" + commercialId + " and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
									reqFacturesArticles += " and f.Numero<>0 and f.Facture_Id=af.Facture_Id and af.Type_Ligne='S' and fa.Article_Id=af.Reference and fa.Article_Id=?";
									reqFacturesArticles += " order by f.Facture_Id";
									// Invoices containing the given stock article, bound per
									// article row below.
									PreparedStatement psFacturesArticles = con.prepareStatement(reqFacturesArticles);
									String reqDetailsVentesArticles = "select";
									reqDetailsVentesArticles += " (if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as MontantCA,";
									reqDetailsVentesArticles += " ((if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100))-fa.Prix_Achat) * (1-af.Ristourne/100) * (1-f.Remise/100) *af.Quantite) as Marge";
									reqDetailsVentesArticles += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
									reqDetailsVentesArticles += " where af.Reference=fa.Article_Id and af.Type_Ligne='S' and f.Facture_Id=af.Facture_Id and f.Facture_Id=?";
									reqDetailsVentesArticles += " and fa.Article_Id=?";
									PreparedStatement psDetailsVentesArticles = con.prepareStatement(reqDetailsVentesArticles);
									// Invoices containing the given out-of-stock reference, bound
									// per reference below.
									String reqFacturesHS = "select distinct f.Facture_Id, f.Num_Entier as RefFacture from " + base + ".FACTURE f," + base + ".ARTICLE_FACTURE af";
									reqFacturesHS += " where f.Util_R=" + commercialId + " and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
									reqFacturesHS += " and f.Facture_Id=af.Facture_Id and af.Type_Ligne='I'";
									reqFacturesHS += " and f.Numero<>0 and af.Reference=? order by f.Facture_Id";
									PreparedStatement psFacturesHS = con.prepareStatement(reqFacturesHS);
									String reqDetailsVentesArticlesHS = "select";
									reqDetailsVentesArticlesHS += " (if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as MontantCA";
									reqDetailsVentesArticlesHS += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af";
									reqDetailsVentesArticlesHS += " where f.Facture_Id=? and af.Reference=? and af.Type_Ligne='I' and f.Facture_Id=af.Facture_Id";
									PreparedStatement psDetailsVentesArticlesHS = con.prepareStatement(reqDetailsVentesArticlesHS);
									// Totals per stock article for the whole period; TotalMarge
									// again uses Prix_Achat from FICHE_ARTICLE.
									String reqVentesArticles = "select af.Reference as RefArticle, af.Type_Ligne,";
									reqVentesArticles += " sum(if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as TotalCA,";
									reqVentesArticles += " sum((if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100))-fa.Prix_Achat) * (1-af.Ristourne/100) * (1-f.Remise/100) *af.Quantite) as TotalMarge,";
									reqVentesArticles += " sum(af.Quantite) as TotalQuantite";
									reqVentesArticles += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af, " + base + ".FICHE_ARTICLE fa";
									reqVentesArticles += " where f.Util_R=" + commercialId + " and f.Facture_Id=af.Facture_Id and af.Reference=fa.Article_Id and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
									reqVentesArticles += " and f.Numero<>0 and af.Type_Ligne='S' group by af.Reference, af.Type_Ligne";
									rset = stt.executeQuery(reqVentesArticles);
									while(rset.next()) {
										String refArticle = rset.getString("RefArticle");
										String typeLigne = rset.getString("Type_Ligne");
										int numRegle = rechercherRegleApplicable(refArticle, typeLigne.equals("S"));
										Regle regle = null;
										if(numRegle!=-1)
											regle = regles.get(numRegle);
										boolean detailCommissionPossible = true;
										boolean articleTraite = false;
										double commissionArticle = 0;
										if(regle!=null) {
											articleTraite = true;
											// The detail flag is per article here, so one
											// article's tranches do not affect another article's
											// invoices.
											if(regle.hasTranches || regle.baseCalcul.equals("Q"))
												detailCommissionPossible = false;
											Tranche tranche = regle.tranches.get(0);
											if(regle.hasTranches) {
												int j=0;
												double total = 0;
												double granulariteTranche = 0.01;
												if(regle.baseCalcul.equals("CA"))
													total = rset.getDouble("TotalCA");
												else if(regle.baseCalcul.equals("M"))
													total = rset.getDouble("TotalMarge");
												else if(regle.baseCalcul.equals("Q")) {
													total = rset.getDouble("TotalQuantite");
													granulariteTranche = 1;
												}
												while(tranche.binf<total && j<regle.tranches.size()) {
													double montant = 0;
													if(tranche.bsup<=total)
														montant = tranche.bsup - tranche.binf + granulariteTranche;
													else
														montant = total - tranche.binf + granulariteTranche;
													if(regle.baseCalcul.equals("CA") || regle.baseCalcul.equals("M"))
														commissionArticle += montant * (tranche.val/100);
													else if(regle.baseCalcul.equals("Q")) {
														if(regle.modeCalculQte.equals("E")) {
															commissionArticle += tranche.val;
														}
														else {
															if(regle.baseCalculQte.equals("CA")) 
																commissionArticle += rset.getDouble("TotalCA")*(tranche.val/100);
															else
																commissionArticle += rset.getDouble("TotalMarge")*(tranche.val/100);	
														}
													}
													j++;
													if(j<regle.tranches.size()) {
														tranche = regle.tranches.get(j);
													}
												}
											}
											else {
												if(regle.baseCalcul.equals("CA"))
													commissionArticle = rset.getDouble("TotalCA") * (tranche.val/100);
												else if(regle.baseCalcul.equals("M"))
													commissionArticle = rset.getDouble("TotalMarge") * (tranche.val/100);
												else if(regle.baseCalcul.equals("Q"))
													commissionArticle = rset.getDouble("TotalQuantite")>0 ? tranche.val : 0;
											}
											// Always true at this point, since articleTraite is
											// set at the top of the same block.
											if(articleTraite) {
												ArrayList<DetailVenteFacture> details = new ArrayList<DetailVenteFacture>();
												psFacturesArticles.setString(1, refArticle);
												ResultSet rset2 = psFacturesArticles.executeQuery();
												while(rset2.next()) {
													int factureId = rset2.getInt("Facture_Id");
													String refFacture = rset2.getString("RefFacture");
													double detailCommission = 0;
													if(detailCommissionPossible) {
														psDetailsVentesArticles.setInt(1, factureId);
														psDetailsVentesArticles.setString(2, refArticle);
														ResultSet rset3 = psDetailsVentesArticles.executeQuery();
														while(rset3.next()) {
															// tranche is still the first band here, because
															// detail is only computed when the rule has no
															// tranches and the loop above did not run.
															if(regle.baseCalcul.equals("CA"))
																detailCommission += rset3.getDouble("MontantCA") * (tranche.val/100);
															else if(regle.baseCalcul.equals("M"))
																detailCommission += rset3.getDouble("Marge") * (tranche.val/100);
														}
														rset3.close();
													}
													details.add(new DetailVenteFacture(refFacture, detailCommission, detailCommissionPossible));
												}
												rset2.close();
												totalCommissionMois += commissionArticle;
												if(!detailCommissionPossible && details.size()==1) {
													DetailVenteFacture d = details.get(0);
													d.commission = commissionArticle;
													d.detailPossible = true;
													details.set(0, d);
												}
												// Article reference goes in the refArticle slot;
												// articles with no matching rule get no row.
												ventesArticles.add(new VenteArticle(refArticle, "", "", "", commissionArticle, details));
											}
										}
									}
									rset.close();
									String reqVentesArticlesHS = "select af.Reference as RefArticle, af.Type_Ligne,";
									reqVentesArticlesHS += " sum(if(f.Edition_TTC=0,af.Prix,af.Prix/(1+af.Taux_TVA/100)) * (1-af.Ristourne/100) * (1-f.Remise/100) * af.Quantite) as TotalCA";
									reqVentesArticlesHS += " from " + base + ".FACTURE f, " + base + ".ARTICLE_FACTURE af";
									reqVentesArticlesHS += " where f.Util_R=" + commercialId + " and f.Facture_Id=af.Facture_Id and f.Date_Facture>=" + periode[0] + " and f.Date_Facture<=" + periode[1];
									reqVentesArticlesHS += " and f.Numero<>0 and af.Type_Ligne='I' group by af.Reference";
									// Out-of-stock references are kept apart, one row each,
									// instead of the single "HORS STOCK" row of the other
									// groupings.
									rset = stt.executeQuery(reqVentesArticlesHS);
									while(rset.next()){
										String refArticle = rset.getString("RefArticle");
										String typeLigne = rset.getString("Type_Ligne");
										int numRegle = rechercherRegleApplicable(refArticle, typeLigne.equals("S"));
										Regle regle = null;
										if(numRegle!=-1)
											regle = regles.get(numRegle);
										double commission = 0;
										boolean detailCommissionPossible = true;
										boolean commissionHSTraitee = false;
										if(regle!=null) {
											commissionHSTraitee = true;
											Tranche tranche = regle.tranches.get(0);
											if(regle.hasTranches) {
												detailCommissionPossible = false;
												int j=0;
												// Only TotalCA is used whatever Base_Calcul, as in
												// the other out-of-stock blocks.
												double total = rset.getDouble("TotalCA");
												double granulariteTranche = 0.01;
												while(tranche.binf<total && j<regle.tranches.size()) {
													double montant = 0;
													if(tranche.bsup<=total)
														montant = tranche.bsup - tranche.binf + granulariteTranche;
													else
														montant = total - tranche.binf + granulariteTranche;
													commission += montant * (tranche.val/100);
													j++;
													if(j<regle.tranches.size()) {
														tranche = regle.tranches.get(j);
													}
												}
											}
											else {
												commission = rset.getDouble("TotalCA") * (tranche.val/100);
											}
											if(commissionHSTraitee) {
												ArrayList<DetailVenteFacture> details = new ArrayList<DetailVenteFacture>();
												psFacturesHS.setString(1, refArticle);
												ResultSet rset2 = psFacturesHS.executeQuery();
												while(rset2.next()) {
													int factureId = rset2.getInt("Facture_Id");
													String refFacture = rset2.getString("RefFacture");
													double detailCommission = 0;
													if(detailCommissionPossible) {
														psDetailsVentesArticlesHS.setInt(1, factureId);
														psDetailsVentesArticlesHS.setString(2, refArticle);
														ResultSet rset3 = psDetailsVentesArticlesHS.executeQuery();
														while(rset3.next()) {
															// Flat rate applied to every out-of-stock line of
															// this reference in the invoice.
															detailCommission += rset3.getDouble("MontantCA") * (tranche.val/100);
														}
														rset3.close();
													}
													details.add(new DetailVenteFacture(refFacture, detailCommission, detailCommissionPossible));
												}
												rset2.close();
												totalCommissionMois += commission;
												if(!detailCommissionPossible && details.size()==1) {
													DetailVenteFacture d = details.get(0);
													d.commission = commission;
													d.detailPossible = true;
													details.set(0, d);
												}
												// Out-of-stock reference rows also use the
												// refArticle slot, so they read like stock article
												// rows.
												ventesArticles.add(new VenteArticle(refArticle, "", "", "", commission, details));
											}
										}
									}
									rset.close();
								}
							}
						}
					}	
				}
				// Post-processing for the grouped modes; CAE rows are already per client and were
				// merged for ND inside their own branch.
				if(ventesArticles.size()>0 && !(regles.size()==1 && regles.get(0).baseCalcul.equals("CAE"))) {
					// Both ND and C first merge all rows into one row of distinct invoices,
					// summing each invoice's shares.
					if(filtre.equals("ND") || filtre.equals("C"))
						ventesArticles = trierFactures(ventesArticles, totalCommissionMois); // Tri implicite					
					if(filtre.equals("C")) { // Tri client
						// After trierFactures there is exactly one row, whose details are the
						// merged invoices to regroup by client.
						ArrayList<DetailVenteFacture> listeFactures = ventesArticles.get(0).details;
						ventesArticles = new ArrayList<VenteArticle>();
						// Client of an invoice found by Num_Entier; the first row returned is
						// used.
						String reqClient = "select Client_Id, Raison_Sociale from " + base + ".FACTURE where Num_Entier=?";
						PreparedStatement psClient = con.prepareStatement(reqClient);
						// Repeatedly takes the last remaining invoice as a seed, pulls out every
						// other invoice of the same Client_Id and Raison_Sociale, and builds one
						// client row. Example: invoices 3, 5, 8 with 3 and 8 for the same client:
						// seed 8, 5 stays, 3 is pulled, giving a row with 3 and 8.
						while(listeFactures.size()>0) {
							ArrayList<DetailVenteFacture> detailsFactures = new ArrayList<DetailVenteFacture>();
							int lastIndex = listeFactures.size()-1;
							DetailVenteFacture fact = listeFactures.get(lastIndex);
							listeFactures.remove(lastIndex);
							detailsFactures.add(fact);
							psClient.setString(1, fact.refFacture);
							ResultSet rset2 = psClient.executeQuery();
							// Assumes every merged invoice is found in FACTURE; with no row,
							// getString throws and the catch stops the whole method.
							rset2.next();
							String refClient = rset2.getString("Client_Id");
							String raisonSociale = rset2.getString("Raison_Sociale");
							double commissionClient = fact.commission;
							boolean totalClientCalculable = fact.detailPossible;
							// Scanning backward lets remove(j) drop matches without shifting the
							// positions still to be visited.
							for(int j=lastIndex-1; j>=0; j--) {
								DetailVenteFacture curElem = listeFactures.get(j);
								psClient.setString(1, curElem.refFacture);
								rset2 = psClient.executeQuery();
								rset2.next();
								if(rset2.getString("Client_Id").equals(refClient) && rset2.getString("Raison_Sociale").equals(raisonSociale)) {
									// One undetailable invoice sets the client total to 0 and
									// marks it not calculable; later invoices cannot bring it
									// back.
									if(totalClientCalculable && !curElem.detailPossible) {
										totalClientCalculable = false;
										commissionClient = 0;
									}
									else {
										if(totalClientCalculable && curElem.detailPossible) {
											commissionClient += curElem.commission;
										}
									}
									listeFactures.remove(j);
									detailsFactures.add(curElem);
								}
							}
							rset2.close();
							// Invoices of a client are ordered by refFacture as strings.
							Collections.sort(detailsFactures);
							ventesArticles.add(new VenteArticle(raisonSociale, totalClientCalculable, commissionClient, detailsFactures));
						}	
						// Client rows ordered by Raison_Sociale through VenteArticle.compareTo.
						Collections.sort(ventesArticles);
						psClient.close();
					}
				}
				// Every period gets an entry, even with no row, so period positions match
				// periodes.
				ventesArticlesPeriodes.add(new VenteArticlePeriode(ventesArticles, totalCommissionMois, periode[0], periode[1]));
				// totalCommission sums months; it does not include valAjustement.
				totalCommission += totalCommissionMois;
			}
			stt.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Merges the invoice lists of all rows into one row of distinct invoices ordered by
	 * refFacture, keeping totalCommissionMois as that row's commission. Shares of the same invoice
	 * add up when all are detailed; if any share is undetailed the invoice gets 0 and
	 * detailPossible false. Example: invoice 12 at 10 under one brand and 5 under another gives 12
	 * at 15.
	 */
	public ArrayList<VenteArticle> trierFactures(ArrayList<VenteArticle> ventesArticles, double totalCommissionMois) {
		ArrayList<DetailVenteFacture> detailsFactures = new ArrayList<DetailVenteFacture>();
		for(int j=0; j<ventesArticles.size(); j++) {
			VenteArticle vente = ventesArticles.get(j);
			for(int k=0; k<vente.details.size(); k++) {
				DetailVenteFacture detail = vente.details.get(k);
				// Copies are merged so the DetailVenteFacture objects of the input rows are never
				// changed.
				detailsFactures.add(new DetailVenteFacture(detail.refFacture, detail.commission, detail.detailPossible));
			}	
		}
		ArrayList<DetailVenteFacture> regroupementFactures = new ArrayList<DetailVenteFacture>();
		// Each pass removes the last invoice and every other entry with the same refFacture, so
		// the loop ends once every invoice has been grouped once.
		while(detailsFactures.size()>0) {
			int lastIndex = detailsFactures.size()-1;
			DetailVenteFacture lastElem = detailsFactures.get(lastIndex);
			String refFacture = lastElem.refFacture;
			double commission = lastElem.commission;
			boolean detailPossible = lastElem.detailPossible;
			detailsFactures.remove(lastIndex);
			// Backward scan so remove(j) does not skip entries still to be checked.
			for(int j=lastIndex-1; j>=0; j--) {
				DetailVenteFacture curElem = detailsFactures.get(j);
				if(curElem.refFacture.equals(refFacture)) {
					// Once undetailed, the merged invoice stays at 0; an undetailed seed keeps its
					// own commission, which is 0 as built by chargerVentes.
					if(detailPossible && !curElem.detailPossible) {
						detailPossible = false;
						commission = 0;
					}
					else {
						if(detailPossible && curElem.detailPossible) {
							commission += curElem.commission;
						}						
					}
					detailsFactures.remove(j);
				}
			}
			regroupementFactures.add(new DetailVenteFacture(refFacture, commission, detailPossible));
		}
		Collections.sort(regroupementFactures);		
		ventesArticles = new ArrayList<VenteArticle>();
		// Returned as a single row with an empty refClient and totalClientCalculable false.
		ventesArticles.add(new VenteArticle("", false, totalCommissionMois, regroupementFactures));
		return ventesArticles;
	}
	
	/**
	 * Returns the index in regles of the rule that applies to one invoice line, or -1. For stock
	 * lines the precedence is A on the exact article, then FA on family and sub-family, FA with
	 * Sous_Famille 'T' on the whole family, MQ on brand, and AS for any stock article. Lines not
	 * in stock only match HS. G is the fallback for both. Within one type the first rule in regles wins, so the ORDER BY of
	 * chargerRegles only decides between rules of the same type.
	 */
	public int rechercherRegleApplicable(String refArticle, boolean enStock) {
		// Stays -1 when no rule matches or when the lookup fails, and chargerVentes then leaves
		// the line out of every total.
		int rang = -1;
		try {
			if(enStock) {
				// Brand, family and sub-family of the article are read from FICHE_ARTICLE on each
				// call, one query per sale line looked up.
				String reqArticle = "select Marque, Famille, Sous_Famille from " + base + ".FICHE_ARTICLE";
				reqArticle += " where Article_Id=?";
				PreparedStatement psArticle = con.prepareStatement(reqArticle);
				psArticle.setString(1, refArticle);
				ResultSet rset = psArticle.executeQuery();
				// An article missing from FICHE_ARTICLE skips every stock rule type and can still
				// match the G fallback below.
				if(rset.next()) {
					String marque = rset.getString("Marque");
					String famille = rset.getString("Famille");
					String sousFamille = rset.getString("Sous_Famille");
					int i;
					// The rang==-1 test in each loop header stops the scan at the first match and
					// turns every later loop into a no-op once a rule is found.
					for(i=0; rang==-1 && i<regles.size(); i++) {
						Regle r = regles.get(i);
						if(r.typeCommission.equals("A") && r.article.equals(refArticle)) {
							rang = i;
						}
					}
					for(i=0; rang==-1 && i<regles.size(); i++) {
						Regle r = regles.get(i);
						// Family and sub-family must both be equal, so an FA rule with
						// Sous_Famille 'T' can only match here if the article's sub-family is
						// literally 'T'.
						if(r.typeCommission.equals("FA") && r.famille.equals(famille) && r.sousFamille.equals(sousFamille)) {
							rang = i;
						}
					}
					for(i=0; rang==-1 && i<regles.size(); i++) {
						Regle r = regles.get(i);
						if(r.typeCommission.equals("FA") && r.sousFamille.equals("T") && r.famille.equals(famille)) {
							rang = i;
						}
					}
					for(i=0; rang==-1 && i<regles.size(); i++) {
						Regle r = regles.get(i);
						if(r.typeCommission.equals("MQ") && r.marque.equals(marque)) {
							rang = i;
						}
					}
					for(i=0; rang==-1 && i<regles.size(); i++) {
						Regle r = regles.get(i);
						if(r.typeCommission.equals("AS")){
							rang = i;
						}
					}
				}
				rset.close();
			}
			else {
				// Out-of-stock lines skip the FICHE_ARTICLE query entirely.
				for(int i=0; rang==-1 && i<regles.size(); i++) {
					Regle r = regles.get(i);
					if(r.typeCommission.equals("HS")){
						rang = i;
					}
				}
			}
			// Runs for both kinds of line whenever nothing above matched.
			for(int i=0; rang==-1 && i<regles.size(); i++) {
				Regle r = regles.get(i);
				if(r.typeCommission.equals("G")){
					rang = i;
				}
			}
		}
		catch(Exception e) {
			// A failed query is printed and the rank found so far, usually -1, is returned.
			e.printStackTrace();
		}
		return rang;
	}

}
