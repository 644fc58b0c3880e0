/*
 * Turns supplier invoices and supplier credit notes into accounting entries. `service` reads the
 * period and an optional supplier from the request. It then loads the dossier's default accounts
 * and the FR rate-to-account maps, and prepares the lookup statements in the shared fields. Next
 * it walks the untransferred invoices, then the untransferred credit notes, dated inside the
 * period. For each document it splits HT by purchase account and VAT by VAT account, reconciles
 * the split HT with the document HT, and builds one `Ecriture` of `Operation` lines; when
 * `isStable()` is true and an `EXERCICE` row covers the date, it inserts the entry into that base
 * and flags the document. The private helpers rely on the statements and defaults that `service`
 * sets, so they can only run after that setup.
 */
package org.lordaria.facturation.actions.transcompta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.compta.Ecriture;
import org.lordaria.compta.Operation;
import org.lordaria.util.tools.Arrondi;
import org.lordaria.util.tools.DateTime;
import org.lordaria.util.tools.StringUtils;

/**
 * Server-side action. Every field is filled at the start of `service` and then read by the helper
 * methods, so the helpers share that per-call state.
 */
public class TransfertAchats extends Action {
	
	/**
	 * Connection taken from the session in `service` and used by every prepared statement. It is
	 * handed back through `closeConnection` once both loops end.
	 */
	private Connection con ;
	
	/**
	 * Schema of the dossier. It prefixes every table name in the invoicing queries and is passed
	 * to `Ecriture.insertDB` along with the accounting base name.
	 */
	private String base ;
	
	private String compteAchatDefaultUE ;
	private String compteAchatDefaultI ;
	/**
	 * Supplier account used when a document has no supplier id, or the supplier has no existing
	 * account of its own.
	 */
	private String compteFournisseursDivers ;
	
	/**
	 * Lookup and update statements built once per `service` call and rebound for each line or
	 * document. Each account query joins `COMPTE`, so a configured account number counts only when
	 * that account exists; otherwise the next level of the chain is tried.
	 */
	private PreparedStatement
			psCpteFournisseur ,
			psCpteArticleUE ,
			psCpteFamilleUE ,
			psCpteSousFamilleUE ,
			psCpteArticleI ,
			psCpteFamilleI ,
			psCpteSousFamilleI ,
			psCpteArticleN ,
			psCpteFamilleN ,
			psCpteSousFamilleN ,
			psIntCpte ,
			psMarqueFact ,
			psMarqueAvoir ,
			psBaseCompta ;
			
	HashMap<Double,String> cptesATva = new HashMap<Double,String>(3) ;
	
	/**
	 * Rounding helper applied to each amount before it is compared, accumulated or written.
	 */
	private Arrondi rd = new Arrondi(2) ;

	/**
	 * Si true, indique que l'action n'est execute que cote serveur
	 */
	public boolean serverSide() {
		return true ;
	}

	/**
	 * Runs the whole transfer in one pass: setup first, then all invoices, then all credit notes.
	 * It returns true once both loops complete.
	 */
	public boolean service(Session s, ServletRequest r, Object info)
		throws Exception {
		
		String codeJournal = r.getParameter("Code_Journal") ;
		String typePeriode = r.getParameter("Type_Periode") ;
		// An empty `Fournisseur_Id` selects every supplier. A non-empty one filters both the
		// invoice and credit note queries.
		String fournisseur = r.getParameter("Fournisseur_Id") ;
		
		long debutPeriode ;
		long finPeriode ;
		
		// For type P, the start bound is `getDateInMillis` on day 1 and the end bound is
		// `getDateFullTime` on day `currentMaxDay()`, both on the same `DateTime` built from
		// `Periode`.
		if (typePeriode.equals("P")) {
			long periode = Long.parseLong(r.getParameter("Periode")) ;
			DateTime dtp = new DateTime(periode) ;
			dtp.setDay(1) ;
			debutPeriode = dtp.getDateInMillis() ;
			dtp.setDay(dtp.currentMaxDay()) ;
			finPeriode = dtp.getDateFullTime() ;
		} else {
			// Any other period type takes both bounds as given. Later queries compare them
			// inclusively with `Date_Facture` and `Date_Avoir`.
			debutPeriode = Long.parseLong(r.getParameter("Date_Debut")) ;
			finPeriode = Long.parseLong(r.getParameter("Date_Fin")) ;
		}
		
		String dossierId = s.getCookie().get("Dossier_Id") ;
		// `BaseDossier` goes through `StringUtils.identifiantSql` because it is concatenated into
		// the SQL text as a schema prefix, not bound as a parameter.
		base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier")) ;
		
		con = s.getConnection(null) ;
		// Requête base de la comptabilité
		String reqBaseCompta =
			"select Nom_Base from EXERCICE "+
			"where Debut_Exercice<=? and Fin_Exercice>=? "+
			"and Dossier_Id=?" ;
		
		Statement stt = con.createStatement() ;
		
		// Requête comptes par défaut
		String reqComptesDefaut =
			"select Numero_Compte_Achat_UE, Numero_Compte_Achat_I, "+
			"Numero_Compte_Fournisseurs, Numero_Compte_Escompte_AC, Numero_Compte_Port_AC "+
			"from PARAM_DOSSIER where Dossier_Id=?" ;
		
		PreparedStatement psComptesDefaut = con.prepareStatement(reqComptesDefaut) ;
		psComptesDefaut.setString(1,dossierId) ;
		ResultSet rset = psComptesDefaut.executeQuery() ;
		// Only the first `PARAM_DOSSIER` row for the dossier is read. All five default accounts,
		// including port and escompte, come from that row.
		rset.next() ;
		compteAchatDefaultUE = rset.getString("Numero_Compte_Achat_UE") ;
		compteAchatDefaultI = rset.getString("Numero_Compte_Achat_I") ;
		compteFournisseursDivers = rset.getString("Numero_Compte_Fournisseurs") ;
		// Compte de frais de port pour l'enregistrement de ventilation
		String compteLivraison = rset.getString("Numero_Compte_Port_AC") ;
		// Compte d'escompte d'achat pour l'enregistrement de ventilation
		String compteEscompteAC = rset.getString("Numero_Compte_Escompte_AC") ;
		
		// Requete Taux TVA -> Compte TVA
		HashMap<Double,String> cptesTva = new HashMap<Double,String>(3) ;
		
		// Only `Code_Pays` FR rates are loaded, so both rate maps cover those rates alone.
		String reqCptesTva =
			"select Compte_TVA_Achat, Compte_Achat, Taux_TVA "+
			"from "+base+".TAUX_TVA where Code_Pays='FR'" ;
		// Fills two maps from the same rows: `cptesTva` gives the VAT account for a rate and
		// `cptesATva` the purchase account. If a rate appears twice, the last row read wins.
		rset = stt.executeQuery(reqCptesTva) ;
		while (rset.next()) {
			cptesTva.put(new Double(rset.getDouble("Taux_TVA")),
					rset.getString("Compte_TVA_Achat")) ;
			cptesATva.put(new Double(rset.getDouble("Taux_TVA")),
					rset.getString("Compte_Achat")) ;	
		}
		// Requête compte Fournisseur
		String reqCpteFournisseur =
			"select c.Numero_Compte from "+base+".FICHE_FOURNISSEUR e,"+base+".COMPTE c "+
			"where e.Fournisseur_Id=? and e.Numero_Compte=c.Numero_Compte" ;
		// Requête compte article UE
		String reqCpteArticleUE =
			"select f.Compte_Achat_UE from "+base+".FICHE_ARTICLE f,"+base+".COMPTE c "+
			"where f.Article_Id=? and f.Compte_Achat_UE=c.Numero_Compte" ;
		// Requête compte article I
		String reqCpteArticleI =
			"select f.Compte_Achat_I from "+base+".FICHE_ARTICLE f,"+base+".COMPTE c "+
			"where f.Article_Id=? and f.Compte_Achat_I=c.Numero_Compte" ;
		// Requête compte article N
		String reqCpteArticleN =
			"select ca.Compte_Achat from "+base+".COMPTE_ARTICLE ca,"+base+".TAUX_TVA t,"+base+".COMPTE c "+
			"where t.Code_TVA=ca.Code_TVA and c.Numero_Compte=ca.Compte_Achat "+
			"and Article_Id=? and t.Taux_TVA=?" ;		
		// Requête compte famille UE
		String reqCpteFamilleUE =
			"select f.Compte_Achat_UE from "+base+".FAMILLE_ARTICLE f,"+base+".COMPTE c,"+base+".FICHE_ARTICLE a "+
			"where a.Article_Id=? and f.Famille=a.Famille and f.Compte_Achat_UE=c.Numero_Compte" ;
		// Requête compte famille I
		String reqCpteFamilleI =
			"select f.Compte_Achat_I from "+base+".FAMILLE_ARTICLE f,"+base+".COMPTE c,"+base+".FICHE_ARTICLE a "+
			"where a.Article_Id=? and f.Famille=a.Famille and f.Compte_Achat_I=c.Numero_Compte" ;
		// Requête compte famille N
		String reqCpteFamilleN =
			"select cf.Compte_Achat from "+base+".COMPTE_FAMILLE_ARTICLE cf,"+base+".TAUX_TVA t,"+base+".COMPTE c,"+base+".FICHE_ARTICLE a "+
			"where t.Code_TVA=cf.Code_TVA and c.Numero_Compte=cf.Compte_Achat and a.Famille=cf.Famille "+
			"and a.Article_Id=? and t.Taux_TVA=?" ;
		// Requête compte sous famille UE
		String reqCpteSousFamilleUE =
			"select f.Compte_Achat_UE from "+base+".SOUS_FAMILLE_ARTICLE f,"+base+".COMPTE c,"+base+".FICHE_ARTICLE a "+
			"where a.Article_Id=? and f.Sous_Famille=a.Sous_Famille and f.Famille=a.Famille and f.Compte_Achat_UE=c.Numero_Compte" ;
		// Requête compte sous famille I
		String reqCpteSousFamilleI =
			"select f.Compte_Achat_I from "+base+".SOUS_FAMILLE_ARTICLE f,"+base+".COMPTE c,"+base+".FICHE_ARTICLE a "+
			"where a.Article_Id=? and f.Sous_Famille=a.Sous_Famille and f.Famille=a.Famille and f.Compte_Achat_I=c.Numero_Compte" ;
		// Requête compte sous famille N
		String reqCpteSousFamilleN =
			"select csf.Compte_Achat from "+base+".COMPTE_SOUS_FAMILLE_ARTICLE csf,"+base+".TAUX_TVA t,"+base+".COMPTE c,"+base+".FICHE_ARTICLE a "+
			"where t.Code_TVA=csf.Code_TVA and c.Numero_Compte=csf.Compte_Achat and a.Famille=csf.Famille "+
			"and csf.Sous_Famille=a.Sous_Famille "+
			"and a.Article_Id=? and t.Taux_TVA=?" ;
		// Requête intitulé compte
		String reqIntCompte =
			"select Intitule from "+base+".COMPTE where Numero_Compte=?" ;
		// Requête de marquage facture fournisseur
		String majMarqueFact =
			"update "+base+".FACTURE_FOURNISSEUR set Transferee=1 where Facture_Id=?" ;
		// Requête de marquage avoir fournisseur
		String majMarqueAvoir =
			"update "+base+".AVOIR_FOURNISSEUR set Transfere=1 where Avoir_Id=?" ;
		
		// Creation des prepared statments
		psCpteFournisseur = con.prepareStatement(reqCpteFournisseur) ;
		// Prepared here so that the `getCompte*` helpers, `getIntitule` and the marking methods
		// can rebind them for every line and document.
		psCpteArticleUE = con.prepareStatement(reqCpteArticleUE) ;
		psCpteArticleI = con.prepareStatement(reqCpteArticleI) ;
		psCpteArticleN = con.prepareStatement(reqCpteArticleN) ;
		psCpteFamilleUE = con.prepareStatement(reqCpteFamilleUE) ;
		psCpteFamilleI = con.prepareStatement(reqCpteFamilleI) ;
		psCpteFamilleN = con.prepareStatement(reqCpteFamilleN) ;
		psCpteSousFamilleUE = con.prepareStatement(reqCpteSousFamilleUE) ;
		psCpteSousFamilleI = con.prepareStatement(reqCpteSousFamilleI) ;
		psCpteSousFamilleN = con.prepareStatement(reqCpteSousFamilleN) ;
		psIntCpte = con.prepareStatement(reqIntCompte) ;
		psMarqueFact = con.prepareStatement(majMarqueFact) ;
		psMarqueAvoir = con.prepareStatement(majMarqueAvoir) ;
		// Selects the accounting base whose exercise dates include a given timestamp, for this
		// dossier.
		psBaseCompta = con.prepareStatement(reqBaseCompta) ;
		
		// Requete ventilation TVA
		String reqVentilTvas =
			"select Taux_TVA, sum(Prix * Quantite * (1-Ristourne/100)) * Taux_TVA/100 as Montant_TVA "+
			"from "+base+".ARTICLE_FACTURE_FOURNISSEUR where Facture_Id=? and Taux_TVA>0 "+
			"group by Taux_TVA order by Taux_TVA" ;
		// Requête articles facture fournisseur
		String reqArtFact =
			"select * from "+base+".ARTICLE_FACTURE_FOURNISSEUR where Facture_Id=?" ;
		
		// `Montant_TVA` is the VAT per rate on line totals after each line's `Ristourne` but
		// before the invoice-wide `Remise`. Rate 0 is excluded, so zero-rated lines produce no VAT
		// amount.
		PreparedStatement psVentilTvas = con.prepareStatement(reqVentilTvas) ;
		PreparedStatement psArtFact = con.prepareStatement(reqArtFact) ;
		
		// Requete des factures fournisseurs
		String reqFactures =
			"select * from "+base+".FACTURE_FOURNISSEUR "+
			"where Numero>0 and Transferee=0 "+
			"and Date_Facture<="+finPeriode+" "+
			"and Date_Facture>="+debutPeriode+" "+
			"and Total_HT>0"+
			(fournisseur.equals("")
			? ""
			: " and Fournisseur_Id=?")+
			" order by Num_Entier" ;
		// Reads only numbered invoices with `Transferee=0`, positive `Total_HT` and a date inside
		// the inclusive period, ordered by `Num_Entier`. The supplier placeholder exists only when
		// a supplier was given, hence the conditional bind.
		PreparedStatement psFactures = con.prepareStatement(reqFactures) ;
		if (!fournisseur.equals(""))
			psFactures.setString(1,fournisseur) ;
		rset = psFactures.executeQuery() ;
		
		while (rset.next()) {
			
			long echeance = rset.getLong("Echeance") ;
			long dateFacture = rset.getLong("Date_Facture") ;
			int factureId = rset.getInt("Facture_Id") ;
			String fournisseurId = rset.getString("Fournisseur_Id") ;
			String numPiece = rset.getString("Num_Entier") ;
			rset.getString("Raison_Sociale") ;
			String typeAchat = rset.getString("Type_Achat") ;
			double tRemise = rset.getDouble("Remise") ;
			double tEscompte = rset.getDouble("Escompte") ;
			double fraisPort = rset.getDouble("Frais_Port") ;
			double tauxTvaPort = rset.getDouble("Taux_TVA_Port") ;
			
			//Objet Date attribué au temps de la facture
			DateTime dt = new DateTime(dateFacture) ;
			// The entry is dated on day 1 of the invoice's month, while each `Operation` keeps the
			// invoice date itself.
			dt.setDay(1) ;
			//Date d'écriture pour l'enregistrement comptable
			long dateEcriture = dt.getDateInMillis() ;
			
			// Objet Ecriture pour stocker les écritures comptables à enregistrer
			Ecriture ecriture =
				new Ecriture(codeJournal,dateEcriture) ;
			
			// Hash de ventilation par compte de TVA
			HashMap<String,Double> vtvas = new HashMap<String,Double>(2) ;
			// Hash de ventilation par compte d'achat
			HashMap<String,Double> vachats = new HashMap<String,Double>(2) ;
			
			// `vtvas` maps VAT account to amount and `vachats` maps purchase account to HT. Both
			// are rebuilt for each document; `totalTVA` sums every VAT amount, port included.
			double totalTVA = 0 ;
			// Ventillation du port dans le hash-table de ventilation des TVAs
			if (fraisPort>0 && tauxTvaPort>0) {
				// Port VAT is stored first and is not reduced by `Remise`. Example: `fraisPort` 20
				// at rate 20 gives 4 on the account for rate 20.
				String compteTVA = cptesTva.get(new Double(tauxTvaPort)) ;
				double montantTVA = rd.round(fraisPort*tauxTvaPort/100) ;
				totalTVA += montantTVA ;
				vtvas.put(compteTVA,new Double(montantTVA)) ;
			}
			
			// Ventilation de la TVA de la facture fournisseur
			psVentilTvas.setInt(1,factureId) ;
			ResultSet rsVT = psVentilTvas.executeQuery() ;
			while (rsVT.next()) {
				double tauxTVA = rsVT.getDouble("Taux_TVA") ;
				// `Remise` is applied to each rate's VAT, and an account already holding port VAT
				// gets the sum. Example: lines totalling 150 HT at rate 20 with `Remise` 10 give
				// 30 × 0.9 = 27, added to the port's 4 for 31 on that account.
				double montantTVA = rd.round(rsVT.getDouble("Montant_TVA")*(1-tRemise/100)) ;
				String compteTVA = cptesTva.get(new Double(tauxTVA)) ;
				totalTVA += montantTVA ;
				if (vtvas.containsKey(compteTVA))
					montantTVA += vtvas.get(compteTVA).doubleValue() ;
				vtvas.put(compteTVA,new Double(rd.round(montantTVA))) ;
			}
			
			// Parcourt des articles de la facture fournisseur
			double htFacture = 0 ;
			psArtFact.setInt(1,factureId) ;
			ResultSet rsAF = psArtFact.executeQuery() ;
			while (rsAF.next()) {
				String reference = rsAF.getString("Reference") ;
				String typeLigne = rsAF.getString("Type_Ligne") ;
				double quantite = rsAF.getDouble("Quantite") ;
				double puHT = rsAF.getDouble("Prix") ;
				double ristourne = rsAF.getDouble("Ristourne") ;
				double tauxTVA = rsAF.getDouble("Taux_TVA") ;
				// Lines of type S resolve their account through the article, sub-family and family
				// chain for the invoice's `Type_Achat`. Any other line type goes straight to the
				// default for that type and rate.
				String compteHT =
					typeLigne.equalsIgnoreCase("S")
					? getCompteHT(reference,typeAchat,new Double(tauxTVA))
					: getCompteDefault(typeAchat,new Double(tauxTVA)) ;
				// Line HT after its own `Ristourne`, before `Remise`. `htFacture` sums the rounded
				// line amounts, while `vachats` groups them by account.
				double montantHT = rd.round(quantite*puHT*(1-ristourne/100)) ;
				htFacture += montantHT ;
				if (vachats.containsKey(compteHT))
					montantHT += vachats.get(compteHT).doubleValue() ;
				vachats.put(compteHT,new Double(rd.round(montantHT))) ;
			}
			// Ajustement HT d'achat
			double totalHT = fraisPort ;
			Iterator li = vachats.keySet().iterator() ;
			while (li.hasNext()) {
				String compteHT = (String) li.next() ;
				double valeurCpte = vachats.get(compteHT).doubleValue() ;
				// `Remise` is applied to each account's subtotal, each rounded on its own. A
				// non-positive result is stored as 0 but is still counted in `totalHT` as
				// computed.
				double valeurRem = rd.round(valeurCpte*(1-tRemise/100)) ;
				totalHT += valeurRem ;
				if (valeurRem>0)
					vachats.put(compteHT,new Double(valeurRem)) ;
				else
					vachats.put(compteHT,new Double(0)) ;
			}
			// `htFacture` is rounded once on the whole sum, so it can differ by rounding from the
			// sum of the per-account values. In the running example, 150 at `Remise` 10 plus port
			// 20 gives 155 both ways, so no adjustment follows.
			htFacture = rd.round(htFacture*(1-tRemise/100)+fraisPort) ;
			System.out.println("HT Facture = "+htFacture) ;
			System.out.println("Somme HT Ventilee = "+totalHT) ;
			// Any gap is moved into `vachats` by `ajusterHT`: P when the accounts fall short, M
			// when they exceed the invoice total. This way the HT debits add up to `htFacture`.
			if (htFacture>totalHT)
				ajusterHT(rd.round(htFacture-totalHT),'P',vachats) ;
			else if (htFacture<totalHT)
				ajusterHT(rd.round(totalHT-htFacture),'M',vachats) ;
			// TTC is the reconciled HT plus all VAT, port VAT included. In the running example
			// this is 155 + 31 = 186.
			double montantTTC = htFacture+totalTVA ;
			
			// HT -> Constitution de l'affectation par compte d'achats
			li = vachats.keySet().iterator() ;
			while (li.hasNext()) {
				String compteHT = (String) li.next() ;
				double montantHT = vachats.get(compteHT).doubleValue() ;
				System.out.println("Montant HT : "+montantHT) ;
				// Accounts brought to 0 by the clamp or by `ajusterHT` produce no debit line.
				if (montantHT>0) {
					Operation op = new Operation() ;
					op.setDateOp(dateFacture) ;
					op.setNumPiece(numPiece) ;
					op.setDateEcheance(echeance) ;
					op.setNumeroCompte(compteHT) ;
					op.setLibelle(getIntitule(compteHT)) ;
					op.setMontantD(montantHT) ;
					ecriture.addOp(op) ;
				}
			}
			
			// Frais de port
			if (fraisPort>0) {
				Operation op = new Operation() ;
				op.setDateOp(dateFacture) ;
				op.setNumPiece(numPiece) ;
				op.setDateEcheance(echeance) ;
				op.setNumeroCompte(compteLivraison) ;
				op.setLibelle(getIntitule(compteLivraison)) ;
				op.setMontantD(fraisPort) ;
				ecriture.addOp(op) ;
			}
			
			// TVA -> Constitution des montants de TVA par compte de TVA
			li = vtvas.keySet().iterator() ;
			while (li.hasNext()) {
				String compteTVA = (String) li.next() ;
				double montantTVA = vtvas.get(compteTVA).doubleValue() ;
				if (montantTVA>0) {
					Operation op = new Operation() ;
					op.setDateOp(dateFacture) ;
					op.setNumPiece(numPiece) ;
					op.setDateEcheance(echeance) ;
					op.setNumeroCompte(compteTVA) ;
					op.setLibelle(getIntitule(compteTVA)) ;
					op.setMontantD(montantTVA) ;
					ecriture.addOp(op) ;
				}
			}
			
			// Escompte sur Achats -> Calcul et insertion
			double montantEscompte = rd.round(montantTTC*(tEscompte/100)) ;
			if (montantEscompte>0) {
				Operation op = new Operation() ;
				op.setDateOp(dateFacture) ;
				op.setNumPiece(numPiece) ;
				op.setDateEcheance(echeance) ;
				op.setNumeroCompte(compteEscompteAC) ;
				op.setLibelle(getIntitule(compteEscompteAC)) ;
				op.setMontantC(montantEscompte) ;
				ecriture.addOp(op) ;
			}
			
			// Montant Net à payer : Constitution du compte fournisseur à l'avoir
			double montantNet = rd.round(montantTTC-montantEscompte) ;
			if (montantNet>0) {
				String compteFournisseur = getCompteFournisseur(fournisseurId) ;
				Operation op = new Operation() ;
				op.setDateOp(dateFacture) ;
				op.setNumPiece(numPiece) ;
				op.setDateEcheance(echeance) ;
				op.setNumeroCompte(compteFournisseur) ;
				op.setLibelle(getIntitule(compteFournisseur)) ;
				op.setMontantC(montantNet) ;
				ecriture.addOp(op) ;
			}
			
			// Insertion de l'ecriture dans la comptabilité
			if (ecriture.isStable()) {
				// Requête base de la comptabilité
				psBaseCompta.setLong(1,dateFacture) ;
				// The exercise is chosen by the invoice date, not by the day-1 entry date. Both
				// placeholders get the same value because the query tests `Debut_Exercice` and
				// `Fin_Exercice` against it.
				psBaseCompta.setLong(2,dateFacture) ;
				psBaseCompta.setString(3,dossierId) ;
				// With no matching `EXERCICE` row, nothing is written and the invoice stays at
				// `Transferee=0`, so a later run picks it up again.
				ResultSet rsExo = psBaseCompta.executeQuery() ;
				if (rsExo.next()) {
					// Marking runs only after `insertDB` returns, so an exception from the insert
					// leaves the invoice selectable again.
					ecriture.insertDB(con,rsExo.getString("Nom_Base"),base) ;
					// Marquage de la facture a 'Transferee'
					marquerFacture(factureId) ;
				}
			} else {
				// When `isStable()` is false, the entry is only printed to standard output with
				// the net amount; nothing is inserted and the invoice is not marked.
				System.out.println("\nTRANSFERT DES ACHATS : ECRITURE DESEQUILIBREE\n") ;
				ecriture.printEcriture() ;
				System.out.println("Montant Net --> "+montantNet) ;
			}
			
		}
		
		// Requete ventilation TVA d'avoir
		reqVentilTvas =
			"select Taux_TVA, sum(Prix * Quantite) * Taux_TVA/100 as Montant_TVA "+
			"from "+base+".ARTICLE_AVOIR_FOURNISSEUR where Avoir_Id=? and Taux_TVA>0 "+
			"group by Taux_TVA order by Taux_TVA" ;
		// Requête articles d'avoir fournisseur
		String reqArtAvoir =
			"select * from "+base+".ARTICLE_AVOIR_FOURNISSEUR where Avoir_Id=?" ;
		
		// Credit notes follow the same flow with a VAT query that has no `Ristourne`. Their lines
		// carry no `Ristourne`, `Remise`, port or escompte.
		psVentilTvas = con.prepareStatement(reqVentilTvas) ;
		PreparedStatement psArtAvoir = con.prepareStatement(reqArtAvoir) ;
		
		// Requete des avoirs fournisseurs
		String reqAvoirs =
			"select * from "+base+".AVOIR_FOURNISSEUR "+
			"where Numero>0 and Transfere=0 "+
			"and Date_Avoir<="+finPeriode+" "+
			"and Date_Avoir>="+debutPeriode+" "+
			"and Total_HT>0"+
			(fournisseur.equals("")
			? ""
			: " and Fournisseur_Id=?")+
			" order by Num_Entier" ;
		// Same selection rules as for invoices, using `Transfere` and `Date_Avoir`, and the same
		// conditional supplier bind.
		PreparedStatement psAvoirs = con.prepareStatement(reqAvoirs) ;
		if (!fournisseur.equals(""))
			psAvoirs.setString(1,fournisseur) ;
		rset = psAvoirs.executeQuery() ;
		
		while (rset.next()) {
			
			long dateAvoir = rset.getLong("Date_Avoir") ;
			int avoirId = rset.getInt("Avoir_Id") ;
			String fournisseurId = rset.getString("Fournisseur_Id") ;
			String numPiece = rset.getString("Num_Entier") ;
			rset.getString("Raison_Sociale") ;
			String typeAchat = rset.getString("Type_Achat") ;

			//Objet Date attribué au temps de l'avoir
			DateTime dt = new DateTime(dateAvoir) ;
			// Credit note entries are likewise dated on day 1 of the document's month.
			dt.setDay(1) ;
			//Date d'écriture pour l'enregistrement comptable
			long dateEcriture = dt.getDateInMillis() ;
			
			// Objet Ecriture pour stocker les écritures comptables à enregistrer
			Ecriture ecriture =
				new Ecriture(codeJournal,dateEcriture) ;
			
			// Hash de ventilation par compte de TVA
			HashMap<String,Double> vtvas = new HashMap<String,Double>(2) ;
			// Hash de ventilation par compte d'achat
			HashMap<String,Double> vachats = new HashMap<String,Double>(2) ;
			
			double totalTVA = 0 ;
			// Ventilation de la TVA de l'avoir fournisseur
			psVentilTvas.setInt(1,avoirId) ;
			ResultSet rsVT = psVentilTvas.executeQuery() ;
			while (rsVT.next()) {
				double tauxTVA = rsVT.getDouble("Taux_TVA") ;
				// VAT per rate is taken as the query returns it, with no `Remise` applied.
				double montantTVA = rd.round(rsVT.getDouble("Montant_TVA")) ;
				String compteTVA = cptesTva.get(new Double(tauxTVA)) ;
				totalTVA += montantTVA ;
				if (vtvas.containsKey(compteTVA))
					montantTVA += vtvas.get(compteTVA).doubleValue() ;
				vtvas.put(compteTVA,new Double(rd.round(montantTVA))) ;
			}
			
			// Parcourt des articles de l'avoir fournisseur
			double htAvoir = 0 ;
			psArtAvoir.setInt(1,avoirId) ;
			ResultSet rsAF = psArtAvoir.executeQuery() ;
			while (rsAF.next()) {
				String reference = rsAF.getString("Reference") ;
				String typeLigne = rsAF.getString("Type_Ligne") ;
				double quantite = rsAF.getDouble("Quantite") ;
				double puHT = rsAF.getDouble("Prix") ;
				double tauxTVA = rsAF.getDouble("Taux_TVA") ;
				String compteHT =
					typeLigne.equalsIgnoreCase("S")
					? getCompteHT(reference,typeAchat,new Double(tauxTVA))
					: getCompteDefault(typeAchat,new Double(tauxTVA)) ;
				// Line HT is quantity times unit price only.
				double montantHT = rd.round(quantite*puHT) ;
				htAvoir += montantHT ;
				if (vachats.containsKey(compteHT))
					montantHT += vachats.get(compteHT).doubleValue() ;
				vachats.put(compteHT,new Double(rd.round(montantHT))) ;
			}
			// Ajustement HT d'achat
			double totalHT = 0 ;
			Iterator li = vachats.keySet().iterator() ;
			while (li.hasNext()) {
				String compteHT = (String) li.next() ;
				double valeurCpte = vachats.get(compteHT).doubleValue() ;
				// With no `Remise`, this pass only rounds each subtotal again and clamps
				// non-positive ones to 0. The comparison with `htAvoir` below then spreads any gap
				// through `ajusterHT`.
				double valeurRem = rd.round(valeurCpte) ;
				totalHT += valeurRem ;
				if (valeurRem>0)
					vachats.put(compteHT,new Double(valeurRem)) ;
				else
					vachats.put(compteHT,new Double(0)) ;
			}
			htAvoir = rd.round(htAvoir) ;
			if (htAvoir>totalHT)
				ajusterHT(rd.round(htAvoir-totalHT),'P',vachats) ;
			else if (htAvoir<totalHT)
				ajusterHT(rd.round(totalHT-htAvoir),'M',vachats) ;
			// Signs are mirrored from invoices: purchase and VAT accounts are credited and the
			// supplier is debited with TTC. No due date is set on these operations.
			double montantTTC = htAvoir+totalTVA ;
			
			// HT -> Constitution de l'affectation par compte d'achats
			li = vachats.keySet().iterator() ;
			while (li.hasNext()) {
				String compteHT = (String) li.next() ;
				double montantHT = vachats.get(compteHT).doubleValue() ;
				if (montantHT>0) {
					Operation op = new Operation() ;
					op.setDateOp(dateAvoir) ;
					op.setNumPiece(numPiece) ;
					op.setNumeroCompte(compteHT) ;
					op.setLibelle(getIntitule(compteHT)) ;
					op.setMontantC(montantHT) ;
					ecriture.addOp(op) ;
				}
			}
			
			// TVA -> Constitution des montants de TVA par compte de TVA
			li = vtvas.keySet().iterator() ;
			while (li.hasNext()) {
				String compteTVA = (String) li.next() ;
				double montantTVA = vtvas.get(compteTVA).doubleValue() ;
				if (montantTVA>0) {
					Operation op = new Operation() ;
					op.setDateOp(dateAvoir) ;
					op.setNumPiece(numPiece) ;
					op.setNumeroCompte(compteTVA) ;
					op.setLibelle(getIntitule(compteTVA)) ;
					op.setMontantC(montantTVA) ;
					ecriture.addOp(op) ;
				}
			}
			
			// Montant Net : Constitution du compte fournisseur au débit
			double montantNet = rd.round(montantTTC) ;
			if (montantNet>0) {
				String compteFournisseur = getCompteFournisseur(fournisseurId) ;
				Operation op = new Operation() ;
				op.setDateOp(dateAvoir) ;
				op.setNumPiece(numPiece) ;
				op.setNumeroCompte(compteFournisseur) ;
				op.setLibelle(getIntitule(compteFournisseur)) ;
				op.setMontantD(montantNet) ;
				ecriture.addOp(op) ;
			}
			
			// Insertion de l'ecriture dans la comptabilité
			if (ecriture.isStable()) {
				// Requête base de la comptabilité
				psBaseCompta.setLong(1,dateAvoir) ;
				psBaseCompta.setLong(2,dateAvoir) ;
				psBaseCompta.setString(3,dossierId) ;
				// Same exercise lookup, again by document date. Without a match the credit note
				// stays at `Transfere=0`.
				ResultSet rsExo = psBaseCompta.executeQuery() ;
				if (rsExo.next()) {
					ecriture.insertDB(con,rsExo.getString("Nom_Base"),base) ;
					// Marquage de l'avoir à 'Transfere'
					marquerAvoir(avoirId) ;
				}
			} else {
				System.out.println("\nTRANSFERT DES ACHATS : ECRITURE DESEQUILIBREE\n") ;
				ecriture.printEcriture() ;
			}
			
		}
		
		// Returns the connection to the session after both loops; it is reached only when no
		// exception was thrown.
		s.closeConnection(con,null) ;
		return true ;
	}
	
	/**
	 * Marquage de la facture fournisseur
	 */
	private void marquerFacture(int factureId)
		throws SQLException {
		// Sets `Transferee` to 1, so the invoice query, which requires `Transferee=0`, skips this
		// invoice from then on.
		psMarqueFact.setInt(1,factureId) ;
		psMarqueFact.executeUpdate() ;
	}
	
	/**
	 * Marquage de l'avoir fournisseur
	 */
	private void marquerAvoir(int avoirId)
		throws SQLException {
		// Sets `Transfere` to 1, so the credit note query, which requires `Transfere=0`, skips
		// this credit note from then on.
		psMarqueAvoir.setInt(1,avoirId) ;
		psMarqueAvoir.executeUpdate() ;
	}
	
	/**
	 * Procedure de rattrapage des HT
	 */
	private void ajusterHT
		(double montant, char sens, HashMap<String,Double> vachats)
		throws SQLException{
		// `montant` is the gap to move. With P, the whole amount goes to the first key in
		// `HashMap` iteration order and the loop stops, since `montant` becomes 0. With M, each
		// account in turn gives up at most its balance until `montant` reaches 0; if the balances
		// together are below `montant`, the rest is dropped. Example for M, 0.05 with A=0.03
		// iterated before B=10: A becomes 0 and B becomes 9.98.
		String compteHT ;
		double montantHT ;
		Iterator li = vachats.keySet().iterator() ;
		while (li.hasNext() && montant>0) {
			compteHT = (String) li.next() ;
			montantHT = vachats.get(compteHT).doubleValue() ;
			if (sens=='P') {
				montantHT += montant ;
				montant = 0 ;
			} else {
				// Retrait limité au montant disponible sur le compte
				double retrait = montantHT>montant?montant:montantHT ;
				montantHT -= retrait ;
				montant -= retrait ;
			}
			// Results are clamped at 0, so no purchase account in `vachats` is left negative.
			if (montantHT>0)
				vachats.put(compteHT,new Double(montantHT)) ;
			else
				vachats.put(compteHT,new Double(0)) ;
		}
	}
	
	/**
	 * Intitule du compte
	 */
	private String getIntitule(String numCompte)
		throws SQLException{
		// Returns "-" when the account number has no `COMPTE` row, so the `Operation` still gets a
		// label.
		psIntCpte.setString(1,numCompte) ;
		ResultSet rset = psIntCpte.executeQuery() ;
		return rset.next() ? rset.getString("Intitule") : "-" ;
	}
	
	/**
	 * Recherche du numero de compte Fournisseur
	 */
	private String getCompteFournisseur(String fournisseurId)
		throws SQLException{
		ResultSet rset ;
		// An empty supplier id and a supplier without a matching existing account both fall back
		// to the dossier's `Numero_Compte_Fournisseurs`.
		if (fournisseurId.equals(""))
			return compteFournisseursDivers ;
		
		psCpteFournisseur.setString(1,fournisseurId) ;
		rset = psCpteFournisseur.executeQuery() ;
		return rset.next()
			? rset.getString("Numero_Compte")
			: compteFournisseursDivers ;
	}
	
	/**
	 * Compte famille pour article I
	 */
	private String getCompteFamilleI(String reference)
		throws SQLException{
		ResultSet rset ;
		psCpteFamilleI.setString(1,reference) ;
		rset = psCpteFamilleI.executeQuery() ;
		return rset.next()
			? rset.getString("Compte_Achat_I")
			: compteAchatDefaultI ;
	}
	
	/**
	 * Compte famille pour article UE
	 */
	private String getCompteFamilleUE(String reference)
		throws SQLException{
		ResultSet rset ;
		// Last step of the UE chain: returns `compteAchatDefaultUE` when the article's family has
		// no existing `Compte_Achat_UE`.
		psCpteFamilleUE.setString(1,reference) ;
		rset = psCpteFamilleUE.executeQuery() ;
		return rset.next()
			? rset.getString("Compte_Achat_UE")
			: compteAchatDefaultUE ;
	}
	
	/**
	 * Compte famille pour article N
	 */
	private String getCompteFamilleN
		(String reference, Double tauxTVA)
		throws SQLException{
		ResultSet rset ;
		// Last step of the N chain, matched on the article's family and, through `Code_TVA`, the
		// line's VAT rate. It falls back to the rate's `Compte_Achat` from `cptesATva`, which is
		// null when the rate was not loaded.
		psCpteFamilleN.setString(1,reference) ;
		psCpteFamilleN.setDouble(2,tauxTVA) ;
		rset = psCpteFamilleN.executeQuery() ;
		return rset.next()
			? rset.getString("Compte_Achat")
			: cptesATva.get(tauxTVA) ;
	}
	
	/**
	 * Compte sous famille pour article I
	 */
	private String getCompteSousFamilleI(String reference)
		throws SQLException{
		ResultSet rset ;
		psCpteSousFamilleI.setString(1,reference) ;
		rset = psCpteSousFamilleI.executeQuery() ;
		return rset.next()
			? rset.getString("Compte_Achat_I")
			: getCompteFamilleI(reference) ;
	}
	
	/**
	 * Compte sous famille pour article UE
	 */
	private String getCompteSousFamilleUE(String reference)
		throws SQLException{
		ResultSet rset ;
		// Sub-family step of the UE chain. It matches both `Famille` and `Sous_Famille` of the
		// article, otherwise it moves to the family.
		psCpteSousFamilleUE.setString(1,reference) ;
		rset = psCpteSousFamilleUE.executeQuery() ;
		return rset.next()
			? rset.getString("Compte_Achat_UE")
			: getCompteFamilleUE(reference) ;
	}
	
	/**
	 * Compte sous famille pour article N
	 */
	private String getCompteSousFamilleN
		(String reference, Double tauxTVA)
		throws SQLException{
		ResultSet rset ;
		// Sub-family step of the N chain, also keyed on the VAT rate. Without a row it moves to
		// the family step with the same rate.
		psCpteSousFamilleN.setString(1,reference) ;
		psCpteSousFamilleN.setDouble(2,tauxTVA) ;
		rset = psCpteSousFamilleN.executeQuery() ;
		return rset.next()
			? rset.getString("Compte_Achat")
			: getCompteFamilleN(reference, tauxTVA) ;
	}
	
	/**
	 * Compte article pour I
	 */
	private String getCompteArticleI(String reference)
		throws SQLException{
		ResultSet rset ;
		psCpteArticleI.setString(1,reference) ;
		rset = psCpteArticleI.executeQuery() ;
		return rset.next()
			? rset.getString("Compte_Achat_I")
			: getCompteSousFamilleI(reference) ;
	}
	
	/**
	 * Compte article pour UE
	 */
	private String getCompteArticleUE(String reference)
		throws SQLException{
		ResultSet rset ;
		// First step of the UE chain: the article's own `Compte_Achat_UE` if it exists in
		// `COMPTE`, otherwise the sub-family.
		psCpteArticleUE.setString(1,reference) ;
		rset = psCpteArticleUE.executeQuery() ;
		return rset.next()
			? rset.getString("Compte_Achat_UE")
			: getCompteSousFamilleUE(reference) ;	
	}
	
	/**
	 * Compte article pour N
	 */
	private String getCompteArticleN
		(String reference, Double tauxTVA)
		throws SQLException{
		ResultSet rset ;
		// First step of the N chain: the article's `COMPTE_ARTICLE` entry for this rate, otherwise
		// the sub-family.
		psCpteArticleN.setString(1,reference) ;
		psCpteArticleN.setDouble(2,tauxTVA) ;
		rset = psCpteArticleN.executeQuery() ;
		return rset.next()
			? rset.getString("Compte_Achat")
			: getCompteSousFamilleN(reference, tauxTVA) ;	
	}
	
	/**
	 * Compte HT pour la référence donnée
	 */
	private String getCompteHT
		(String reference, String typeAchat, Double tauxTVA)
		throws SQLException{
		return typeAchat.equalsIgnoreCase("I")
			? getCompteArticleI(reference)
			: typeAchat.equalsIgnoreCase("U")
			? getCompteArticleUE(reference)
			: getCompteArticleN(reference, tauxTVA) ;
	}
	
	/**
	 * Compte achat par défaut
	 */
	private String getCompteDefault(String typeAchat, Double tauxTVA) {
		// Same type split as `getCompteHT` but with no lookup. It serves lines whose `Type_Ligne`
		// is not S.
		return typeAchat.equalsIgnoreCase("I")
			? compteAchatDefaultI
			: typeAchat.equalsIgnoreCase("U")
			? compteAchatDefaultUE
			: cptesATva.get(tauxTVA) ;
	}
}
