/*
 * Generates the instalment schedule of one subscription and writes it to ECHEANCE_ABONNEMENT. It
 * reads the subscription row, then steps period by period from its start date. Each period adds
 * one row to a batch on the shared statement psREP, and the loop stops once a period reaches the
 * subscription end date. A period that runs past that end date is shortened, and calculTotal
 * prorates its amounts. Amounts come from the request, except in "reconduction" mode, where
 * calculTotal derives them from the article lines. Instance fields carry dates, amounts and the
 * connection between service, calculTotal and ajoutEcheanceRequette, and no row is written until
 * the batch runs at the end.
 */
package org.lordaria.facturation.actions.abonnement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.facturation.CalcDateEcheance;
import org.lordaria.util.tools.DateTime;
import org.lordaria.util.tools.StringUtils;

public class generationEcheance extends Action {

	private DateTime DateDebut, DateFin, DateProchain, DateGeneration;
	private long DateFinAbonnementLong;
	private String codePaysLiv;
	private boolean assujettiTVA;
	/**
	 * Per-period amounts written into each ordinary row that is not a free period; calculTotal may
	 * overwrite or lower them.
	 */
	private double totalHT, MontantTTC;
	private int Abonnement_Id, nbPeriodeOfferte;
	double valeurTTC, valeurHT, Remise, Escompte, Frais_Port, TauxTVAPort;
	String base;
	Connection con;
	/**
	 * Prepared once in service and filled by ajoutEcheanceRequette, so every row goes through this
	 * one batch.
	 */
	PreparedStatement psREP;

	@Override
	public boolean serverSide() {
		return true;
	}

	public boolean service(Session s, ServletRequest r, Object info)
			throws Exception {

		s.getCookie().get("Dossier_Id");
		String type = r.getParameter("type");
		// In reconduction mode no amounts are sent, so totalHT and MontantTTC are set later by
		// calculTotal.
		if (type.compareTo("reconduction") != 0) {
			totalHT = Double.parseDouble(r.getParameter("totalHT"));
			MontantTTC = Double.parseDouble(r.getParameter("MontantTTC"));
		}
		Abonnement_Id = Integer.parseInt(r.getParameter("Abonnement_Id"));
		// for Rachat
		if (type.compareTo("avecRachat") == 0) {
			valeurHT = Double.parseDouble(r.getParameter("valeurHT"));
			valeurTTC = Double.parseDouble(r.getParameter("valeurTTC"));
		}
		int nbEcheance = 1, nbEcheanceExistante = 0;
		boolean continu = true;
		// The base name is passed through identifiantSql before being concatenated into every SQL
		// string below.
		base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
		String infoAbo, creerEcheance, nbrEcheance;
		int nbJour = 0;
		con = s.getConnection(null);

		infoAbo = "Select * from " + base + ".ABONNEMENT where Abonnement_Id="
				+ Abonnement_Id;
		Statement stt1 = con.createStatement();
		ResultSet rset3 = stt1.executeQuery(infoAbo);
		// Only the first row is read, so the subscription row is expected to exist.
		rset3.next();
		int periodicite = rset3.getInt("Periodicite"), typePeriodiciteLocal = rset3
				.getInt("Type_periodicite");

		nbPeriodeOfferte = rset3.getInt("nbPeriodeOfferte");
		int delaisEcheance = rset3.getInt("Delais_reglement"), Type_facturation, delaisGeneration, Val_type_reglement, optionRachat;
		String Type_reglement;

		DateDebut = new DateTime(rset3.getLong("Date_debut_abonnement"));
		Remise = rset3.getDouble("Remise");
		Escompte = rset3.getDouble("Escompte");
		Frais_Port = rset3.getDouble("Frais_Port");
		codePaysLiv = rset3.getString("Code_Pays_Liv");
		assujettiTVA = rset3.getString("Assujetti_TVA").equals("1");

		DateTime DateFinAbonnementObject = new DateTime(
				rset3.getLong("Date_fin_abonnement"));
		DateFinAbonnementLong = DateFinAbonnementObject.getDateFullTime();

		Type_facturation = rset3.getInt("Type_facturation");
		delaisGeneration = rset3.getInt("Delai_gen_facture");
		// Maps the stored payment code to the letter CalcDateEcheance expects: 1 gives N, 2 gives
		// F, anything else L.
		switch (rset3.getInt("Type_reglement")) {
		case 1:
			Type_reglement = "N";// Normal
			break;
		case 2:
			Type_reglement = "F";// Fin de Mois
			break;
		default:
			Type_reglement = "L";// Libre
		}
		Val_type_reglement = rset3.getInt("Val_type_reglement");
		optionRachat = rset3.getInt("OptionRachat");
		if (optionRachat == 1) {
			rset3.getDouble("ValeurRachat");
			rset3.getDouble("PourcentageRachat");
		}

		// classe date échéance
		CalcDateEcheance DateEcheanceObject = new CalcDateEcheance(
				Type_reglement, delaisEcheance, Val_type_reglement);

		// Création échéance
		creerEcheance = "Insert into " + base + ".ECHEANCE_ABONNEMENT ("
				+ "NumEcheance,Abonnement_Id,";
		creerEcheance += "Date_Debut,Date_Fin,Date_generation,"
				+ "Total_HT,MontantTTC,Etat,Date_Echeance,"
				+ "nbJourEcheance,Type)";
		// Etat is fixed to 'E'; the ten placeholders match indexes 1 to 10 set in
		// ajoutEcheanceRequette.
		creerEcheance += "values (?,?,?,?,?,?,?,'E',?,?,?)";

		// requête préparée
		psREP = con.prepareStatement(creerEcheance);

		// Numbering continues after the highest existing NumEcheance, e.g. max 12 makes the first
		// new row 13; with no rows MAX is NULL, getInt returns 0 and numbering starts at 1.
		if (type.equals("reconduction")) {
			Statement stt = con.createStatement();
			// Number of echeance
			nbrEcheance = "select Max(NumEcheance) as nb from " + base
					+ ".ECHEANCE_ABONNEMENT where Abonnement_Id="
					+ Abonnement_Id;
			ResultSet rset = stt.executeQuery(nbrEcheance);
			rset.next();
			nbEcheance = rset.getInt("nb");
			nbEcheanceExistante = rset.getInt("nb");
			rset.close();
			// totaux d'une période complète
			calculTotal(nbJour, periodicite, typePeriodiciteLocal);
			++nbEcheance;
		}
		// boucle pour la création des échéances
		while (continu) {

			// The first new period keeps DateDebut; each later one starts on the day after the
			// previous period ended, otherwise every row would repeat the same dates.
			if (nbEcheance > (nbEcheanceExistante + 1)) {
				DateDebut = DateProchain;
			}

			DateProchain = calcul_date(DateDebut, periodicite,
					typePeriodiciteLocal);
			// The period ends the day before the next start, e.g. start 15 Jan with a one-month
			// period gives next 15 Feb and end 14 Feb.
			DateFin = calcul_date(DateProchain, -1, 1);

			long DateDebutLong, DateFinLong, DateEcheance, DateGenerationLong;
			DateDebutLong = DateDebut.getDateFullTime();// DateDebut in
														// millisecond
			DateFinLong = DateFin.getDateFullTime();// DateFin in
													// millisecond

			if (Type_facturation == 1) {
				DateEcheance = DateEcheanceObject.getEcheance(DateDebutLong);
				DateGeneration = calcul_date(DateDebut,
						-delaisGeneration, 1);

			} else {
				DateEcheance = DateEcheanceObject.getEcheance(DateFinLong);
				DateGeneration = calcul_date(DateProchain,
						-delaisGeneration, 1);

			}
			DateGenerationLong = DateGeneration.getDateFullTime();
			// in millisecond
			// si DateFin > DateFinAbonnement
			if (DateFinLong > DateFinAbonnementLong) {
				continu = false;
				nbJour = nbJourEcheance(DateDebut, DateFinAbonnementLong);
				DateFinLong = DateFinAbonnementLong;
				// dernière échéance calculée au prorata des jours
				calculTotal(nbJour, periodicite, typePeriodiciteLocal);
			} else if (DateFinLong == DateFinAbonnementLong) {
				continu = false;
			}
			// requete prepare
			ajoutEcheanceRequette(nbEcheance, DateDebutLong, DateFinLong,
					DateGenerationLong, DateEcheance, nbJour, false);
			++nbEcheance;
		}

		// The buyback row falls one day after the last period end, with start equal to end and the
		// request's buyback amounts.
		if (optionRachat == 1) {// with Rachat
			DateFin = calcul_date(DateFin, 1, 1);
			long DateFinLong = DateFin.getDateFullTime();
			DateGeneration = calcul_date(DateFin, -delaisGeneration, 1);
			long DateGenerationLong = DateGeneration.getDateFullTime();
			long DateEcheance = DateEcheanceObject.getEcheance(DateFinLong);
			// requete prepare
			ajoutEcheanceRequette(nbEcheance, DateFinLong, DateFinLong,
					DateGenerationLong, DateEcheance, nbJour, true);
		}
		// Every row is inserted here; nothing reaches the table before this call.
		psREP.executeBatch();
		s.closeConnection(con, null);
		return true;

	}

	/**
	 * Adds duree units to a date: typeDuree 1 is days, 2 weeks, 3 months, anything else years. A
	 * negative day count moves back by at most one month, e.g. 1 Mar minus 1 gives jour 0 and so
	 * the last day of February.
	 */
	private DateTime calcul_date(DateTime date, int duree, int typeDuree) {
		int jour = date.getDay(), mois = date.getMonth(), annee = date.getYear();
		int moisOrigine = mois, typeDureeLocal = typeDuree, dureeLocal = duree;

		if (typeDureeLocal == 1 || typeDureeLocal == 2) { // JOUR, SEMAINE
			if (typeDureeLocal == 2) {
				dureeLocal *= 7;
			}
			jour += dureeLocal;
			if (jour <= 0) {
				--mois;
				if (mois == 0) {
					mois = 12;
					annee--;
				}
				if (jour == 0) {
					jour = nb_jour_par_mois(mois, annee);
				} else {
					// A negative day borrows from the previous month, e.g. 3 Mar 2024 minus 5
					// gives -2, so 29 - 2 = 27 Feb.
					jour = nb_jour_par_mois(mois, annee) + jour;
				}
			}
			// Carries the overflow one month at a time, e.g. 30 Jan plus 5 gives 35, which becomes
			// 4 Feb.
			while (jour > nb_jour_par_mois(mois, annee)) { // passage au mois
															// suivant
				switch (mois) {
				case 2:
					// dossier mois février
					jour -= bisextile(annee) ? 29 : 28;
					break;
				case 4:
				case 6:
				case 9:
				case 11:
					jour -= 30;// Avril, Juin, Septembre, Novembre
					break;
				default:
					jour -= 31;
				}
				mois++;
				if (mois == 13) {
					annee++;
					mois -= 12;
				}
			}
		} else if (typeDureeLocal == 3) { // MOIS
			// A date on the last day of the month before the target month moves to the target's
			// last day, e.g. 30 Apr plus 1 month gives 31 May and 31 Jan gives 28 or 29 Feb.
			mois += dureeLocal;
			while (mois > 12) {
				annee++;
				mois -= 12;
			}
			int moisBis = mois - 1;
			if (moisBis == 0) {
				moisBis = 12;
			} else if (moisBis == 2 && moisOrigine == 3) {
				moisBis = mois;
			}
			if (jour == nb_jour_par_mois(moisBis, annee)) {
				jour = nb_jour_par_mois(mois, annee);
			}
		} else { // ANNEES
			// 29 Feb plus one year falls into the clamp below and becomes 28 Feb.
			annee += dureeLocal;

		}
		// un jour au-delà de la fin du mois (30 février, 29 février d'une année non bissextile)
		// est ramené au dernier jour du mois
		jour = Math.min(jour, nb_jour_par_mois(mois, annee));
		return new DateTime(jour, mois, annee);
	}

	// nombre de jour par mois
	private int nb_jour_par_mois(int mois, int annee) {
		// Stays -1 for a month outside 1 to 12.
		int nbJour = -1;
		switch (mois) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			nbJour = 31;
			break;
		case 2:
			// dossier mois février
			if (bisextile(annee)) {
				nbJour = 29;
			} else {
				nbJour = 28;
			}
			break;
		case 4:
		case 6:
		case 9:
		case 11:
			nbJour = 30;
			break;
		}
		return nbJour;
	}

	// dossier années bissextiles
	private static boolean bisextile(int annee) {
		// Gregorian rule: 2000 is leap, 1900 is not.
		return (annee % 4) == 0 && ((annee % 100) != 0 || (annee % 400) == 0);
	}

	// nb de jour de l'échéance
	private int nbJourEcheance(DateTime dateDebut, long dateFinAbonnementLong) {
		DateTime dateFin, dateTemp;
		int nbJour = 1;

		dateTemp = dateDebut;
		dateFin = new DateTime(dateFinAbonnementLong);

		while ((dateTemp.getDay() != dateFin.getDay())
				|| (dateTemp.getMonth() != dateFin.getMonth())
				|| (dateTemp.getYear() != dateFin.getYear())) {
			++nbJour;
			dateTemp = calcul_date(dateTemp, 1, 1);
		}
		return nbJour;
	}

	private void calculTotal(int nbJour, int periodicite, int typePeriodicite)
			throws SQLException {
		// HT et TTC
		int perio = periodicite;
		// Period length in days uses 30-day months and 360-day years, e.g. 3 months gives 90; type
		// 1 stays as days.
		switch (typePeriodicite) {
		case 2:
			perio = periodicite * 7;
			break;
		case 3:
			perio = periodicite * 30;
			break;
		case 4:
			perio = periodicite * 360;
		}
		// code Pays
		// dossier Taux TVA
		double tva = -1;
		String getTaux = "select Taux_TVA" + " from " + base
				+ ".TAUX_TVA where Normal=1";
		String paysTaux = "FR";

		if (codePaysLiv.equals("FR")) {
			getTaux += " and Code_Pays=?";
		} else {

			String zoneUE = "select Zone_UE from PAYS"
					+ " where Code_Pays=?"
					+ " and Zone_UE=1";
			PreparedStatement stt6 = con.prepareStatement(zoneUE);
			stt6.setString(1, codePaysLiv);
			ResultSet rset6 = stt6.executeQuery();
			if (rset6.next()) { // Dossier Zone_UE
				if (!assujettiTVA) {
					String taxeArrivee = "select Code_Pays from " + base
							+ ".OPTION_TAXATION where Code_Pays=?"
							+ " and Taxe_Arrivee=1";
					PreparedStatement stt7 = con.prepareStatement(taxeArrivee);
					stt7.setString(1, codePaysLiv);
					ResultSet rset7 = stt7.executeQuery();
					if (rset7.next()) {
						getTaux += " and Code_Pays=?";
						paysTaux = codePaysLiv;
					} else {
						// paysTaux stays "FR" here, so the French rate is used.
						getTaux += " and Code_Pays=?";

					}
				} else {
					tva = 0;
				}
			} else { // Etranger
				tva = 0;
			}
		}
		if (tva != 0) {
			PreparedStatement stt6 = con.prepareStatement(getTaux);
			stt6.setString(1, paysTaux);
			ResultSet rset6 = stt6.executeQuery();
			if (rset6.next()) {
				tva = rset6.getDouble("Taux_TVA");
			}
		}
		TauxTVAPort = tva;
		// Articles
		String Art;
		double prix, tauxTVA, ristourne, quantite, totalHTArticle, totalHTLigne, totalHTTemp = 0,
		montant_remise, montant_ttc, montant_tva = 0, total_ht;

		Art = "select * from " + base + ".ARTICLE_ABONNEMENT"
				+ " where Abonnement_Id=" + Abonnement_Id;
		Statement stt5 = con.createStatement();
		ResultSet rset5 = stt5.executeQuery(Art);
		while (rset5.next()) {
			prix = rset5.getDouble("prix");
			tauxTVA = rset5.getDouble("Taux_TVA");
			ristourne = rset5.getDouble("ristourne");
			quantite = rset5.getDouble("Quantite");
			// ristourne is a percentage off the line, e.g. 10 gives a factor of 0.9.
			double reduction = (1 - (ristourne / 100));
			totalHTArticle = prix * quantite * reduction;
			// Prorates by days, e.g. a line of 90 over a 90-day period with nbJour 10 gives 10.
			if (nbJour >0) {
				totalHTLigne = (totalHTArticle/ perio) * nbJour;
			} else {
				totalHTLigne = totalHTArticle;
			}
			totalHTTemp += totalHTLigne;
			montant_tva += (totalHTLigne) * (tauxTVA / 100);

		}
		montant_remise = totalHTTemp * (Remise / 100);
		// Remise applies to lines and their VAT; shipping is added after it and taxed at the
		// shipping rate.
		total_ht = totalHTTemp * (1 - Remise / 100) + Frais_Port;
		montant_tva = montant_tva * (1 - Remise / 100)
				+ Frais_Port * (TauxTVAPort / 100);
		montant_ttc = total_ht + montant_tva;
		// When prorating, the smaller of the current and new amounts is kept; with nbJour 0 the
		// new values always replace them.
		if(total_ht < totalHT || nbJour == 0){
			totalHT = total_ht ;
		}
		if( montant_ttc < MontantTTC || nbJour == 0){
			MontantTTC = montant_ttc;
		}
	}

	private void ajoutEcheanceRequette(int nbEcheance, long DateDebutLong,
			long DateFinLong, long DateGenerationLong, long DateEcheanceLong,
			int nbJour, boolean rachat) throws SQLException {
		psREP.setInt(1, nbEcheance);

		psREP.setInt(2, Abonnement_Id);

		psREP.setLong(3, DateDebutLong);

		psREP.setLong(4, DateFinLong);

		psREP.setLong(5, DateGenerationLong);
		// The first nbPeriodeOfferte ordinary rows, counted from NumEcheance 1, are written with
		// zero amounts.
		if (nbEcheance <= nbPeriodeOfferte && !rachat) {
			psREP.setDouble(6, 0);
			psREP.setDouble(7, 0);
		} else if (rachat) {
			psREP.setDouble(6, valeurHT);
			psREP.setDouble(7, valeurTTC);
		} else {
			psREP.setDouble(6, totalHT);
			psREP.setDouble(7, MontantTTC);
		}
		// Date Echeance
		psREP.setLong(8, DateEcheanceLong);
		// 0 for a full period; only the clipped last period stores a day count.
		psREP.setInt(9, nbJour);
		if (rachat) {
			// R marks the buyback row, N an ordinary period.
			psREP.setString(10, "R");
		} else {
			psREP.setString(10, "N");
		}

		psREP.addBatch();
	}

}
