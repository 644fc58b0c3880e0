/*
 * Builds document numbers of the form prefix + yyMM of the document date + a period counter padded
 * to four digits. A constructor fixes the period and reads the invoice and credit-note prefixes
 * from PARAM_DOSSIER. Each getNumero method then queries its table for that period, stores the
 * next counter in numeroPeriode and formats the string. Invoices and credit notes share one
 * counter, while the other document types each use their own table: some count the period's rows,
 * others take the highest Numero.
 */
package org.lordaria.facturation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.DateTime;
import org.lordaria.util.tools.StringUtils;

/**
 * Classe utilisee pour attribuer un numero de facture ou d'avoir. 
 * 
 */ 

public class GenDocNumber {
	/**
	 * Period bounds used as >= and < in every period query: dateDoc with its day set to 1, and
	 * that value with its month advanced by one.
	 */
	private long debutPeriode;
	private long finPeriode;
	private long dateDoc;
	/**
	 * Counter produced by the latest getNumero call; -1 until one has run.
	 */
	private int numeroPeriode=-1;
	private Connection con;
	private String base;
	private Session s;
	private String prefixeFacture;
	private String prefixeAvoir;
	
	
    /**
     * Resolves the session from its key, opens a connection and takes the base name and Dossier_Id
     * from the session cookie.
     */
    public GenDocNumber(long dateDoc, String s_) throws Exception {
		DateTime dt = new DateTime(dateDoc);
		dt.setDay(1);
		this.debutPeriode=dt.getDateInMillis();
		dt.setMonth(dt.getMonth()+1);
		this.finPeriode=dt.getDateInMillis();	
		s = Session.findClient(s_);
		con = s.getConnection(null);
		base=StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
		this.dateDoc=dateDoc;
		
		// PARAM_DOSSIER is read without the base prefix; only the first returned row is used.
		PreparedStatement stt = con.prepareStatement("select Prefixe_Facture, Prefixe_Avoir from PARAM_DOSSIER where Dossier_Id=?");
		stt.setString(1, s.getCookie().get("Dossier_Id"));
		ResultSet rset=stt.executeQuery();
		rset.next();
		this.prefixeFacture = rset.getString("Prefixe_Facture");
		this.prefixeAvoir = rset.getString("Prefixe_Avoir");
	}

	/**
	 * Same setup from a connection, base name and dossier id the caller already holds, without a
	 * session.
	 */
	public GenDocNumber(long dateDoc, Connection con, String base, String dossierId) throws Exception {
		DateTime dt = new DateTime(dateDoc);
		dt.setDay(1);
		this.debutPeriode = dt.getDateInMillis();
		dt.setMonth(dt.getMonth() + 1);
		this.finPeriode = dt.getDateInMillis();
		this.con = con;
		this.base=base;
		this.dateDoc=dateDoc;
		
		PreparedStatement stt = con.prepareStatement("select Prefixe_Facture, Prefixe_Avoir from PARAM_DOSSIER where Dossier_Id=?");
		stt.setString(1, dossierId);
		ResultSet rset=stt.executeQuery();
		rset.next();
		this.prefixeFacture = rset.getString("Prefixe_Facture");
		this.prefixeAvoir = rset.getString("Prefixe_Avoir");
	}

	public int getNumeroPeriode() {
    	return numeroPeriode;
    }

    /**
     * Next unique number across both tables: the larger max Num_Unique of FACTURE and AVOIR plus
     * 1; coalesce yields 1 when both are empty.
     */
    public int getNumUnique() throws SQLException {
		Statement stt= con.createStatement();
		ResultSet rsNU = stt.executeQuery("select coalesce(max(nu), 0)+1 from (select max(Num_Unique) as nu from "+base+".FACTURE union select max(Num_Unique) as nu from "+base+".AVOIR) as tnu");
		rsNU.next();
		return(rsNU.getInt(1));
	}

	/**
	 * Counts period rows with Numero>0 and a non-null Num_Entier in both tables, so 3 credit notes
	 * and 12 invoices give 16.
	 */
	private void getMaxNumeroAF() throws SQLException {
		PreparedStatement psDernierAvoir = con.prepareStatement("select count(Num_Entier) from "+base+".AVOIR where Date_Avoir>=? and Date_Avoir<? and Numero>0");
		psDernierAvoir.setLong(1,debutPeriode);
		psDernierAvoir.setLong(2,finPeriode);
		ResultSet rsDA = psDernierAvoir.executeQuery();
		rsDA.next();
		PreparedStatement psDernierFacture = con.prepareStatement("select count(Num_Entier) from "+base+".FACTURE where Date_Facture>=? and Date_Facture<? and Numero>0");
		psDernierFacture.setLong(1,debutPeriode);
		psDernierFacture.setLong(2,finPeriode);
		ResultSet rsDF = psDernierFacture.executeQuery();
		rsDF.next();	
		numeroPeriode=rsDA.getInt(1)+rsDF.getInt(1)+1;
    }

	public String getNumeroFacture() throws SQLException {
		getMaxNumeroAF();
		// DecimalFormat 0000 pads to at least four digits: 16 becomes 0016, while 10000 keeps all
		// five.
		java.text.DecimalFormat nf = new java.text.DecimalFormat("0000");
		return(prefixeFacture+DateTime.formatTime(dateDoc,"yyMM")+nf.format(numeroPeriode));
	}
	
	public String getNumeroAvoir() throws SQLException {
		getMaxNumeroAF();
		java.text.DecimalFormat nf = new java.text.DecimalFormat("0000");
		return(prefixeAvoir+DateTime.formatTime(dateDoc,"yyMM")+nf.format(numeroPeriode));
	}
	
	public String getNumeroProforma() throws SQLException {
    	// PROFORMA rows are counted on their own, with a fixed P prefix instead of a dossier
    	// prefix.
    	PreparedStatement psDernierProforma = con.prepareStatement("select count(Num_Entier) from "+base+".PROFORMA where Date_Proforma>=? and Date_Proforma<? and Numero>0");
    	psDernierProforma.setLong(1,debutPeriode);
    	psDernierProforma.setLong(2,finPeriode);
    	ResultSet rsDP = psDernierProforma.executeQuery();
    	rsDP.next();
    	numeroPeriode=rsDP.getInt(1)+1;		
		java.text.DecimalFormat nf = new java.text.DecimalFormat("0000");
		return("P"+DateTime.formatTime(dateDoc,"yyMM")+nf.format(numeroPeriode));
	}
	
	public String getNumeroAffaire() throws SQLException {
    	// Unlike the counting methods, this takes the highest Numero in the period; getInt returns
    	// 0 for the SQL NULL of an empty period, so the first number is 1.
    	PreparedStatement psDerniereAffaire = con.prepareStatement("select max(Numero) from "+base+".AFFAIRE where Date_Creation>=? and Date_Creation<? and Numero>0");
    	psDerniereAffaire.setLong(1,debutPeriode);
    	psDerniereAffaire.setLong(2,finPeriode);
    	ResultSet rsAff = psDerniereAffaire.executeQuery();
    	rsAff.next();
    	numeroPeriode = rsAff.getInt(1) + 1; //TODO vérifier si le +1 est à supprimer ?
    	java.text.DecimalFormat nf = new java.text.DecimalFormat("0000");
		return("AC"+DateTime.formatTime(dateDoc,"yyMM")+nf.format(numeroPeriode));
	}
	
	public String getNumeroCommande() throws SQLException {
    	// Same max(Numero)+1 scheme over COMMANDE rows, prefix C.
    	PreparedStatement psDerniereCommande = con.prepareStatement("select max(Numero) from "+base+".COMMANDE where Date_Commande>=? and Date_Commande<? and Numero>0");
    	psDerniereCommande.setLong(1,debutPeriode);
    	psDerniereCommande.setLong(2,finPeriode);
    	ResultSet rsCom = psDerniereCommande.executeQuery();
    	rsCom.next();
    	numeroPeriode = rsCom.getInt(1) + 1; //TODO vérifier si le +1 est à supprimer ?
    	java.text.DecimalFormat nf = new java.text.DecimalFormat("0000");
		return("C"+DateTime.formatTime(dateDoc,"yyMM")+nf.format(numeroPeriode));
	}
	
	public String getNumeroDevis() throws SQLException {
    	// Same max(Numero)+1 scheme over DEVIS rows, prefix D.
    	PreparedStatement psDernierDevis = con.prepareStatement("select max(Numero) from "+base+".DEVIS where Date_Devis>=? and Date_Devis<? and Numero>0");
    	psDernierDevis.setLong(1,debutPeriode);
    	psDernierDevis.setLong(2,finPeriode);
    	ResultSet rsDevis = psDernierDevis.executeQuery();
    	rsDevis.next();
    	numeroPeriode = rsDevis.getInt(1)+1;
    	java.text.DecimalFormat nf = new java.text.DecimalFormat("0000");
		return("D"+DateTime.formatTime(dateDoc,"yyMM")+nf.format(numeroPeriode));
	}
	
	public String getNumeroBL() throws SQLException {
    	// BON_LIVRAISON rows are counted like invoices, but with their own counter and prefix BL.
    	PreparedStatement psDernierBL = con.prepareStatement("select count(Num_Entier) from "+base+".BON_LIVRAISON where Date_Liv>=? and Date_Liv<? and Numero>0");
    	psDernierBL.setLong(1,debutPeriode);
    	psDernierBL.setLong(2,finPeriode);
    	ResultSet rsBL = psDernierBL.executeQuery();
    	rsBL.next();
    	numeroPeriode = rsBL.getInt(1)+1;
    	java.text.DecimalFormat nf = new java.text.DecimalFormat("0000");
		return("BL"+DateTime.formatTime(dateDoc,"yyMM")+nf.format(numeroPeriode));
	}
	
	public String getNumeroBR() throws SQLException {
    	// Same counting scheme over BON_RECEPTION, prefix BR.
    	PreparedStatement psDernierBR = con.prepareStatement("select count(Num_Entier) from "+base+".BON_RECEPTION where Date_BR>=? and Date_BR<? and Numero>0");
    	psDernierBR.setLong(1,debutPeriode);
    	psDernierBR.setLong(2,finPeriode);
    	ResultSet rsBR = psDernierBR.executeQuery();
    	rsBR.next();
    	numeroPeriode = rsBR.getInt(1)+1;
    	java.text.DecimalFormat nf = new java.text.DecimalFormat("0000");
		return("BR"+DateTime.formatTime(dateDoc,"yyMM")+nf.format(numeroPeriode));
	}

	/**
	 * Releases the connection through the session field s.
	 */
	@Override
	protected void finalize() throws SQLException {
		s.closeConnection(con,null);
	}
	
	
}
