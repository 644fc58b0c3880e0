/*
 * Builds an accounting balance spreadsheet from SQL data and writes it to a temporary file through
 * CreateurOpenOffice. service reads the base names from cookies and the report options from
 * request parameters. GenerationOoo then builds and runs one query, calls preparerOoo to create
 * the document and its styles, and hands the rows to one of two builders. creerTableauBalance
 * writes one line per account with a grand total, and creerTableauTotaux writes subtotals by one-
 * and two-digit account prefix. The fields carry the connection, path, builder and styles between
 * these calls, so preparerOoo must run before either table builder, and GenerationOoo must finish
 * before genererDocument is called.
 */
package org.lordaria.compta.actions.etats;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.openoffice.CreateurOpenOffice;
import org.lordaria.util.openoffice.OooCellule;
import org.lordaria.util.openoffice.OooLigne;
import org.lordaria.util.openoffice.OooStyleCellule;
import org.lordaria.util.tools.DateTime;

/**
 * Cette classe g\ufffdn\ufffdre la balance en format Openoffice (.sxc). Elle r\ufffdcup\ufffdre
 * les infos dans les cookies : BaseExo et BaseDossier. S'il y a une
 * s\ufffdlection des comptes gen\ufffdr\ufffdx, on rajoute le total des Clients et
 * Fournisseurs. On cr\ufffde un fichier sxc temporaire, supprime a l'arret de la
 * JVM.
 * 
 */
public class GenererBalanceOpenoffice extends Action {
	/**
	 * Opened in service and closed in its finally block; GenerationOoo and identifiantSql use it
	 * only while it is open.
	 */
	Connection con;
	/**
	 * Value of lordaria.absdir from the application configuration; preparerOoo builds the template
	 * directory from it.
	 */
	String chemin;
	File fichierCalc;
	String baseDossier;
	/**
	 * Document builder created by preparerOoo; every row is appended to it, and service turns it
	 * into the output file.
	 */
	CreateurOpenOffice dieu;

	/**
	 * Styles set up in preparerOoo: all four have borders and FORMAT_NOMBRE_FLOAT, and only the
	 * header, total and title styles add a background colour.
	 */
	OooStyleCellule enteteColonneStyle;
	OooStyleCellule ligneTotalStyle;
	OooStyleCellule titreStyle;
	OooStyleCellule styleStandard;

	public boolean serverSide() {
		return true;
	}

	/**
	 * The connection is closed in finally even when query building or document generation throws,
	 * and the generated file is marked for removal when the JVM exits.
	 */
	public boolean service(Session session, ServletRequest request, Object info) throws Exception {
		chemin = session.getAppConfiguration().get("lordaria.absdir");
		con = session.getConnection(null);
		try {
		String base = session.getCookie().get("BaseExo");
		baseDossier = session.getCookie().get("BaseDossier");

		// Must come before genererDocument because it is what creates dieu and fills it; the
		// output name comes from the fichierSxc parameter.
		GenerationOoo(request, base);
		String nomFichier = request.getParameter("fichierSxc");
		fichierCalc = dieu.genererDocument(nomFichier);
		fichierCalc.deleteOnExit();
		} finally {
		session.closeConnection(con, null);
		}
		return true;
	}

	/**
	 * Request options: Periode "dd" sums operations between Date_Debut and Date_Fin (dd/MM/yy),
	 * while any other value reads stored totals. Edition "P" applies the Cpte_Debut/Cpte_Fin range
	 * and "T" selects the subtotal table. Ed_Cpte "N" drops zero-balance lines, and Type filters
	 * the account type.
	 */
	private void GenerationOoo(ServletRequest request, String base) throws SQLException {
		// Both base names are quoted as SQL identifiers because they are concatenated into the
		// FROM clauses instead of being bound as parameters.
		base = identifiantSql(base);
		String baseDossier = identifiantSql(this.baseDossier);
		String type = request.getParameter("Type");
		String periode = request.getParameter("Periode");
		String dateDebut = request.getParameter("Date_Debut");
		String dateFin = request.getParameter("Date_Fin");
		String edition = request.getParameter("Edition");
		String cpteDebut = request.getParameter("Cpte_Debut");
		String cpteFin = request.getParameter("Cpte_Fin");
		String edCpte = request.getParameter("Ed_Cpte");

		int cpteDebutInt = 10000000;
		int cpteFinInt = 99999999;

		String reqBD = "";
		// les conditions de la requetes et les infos sur les donnees a avoir
		String whereReq = " (s.Total_Credit<>0 OR s.Total_Debit<>0) and c.Numero_Compte=s.Numero_Compte ";
		String fromReq = " " + base + ".SOLDE_COMPTE s," + baseDossier + ".COMPTE c ";
		String selectReq = "";
		String groupByReq = "";
		String typeCompteCond = "";
		String limitNumCompte = "";
		boolean enleverSoldesNuls = false;
		boolean lesTotaux = false;
		boolean comptesGeneraux = true; // on prend les comptes generaux par
		// defaut
		boolean bornes = false;
		// nombre de fois ou les bornes des comptes apparaissent dans la requete
		int nbBornes = 1;

		// on regarde si on va enlever les soldes nuls
		if (edCpte.equalsIgnoreCase("N")) {
			enleverSoldesNuls = true;
		}

		// si les bornes sont presentes et qu'on les veut
		if ((cpteDebut != null && cpteFin != null) && edition.equalsIgnoreCase("P")) {
			// Both strings get the two placeholders: whereReq serves the stored-balance query, and
			// limitNumCompte is repeated in each part of the period query.
			whereReq = whereReq + " AND c.Numero_Compte>=? AND c.Numero_Compte<=? ";
			limitNumCompte = limitNumCompte + " AND c.Numero_Compte>=? AND c.Numero_Compte<=? ";
			bornes = true;
		}

		// on regarde si on va faire les totaux
		if (edition.equalsIgnoreCase("T")) {
			lesTotaux = true;
		}

		// on regarde le type de compte et on se limite a un type en
		// particulier
		if (type.equalsIgnoreCase("F") || type.equalsIgnoreCase("C")) {
			// si on veut seulement les fournisseur ou clients,
			// pas besoin d'ajouter les totaux clients et fournisseurs
			comptesGeneraux = false;
		}
		// Only F, C or G reach the SQL text as typed; T restricts to 'G', and any other value adds
		// no type filter. Only F and C clear comptesGeneraux, so G, T and other values still get
		// the client and supplier rows in the period query.
		if (type.equalsIgnoreCase("F") || type.equalsIgnoreCase("C") || type.equalsIgnoreCase("G")) {
			whereReq = whereReq + " AND c.Type_Compte='" + type + "' ";
			typeCompteCond = " AND c.Type_Compte='" + type + "' ";
		} else if (type.equalsIgnoreCase("T")) {
			whereReq = whereReq + " AND c.Type_Compte='G' ";
			typeCompteCond = " AND c.Type_Compte='G' ";
		}

		// on va construire la requete
		if (periode.equalsIgnoreCase("dd")) {// Selection d'une periode
			reqBD = "";

			// si il y a des comptes generaux il faut les rajouter aux
			// fourni et clients
			if (comptesGeneraux) {
				// The account query is wrapped in parentheses so it can be combined by UNION with
				// the two synthetic rows below.
				reqBD += "(";
			}
			reqBD += "SELECT sum(o.Montant_D) as debit, sum(o.Montant_C) as credit, c.Numero_Compte as compte, c.Intitule as libelle ";
			reqBD += "FROM " + base + ".OPERATION o ," + base + ".SOLDE_COMPTE s," + baseDossier + ".COMPTE c  ";
			reqBD += "WHERE  (s.Total_Credit<>0 OR s.Total_Debit<>0) " + typeCompteCond
					+ "  AND o.Numero_Compte=c.Numero_Compte AND s.Numero_Compte=c.Numero_Compte ";
			reqBD += limitNumCompte;
			// Both dates are inlined as the long from transformerDateEnMilis and compared with
			// Date_Op; both ends of the range are included.
			reqBD += "AND o.Date_Op<=" + transformerDateEnMilis(dateFin) + " AND o.Date_Op>=" + transformerDateEnMilis(dateDebut)
					+ " GROUP BY (c.Numero_Compte)";

			// si il y a des comptes generaux, on calcul les fournisseurs et
			// clients
			if (comptesGeneraux) {
				// Each of the three UNION parts carries limitNumCompte, so with bounds there are
				// six placeholders to bind instead of two.
				nbBornes = 3;
				reqBD += ") UNION (";
				// Sums every client-type operation of the period into one row under the fixed
				// number 41100000 labelled CLIENT; the supplier part does the same with 40100000,
				// and both rows sort among the real accounts.
				reqBD += "SELECT sum(o.Montant_D) as debit, sum(o.Montant_C) as credit, '41100000' as compte, 'CLIENT' as libelle ";
				reqBD += "FROM " + base + ".OPERATION o ," + baseDossier + ".COMPTE c  ";
				reqBD += "WHERE  c.Type_Compte='C'  AND o.Numero_Compte=c.Numero_Compte AND o.Date_Op<="
						+ transformerDateEnMilis(dateFin) + " AND o.Date_Op>=" + transformerDateEnMilis(dateDebut) + " ";
				reqBD += limitNumCompte;
				reqBD += "GROUP BY (c.Type_Compte)";
				// comptesgeneraux=true fournisseurs=true
				reqBD += ") UNION (";
				reqBD += "SELECT sum(o.Montant_D) as debit, sum(o.Montant_C) as credit, '40100000' as compte,'FOURNISSEUR' as libelle  ";
				reqBD += "FROM " + base + ".OPERATION o ," + baseDossier + ".COMPTE c   ";
				reqBD += "WHERE  c.Type_Compte='F'  AND o.Numero_Compte=c.Numero_Compte AND o.Date_Op<="
						+ transformerDateEnMilis(dateFin) + " AND o.Date_Op>=" + transformerDateEnMilis(dateDebut) + " ";
				reqBD += limitNumCompte;
				reqBD += "GROUP BY (c.Type_Compte))";
			}
			// Applies to the whole result; both table builders rely on ascending account order for
			// their totals and class breaks.
			reqBD += "order by compte ";
		} else if (periode.equalsIgnoreCase("ec")) { // selection des soldes
			// "ec" and any other Periode value build the same query from SOLDE_COMPTE, with
			// groupByReq left empty.
			selectReq = "c.Numero_Compte as compte, c.Intitule as libelle, s.Total_Credit as credit,s.Total_Debit as debit ";
			reqBD = "SELECT " + selectReq;
			reqBD += " FROM " + fromReq + " WHERE " + whereReq + " " + groupByReq;
			reqBD += " order by c.Numero_Compte";
		} else { // selection des soldes
			selectReq = "c.Numero_Compte as compte, c.Intitule as libelle, s.Total_Credit as credit,s.Total_Debit as debit ";
			reqBD = "SELECT " + selectReq;
			reqBD += " FROM " + fromReq + " WHERE " + whereReq + " " + groupByReq;
			reqBD += " order by c.Numero_Compte";
		}

		// on cree le tableau selon la requete
		PreparedStatement stt = con.prepareStatement(reqBD);
		// Binds the bounds as strings in pairs: with nbBornes 3 the indices are 1-2, 3-4 and 5-6;
		// nothing is bound when bornes is false.
		for (int i = 0; bornes && i < nbBornes; i++) {
			stt.setString(2 * i + 1, cpteDebut);
			stt.setString(2 * i + 2, cpteFin);
		}
		ResultSet resultatReq = stt.executeQuery();
		// The document and its styles are created only once the query has run.
		preparerOoo();

		if (lesTotaux) {
			creerTableauTotaux(resultatReq, enleverSoldesNuls, cpteDebutInt, cpteFinInt);
		} else {
			creerTableauBalance(resultatReq, enleverSoldesNuls, cpteDebutInt, cpteFinInt);
		}

		resultatReq.close();
	}

	/**
	 * <p>
	 * Pr\ufffdp\ufffdrer le format du fichier OpenOffice.
	 * </p>
	 */
	private void preparerOoo() {
		// Each call replaces the builder and all four styles, so any rows added earlier are
		// dropped.
		dieu = new CreateurOpenOffice(chemin + "/openoffice");

		enteteColonneStyle = dieu.creerNewStyleCellule();
		enteteColonneStyle.setGras(true);
		enteteColonneStyle.setAlignementHorizontal(OooStyleCellule.H_CENTRE);
		enteteColonneStyle.setTaillePolice(12);
		enteteColonneStyle.setCouleurFond("#c3d4e1");
		enteteColonneStyle.setBordure(true);
		enteteColonneStyle.setFormatNombre(OooStyleCellule.FORMAT_NOMBRE_FLOAT);

		ligneTotalStyle = dieu.creerNewStyleCellule();
		ligneTotalStyle.setCouleurFond("#aaaaaa");
		ligneTotalStyle.setGras(true);
		ligneTotalStyle.setBordure(true);
		ligneTotalStyle.setFormatNombre(OooStyleCellule.FORMAT_NOMBRE_FLOAT);

		titreStyle = dieu.creerNewStyleCellule();
		titreStyle.setTaillePolice(14);
		titreStyle.setCouleurPolice("#00ffff");
		titreStyle.setAlignementHorizontal(OooStyleCellule.H_CENTRE);
		titreStyle.setCouleurFond("#000000");
		titreStyle.setBordure(true);
		titreStyle.setFormatNombre(OooStyleCellule.FORMAT_NOMBRE_FLOAT);

		styleStandard = dieu.creerNewStyleCellule();
		styleStandard.setBordure(true);
		styleStandard.setFormatNombre(OooStyleCellule.FORMAT_NOMBRE_FLOAT);
	}

	/**
	 * <p>
	 * Cr\ufffde le tableau d'une balance
	 * </p>
	 * 
	 * @param resultatReq
	 * @param enleverSoldesNuls
	 * @param cpteDebut
	 * @param cpteFin
	 * @throws SQLException
	 */
	private void creerTableauBalance(ResultSet resultatReq, boolean enleverSoldesNuls, int cpteDebut, int cpteFin) throws SQLException {
		// The totals collect only the rows actually written, not those skipped as zero balance.
		double totalCredit = 0;
		double totalDebit = 0;
		double fcredit, fdebit;
		String lecompte = null;

		// Title row with setFusion(1, 5) applied; five header cells follow.
		OooCellule titreCel = new OooCellule("Balance", titreStyle);
		titreCel.setFusion(1, 5);
		OooLigne ligneAEcrire = new OooLigne(titreCel, dieu.getStyleLigneParDefaut());
		dieu.ajouterLigne(ligneAEcrire);

		OooCellule celCompte = new OooCellule("Compte", enteteColonneStyle);
		OooCellule celLib = new OooCellule("Libell\ufffd", enteteColonneStyle);
		OooCellule celDebit = new OooCellule("D\ufffdbit", enteteColonneStyle);
		OooCellule celCredit = new OooCellule("Cr\ufffddit", enteteColonneStyle);
		OooCellule celSolde = new OooCellule("Solde", enteteColonneStyle);

		ligneAEcrire = new OooLigne(dieu.getStyleLigneParDefaut());

		ligneAEcrire.ajouterCellule(celCompte);
		ligneAEcrire.ajouterCellule(celLib);
		ligneAEcrire.ajouterCellule(celDebit);
		ligneAEcrire.ajouterCellule(celCredit);
		ligneAEcrire.ajouterCellule(celSolde);

		dieu.ajouterLigne(ligneAEcrire);

		// Balance is debit minus credit; when enleverSoldesNuls, a row whose balance is zero is
		// skipped before its cells are added or summed.
		while (resultatReq.next()) {
			lecompte = resultatReq.getString("compte");
			celCompte = new OooCellule(lecompte, styleStandard);
			celLib = new OooCellule(resultatReq.getString("libelle"), styleStandard);
			fdebit = resultatReq.getDouble("debit");
			fcredit = resultatReq.getDouble("credit");
			// Example: with Ed_Cpte N, rows (debit 100, credit 40) and (50, 50) give one line with
			// balance 60, and totals of 100, 40 and 60.
			if (enleverSoldesNuls && (fdebit - fcredit == 0)) {
				continue;
			}
			celDebit = new OooCellule(fdebit, styleStandard);
			celCredit = new OooCellule(fcredit, styleStandard);
			celSolde = new OooCellule(fdebit - fcredit, styleStandard);

			ligneAEcrire = new OooLigne(dieu.getStyleLigneParDefaut());
			ligneAEcrire.ajouterCellule(celCompte);
			ligneAEcrire.ajouterCellule(celLib);
			ligneAEcrire.ajouterCellule(celDebit);
			ligneAEcrire.ajouterCellule(celCredit);
			ligneAEcrire.ajouterCellule(celSolde);

			dieu.ajouterLigne(ligneAEcrire);
			totalCredit += fcredit;
			totalDebit += fdebit;
		}

		// lecompte is set before the zero-balance check, so the blank separator and total line
		// appear whenever at least one row came back, even if all were skipped; an empty result
		// leaves only the title and header.
		if (lecompte != null) {
			OooCellule vide = new OooCellule("", styleStandard);
			ligneAEcrire = new OooLigne(dieu.getStyleLigneParDefaut());
			ligneAEcrire.ajouterCellule(vide);
			ligneAEcrire.ajouterCellule(vide);
			ligneAEcrire.ajouterCellule(vide);
			ligneAEcrire.ajouterCellule(vide);
			ligneAEcrire.ajouterCellule(vide);
			dieu.ajouterLigne(ligneAEcrire);
			
			celCompte = new OooCellule("Total:", ligneTotalStyle);
			celLib = new OooCellule("", ligneTotalStyle);
			celDebit = new OooCellule(totalDebit, ligneTotalStyle);
			celCredit = new OooCellule(totalCredit, ligneTotalStyle);
			celSolde = new OooCellule(totalDebit - totalCredit, ligneTotalStyle);

			ligneAEcrire = new OooLigne(dieu.getStyleLigneParDefaut());
			ligneAEcrire.ajouterCellule(celCompte);
			ligneAEcrire.ajouterCellule(celLib);
			ligneAEcrire.ajouterCellule(celDebit);
			ligneAEcrire.ajouterCellule(celCredit);
			ligneAEcrire.ajouterCellule(celSolde);
			dieu.ajouterLigne(ligneAEcrire);
		}

		// Widths are set for columns 1 to 4 only.
		dieu.changerLargeurColonne(1, 7);
		dieu.changerLargeurColonne(2, 3);
		dieu.changerLargeurColonne(3, 3);
		dieu.changerLargeurColonne(4, 3);
	}

	/**
	 * <p>
	 * Cr\ufffde le tableau des sous totaux.
	 * </p>
	 * 
	 * @param resultatReq
	 * @param enleverSoldesNuls
	 * @param cpteDebut
	 * @param cpteFin
	 * @throws SQLException
	 */
	private void creerTableauTotaux(ResultSet resultatReq, boolean enleverSoldesNuls, int cpteDebut, int cpteFin) throws SQLException {
		// sommeDebit1c et Credit1c pour le total de la classe enti\ufffdre
		double sommeDebit2c = 0, sommeCredit2c = 0, sommeDebit1c = 0, sommeCredit1c = 0;
		// Groups rows by the first digit and the first two digits of the account number, so every
		// account number must start with two digits or parseInt throws. The 2c sums cover the
		// current two-digit class and the 1c sums the current one-digit class. memClasse2c keeps
		// the first row's two-digit class for the decision after the loop.
		String leCompte;
		int oldClasse1c, oldClasse2c, memClasse2c;

		OooCellule titreCel = new OooCellule("Balance: les totaux", titreStyle);
		titreCel.setFusion(1, 4);
		OooLigne ligneAEcrire = new OooLigne(titreCel, dieu.getStyleLigneParDefaut());
		dieu.ajouterLigne(ligneAEcrire);

		ligneAEcrire = new OooLigne(dieu.getStyleLigneParDefaut());
		ligneAEcrire.ajouterCellule(new OooCellule("Intitul\ufffd du compte", enteteColonneStyle));
		ligneAEcrire.ajouterCellule(new OooCellule("D\ufffdbit", enteteColonneStyle));
		ligneAEcrire.ajouterCellule(new OooCellule("Cr\ufffddit", enteteColonneStyle));
		ligneAEcrire.ajouterCellule(new OooCellule("Solde", enteteColonneStyle));

		dieu.ajouterLigne(ligneAEcrire);

		if (!resultatReq.next()) { // passer a la premiere ligne
			return; // aucune ligne : le tableau reste vide
		}

		// The first row seeds both classes and both sums; if it is dropped as zero balance, its
		// classes still start the grouping.
		leCompte = resultatReq.getString("compte");
		oldClasse1c = Integer.parseInt(leCompte.substring(0, 1));
		oldClasse2c = Integer.parseInt(leCompte.substring(0, 2));
		memClasse2c = oldClasse2c;
		sommeDebit2c = resultatReq.getDouble("debit");
		sommeCredit2c = resultatReq.getDouble("credit");
		sommeDebit1c = resultatReq.getDouble("debit");
		sommeCredit1c = resultatReq.getDouble("credit");
		if (enleverSoldesNuls && ((sommeDebit1c - sommeCredit1c) == 0)) { // premier compte a solde nul : ignore
			sommeDebit2c = 0; sommeCredit2c = 0; sommeDebit1c = 0; sommeCredit1c = 0;
		}

		// Example: rows 40100000 (10, 0), 41100000 (5, 0), 51200000 (0, 3) give Total classe 40 =
		// 10, then at 512 Total classe 41 = 5 and Total classe 4 = 15, and after the loop Total
		// classe 51 and Total classe 5 both = -3.
		while (resultatReq.next()) { // la boucle s'arrete \ufffd la fin des lignes
			leCompte = resultatReq.getString("compte");
			// On a change of first digit, the pending two-digit total is written and then the
			// one-digit total, each unless filtered as zero. Both sums restart before the current
			// row is added.
			if (Integer.parseInt(leCompte.substring(0, 1)) != oldClasse1c) {// si chgt classe 1        
				OooCellule celLib = new OooCellule("Total classe " + oldClasse2c, styleStandard);
				OooCellule celDebit = new OooCellule(sommeDebit2c, styleStandard);
				OooCellule celCredit = new OooCellule(sommeCredit2c, styleStandard);
				OooCellule celSolde = new OooCellule(sommeDebit2c - sommeCredit2c, styleStandard);

				if (!(enleverSoldesNuls && ((sommeDebit2c - sommeCredit2c) == 0))) {
					ligneAEcrire = new OooLigne(dieu.getStyleLigneParDefaut());
					ligneAEcrire.ajouterCellule(celLib);
					ligneAEcrire.ajouterCellule(celDebit);
					ligneAEcrire.ajouterCellule(celCredit);
					ligneAEcrire.ajouterCellule(celSolde);

					dieu.ajouterLigne(ligneAEcrire);
				}
				
				celLib = new OooCellule("Total classe " + oldClasse1c, styleStandard);
				celDebit = new OooCellule(sommeDebit1c, styleStandard);
				celCredit = new OooCellule(sommeCredit1c, styleStandard);
				celSolde = new OooCellule(sommeDebit1c - sommeCredit1c, styleStandard);

				if (!(enleverSoldesNuls && ((sommeDebit1c - sommeCredit1c) == 0))) {
					ligneAEcrire = new OooLigne(dieu.getStyleLigneParDefaut());
					ligneAEcrire.ajouterCellule(celLib);
					ligneAEcrire.ajouterCellule(celDebit);
					ligneAEcrire.ajouterCellule(celCredit);
					ligneAEcrire.ajouterCellule(celSolde);
					dieu.ajouterLigne(ligneAEcrire);
				}

				oldClasse1c = Integer.parseInt(leCompte.substring(0, 1));
				oldClasse2c = Integer.parseInt(leCompte.substring(0, 2));
				sommeCredit1c = 0;
				sommeDebit1c = 0;

				sommeCredit2c = 0;
				sommeDebit2c = 0;
			} else if (Integer.parseInt(leCompte.substring(0, 2)) != oldClasse2c) {// sinon si chgt classe 2
				OooCellule celLib = new OooCellule("Total classe " + oldClasse2c, styleStandard);
				OooCellule celDebit = new OooCellule(sommeDebit2c, styleStandard);
				OooCellule celCredit = new OooCellule(sommeCredit2c, styleStandard);
				OooCellule celSolde = new OooCellule(sommeDebit2c - sommeCredit2c, styleStandard);
				
				ligneAEcrire = new OooLigne(dieu.getStyleLigneParDefaut());
				if (!(enleverSoldesNuls && ((sommeDebit2c - sommeCredit2c) == 0))) {
					ligneAEcrire.ajouterCellule(celLib);
					ligneAEcrire.ajouterCellule(celDebit);
					ligneAEcrire.ajouterCellule(celCredit);
					ligneAEcrire.ajouterCellule(celSolde);

					dieu.ajouterLigne(ligneAEcrire);
				}

				oldClasse2c = Integer.parseInt(leCompte.substring(0, 2));

				sommeCredit2c = 0;
				sommeDebit2c = 0;
			}//fin else if chgt classe 2c
			
			// Zero-balance rows are skipped after the class checks, so they can still close a
			// group but add nothing to the sums.
			if (enleverSoldesNuls && ((resultatReq.getDouble("debit") - resultatReq.getDouble("credit")) == 0)) {
				continue;
			}
			
			sommeCredit1c += resultatReq.getDouble("credit");
			sommeDebit1c += resultatReq.getDouble("debit");

			sommeCredit2c += resultatReq.getDouble("credit");
			sommeDebit2c += resultatReq.getDouble("debit");

		}//fin while

		// If the two-digit class never changed from the first row, this total is not written and
		// only the one-digit total follows.
		if (memClasse2c != oldClasse2c) { // si la classe 2c a change depuis la premiere ligne
			OooCellule celLib = new OooCellule("Total classe " + oldClasse2c, styleStandard);
			OooCellule celDebit = new OooCellule(sommeDebit2c, styleStandard);
			OooCellule celCredit = new OooCellule(sommeCredit2c, styleStandard);
			OooCellule celSolde = new OooCellule(sommeDebit2c - sommeCredit2c, styleStandard);
			
			if (!(enleverSoldesNuls && ((sommeDebit2c - sommeCredit2c) == 0))) {
				ligneAEcrire = new OooLigne(dieu.getStyleLigneParDefaut());
				ligneAEcrire.ajouterCellule(celLib);
				ligneAEcrire.ajouterCellule(celDebit);
				ligneAEcrire.ajouterCellule(celCredit);
				ligneAEcrire.ajouterCellule(celSolde);
				
				dieu.ajouterLigne(ligneAEcrire);
			}
		}

		// The final one-digit total is always written unless the zero-balance filter drops it.
		OooCellule celLib = new OooCellule("Total classe " + oldClasse1c, styleStandard);
		OooCellule celDebit = new OooCellule(sommeDebit1c, styleStandard);
		OooCellule celCredit = new OooCellule(sommeCredit1c, styleStandard);
		OooCellule celSolde = new OooCellule(sommeDebit1c - sommeCredit1c, styleStandard);

		if (!(enleverSoldesNuls && ((sommeDebit1c - sommeCredit1c) == 0))) {
			ligneAEcrire = new OooLigne(dieu.getStyleLigneParDefaut());
			ligneAEcrire.ajouterCellule(celLib);
			ligneAEcrire.ajouterCellule(celDebit);
			ligneAEcrire.ajouterCellule(celCredit);
			ligneAEcrire.ajouterCellule(celSolde);

			dieu.ajouterLigne(ligneAEcrire);
		}

		// Four columns here, indexed 0 to 3.
		dieu.changerLargeurColonne(0, 5);
		dieu.changerLargeurColonne(1, 3);
		dieu.changerLargeurColonne(2, 3);
		dieu.changerLargeurColonne(3, 3);
	}

	/**
	 * Parses with the dd/MM/yy pattern through DateTime.parseDate; the long it returns is placed
	 * directly in the SQL text.
	 */
	private long transformerDateEnMilis(String date) {
		return DateTime.parseDate(date, "dd/MM/yy");
	}

	/**
	 * Wraps a name in the driver's identifier quote string and doubles any quote inside it: with a
	 * backquote, a`b becomes `a``b`. Null is returned unchanged. A blank quote string, which JDBC
	 * uses to signal that identifiers cannot be quoted, raises SQLException.
	 */
	private String identifiantSql(String nom) throws SQLException {
		if (nom == null) {
			return nom;
		}
		String quote = con.getMetaData().getIdentifierQuoteString();
		if (quote == null || quote.trim().length() == 0) {
			throw new SQLException("Identifiant de base non supporte : " + nom);
		}
		quote = quote.trim();
		return quote + nom.replace(quote, quote + quote) + quote;
	}

}
