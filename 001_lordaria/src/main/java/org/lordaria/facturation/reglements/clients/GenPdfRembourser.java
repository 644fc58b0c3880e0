/*
 * Builds a PDF refund letter for a client, either for a payment (REGLEMENT_CLIENT) or for a credit
 * note (AVOIR), and writes it into the pdf folder under the configured absolute directory. service
 * reads request parameters and cookies into fields, configures the number formats and prepares the
 * SQL statements. It then loads the company details and the logo flag, opens the document with a
 * legal footer and calls Lettre. Lettre chooses the payment or credit-note branch and stacks the
 * header, opening, body and closing tables. The make* methods read fields and statements that
 * service sets up, so they only work inside a service call.
 */
package org.lordaria.facturation.reglements.clients;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.StringUtils;

/**
 * Request values, company details and prepared statements are kept as fields, filled at the start
 * of service and read by the make* methods during the same call.
 */
public class GenPdfRembourser extends Action {
	private static final Font fontAdrFacture = new Font(Font.HELVETICA, 11, Font.BOLD);
	private static final Font fontAdrSociete = new Font(Font.HELVETICA, 10,	Font.NORMAL);
	private static final Font fontAdrSocieteGras = new Font(Font.HELVETICA, 11, Font.BOLD);
	private static final Font fontWeb = new Font(Font.HELVETICA, 10, Font.ITALIC);
	private static final Font fontLegale = new Font(Font.HELVETICA, 8, Font.NORMAL);
	private static final Font fontTexte = new Font(Font.HELVETICA, 11, Font.NORMAL);
	
	/**
	 * After service configures it, this format uses '.' for decimals, a space for grouping and a
	 * trailing '-' for negatives, so 1234.5 becomes "1 234.50 " and -1234.5 becomes "1 234.50-".
	 */
	private DecimalFormat numFormat = new DecimalFormat("0.00");
	/**
	 * Drops trailing zeros once grouping is set in service, so a capital of 10000 prints as "10
	 * 000" and 1500.5 prints as "1 500.5" in the footer.
	 */
	private DecimalFormat numFormatCap = new DecimalFormat("0.##");
	private SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
	private String absdir;
	private String dossierId;
	private String base;
	private boolean logoAdr;
	
	private String raisonSociale;
	private String adresseSociete1;
	private String adresseSociete2;
	private String codePostal;
	private String ville;
	private String tel;
	private String fax;
	private String email;
	private String web;
	private String siren;
	private String typeSociete;
	private double capital;
	private String tvaIntra;
	private String rcs;
	
	//récupération en paramètre
	private String Reglement_Id;
	/**
	 * Read only when Reglement_Id is absent, in which case the letter is built from the credit
	 * note.
	 */
	private String Avoir_Id;
	
	/**
	 * True whenever the Reglement_Id parameter is present, even if Avoir_Id is also given; it
	 * decides which tables Lettre and makeInfosFacture query.
	 */
	private boolean reglement;
	private String Motif;
	/**
	 * Milliseconds since the epoch taken from the request, or 0 when the parameter is missing;
	 * only the retmarch, com and recl motives print it.
	 */
	private long Date;
	private String Texte;
	private String Mode_Reg;
	/**
	 * The raw Montant_Impute string, inserted into the letter text without formatting.
	 */
	private String montantaff;
	
	/**
	 * Built in service with the dossier schema prefix, then bound and executed later by Lettre,
	 * makeInfosFacture and makeLettreReglement.
	 */
	private PreparedStatement psReglement;
	private PreparedStatement psAvoir;
	private PreparedStatement psDestinataireAvoir;
	private PreparedStatement psDestinataireReglement;
	private PreparedStatement psProvFact;
	
	public boolean serverSide() {
		return true; 
	}
	
	public boolean service(Session s, ServletRequest r, Object info)
			throws Exception {
		dossierId = s.getCookie().get("Dossier_Id");
		// The value is concatenated into every query below as a schema prefix, which is why it
		// goes through StringUtils.identifiantSql first.
		base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
		Reglement_Id = r.getParameter("Reglement_Id");
		Avoir_Id = r.getParameter("Avoir_Id");
		montantaff = r.getParameter("Montant_Impute");
		reglement = Reglement_Id!=null;
		Motif = r.getParameter("Motif");
		Mode_Reg = r.getParameter("Mode_Reg");
		// A value that is not numeric makes the Long constructor throw NumberFormatException,
		// which ends the action before any file is created.
		if ((r.getParameter("Date")) != null)
			Date = new Long(r.getParameter("Date")).longValue();
		else
			Date = 0;
		Texte = r.getParameter("Texte");
		this.absdir = s.getAppConfiguration().get("lordaria.absdir");
		
	    // A single symbol set is shared by both formats, so both use '.' as the decimal separator
	    // and a space for grouping.
	    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	    dfs.setDecimalSeparator('.');
	    dfs.setGroupingSeparator(' ');
	    this.numFormat.setDecimalFormatSymbols(dfs);
	    // The negative sign moves from the front to the end, and positives get a trailing space so
	    // that columns of amounts line up.
	    this.numFormat.setNegativeSuffix("-");
	    this.numFormat.setNegativePrefix("");
	    this.numFormat.setPositiveSuffix(" ");
	    this.numFormat.setGroupingUsed(true);
	    this.numFormat.setGroupingSize(3);
	    
	    this.numFormatCap.setDecimalFormatSymbols(dfs);
	    this.numFormatCap.setGroupingUsed(true);
	    this.numFormatCap.setGroupingSize(3);
		
		// The connection stays open until Lettre has run, because every prepared statement below
		// depends on it.
		Connection con = s.getConnection(null);
		
	    // Picks the client's default billing address (Defaut_Fact=1) and its French country name;
	    // PAYS carries no schema prefix, unlike the dossier tables.
	    String reqDestinataireAvoir = "select ef.Denomination, ef.Adresse_1, ef.Adresse_2, ef.Code_Postal, ef.Ville, p.Nom_FR as Pays from "+this.base+".AVOIR a,"+this.base+".ADRESSE_CLIENT ef, PAYS p where ef.Code_Pays=p.Code_Pays and ef.Defaut_Fact=1 and Avoir_Id=? and a.Client_Id=ef.Client_Id";
	   
	    String reqDestinataireReglement = "select ef.Denomination, ef.Adresse_1, ef.Adresse_2, ef.Code_Postal, ef.Ville, p.Nom_FR as Pays from "+this.base+".REGLEMENT_CLIENT r,"+this.base+".ADRESSE_CLIENT ef, PAYS p where ef.Code_Pays=p.Code_Pays and ef.Defaut_Fact=1 and r.Reglement_Id=? and r.Client_Id=ef.Client_Id";
	    
	    // Reaches the invoices that the payment settled through its schedule entries of provenance
	    // 'Facture'; the descending date order makes the first row the most recent invoice.
	    String reqProvFact = "select Date_Facture,f.Num_Entier from "+this.base+".FACTURE f,"+this.base+".ECHEANCE_CLIENT e,"+this.base+".REGLEMENT_CLIENT r,"+this.base+".ECHEANCE_REGLEMENT_CLIENT er where r.Client_Id=f.Client_Id";
	    reqProvFact += " and r.Reglement_Id=? and er.Reglement_Id=r.Reglement_Id and er.Echeance_Id=e.Echeance_Id";
	    reqProvFact += " and e.Document_Id=f.Facture_Id";
	    reqProvFact += " and e.Provenance='Facture'";
	    reqProvFact += " order by Date_Facture DESC";
	    
	    String reqReglement = "select * from "+this.base+".REGLEMENT_CLIENT r";
	    reqReglement += " where Reglement_Id=?";
	    
	    String reqAvoir = "select * from "+this.base+".AVOIR r";
	    reqAvoir += " where Avoir_Id=?";
	    
	    
	    this.psReglement = con.prepareStatement(reqReglement);
	    this.psAvoir = con.prepareStatement(reqAvoir);
	    this.psDestinataireAvoir = con.prepareStatement(reqDestinataireAvoir);
	    this.psDestinataireReglement = con.prepareStatement(reqDestinataireReglement);
	    this.psProvFact = con.prepareStatement(reqProvFact);
		
		// A Logo_Adr value of 1 makes makeInfosSociete leave out the text address block under the
		// logo.
		String reqLogo = "select Logo_Adr from PARAM_DOSSIER where Dossier_Id=?";
		PreparedStatement psLogo = con.prepareStatement(reqLogo);
		psLogo.setString(1, dossierId);
		ResultSet rset = psLogo.executeQuery();
		rset.next();
		logoAdr = rset.getInt("Logo_Adr")==1;
		rset.close();
		String reqSociete="select Ville_RCS, Num_TVA_Intra, Type_Societe, Montant_Capital, Num_SIRET, Raison_Sociale, Adresse, Comp_Adresse, Code_Postal, Ville, Telephone, Fax, Email, Site_Web from DOSSIER where Dossier_Id=?";
		PreparedStatement psSociete = con.prepareStatement(reqSociete);
		psSociete.setString(1, dossierId);
		rset=psSociete.executeQuery();
		rset.next();
		raisonSociale = rset.getString("Raison_Sociale");
		adresseSociete1 = rset.getString("Adresse");
		adresseSociete2 = rset.getString("Comp_Adresse");
		codePostal = rset.getString("Code_Postal");
		ville = rset.getString("Ville");
		tel = rset.getString("Telephone");
		fax = rset.getString("Fax");
		email = rset.getString("Email");
		web = rset.getString("Site_Web");
		// The footer shows only the first nine digits of the SIRET, split into groups of three.
		siren = formatSiren(rset.getString("Num_SIRET"));
		typeSociete = rset.getString("Type_Societe");
		capital = rset.getDouble("Montant_Capital");
		tvaIntra = rset.getString("Num_TVA_Intra");
		rcs = rset.getString("Ville_RCS");
		rset.close();
		
		Document document = new Document(PageSize.A4,20,20,20,20);
		String chemin = s.getAppConfiguration().get("lordaria.absdir")+"/pdf/";
		// The file name comes from the "id" parameter, not from Reglement_Id or Avoir_Id.
		String fichierPdf = "rembourser_"+r.getParameter("id")+".pdf";
		File dossierPdf = new File(chemin).getCanonicalFile();
		File fichier = new File(dossierPdf, fichierPdf).getCanonicalFile();
		// Both paths are canonical, so a name such as "rembourser_../../x.pdf" that resolves
		// outside the pdf folder fails the prefix test and is rejected before any file is opened.
		if (!fichier.getPath().startsWith(dossierPdf.getPath() + File.separator))
			throw new IOException("Nom de fichier invalide : " + fichierPdf);
		PdfWriter.getInstance(document, new FileOutputStream(fichier));

		// The footer is set before document.open so that the first page carries it too.
		Phrase foot = new Phrase(raisonSociale+" - "+typeSociete+" au capital de "+numFormatCap.format(capital)+" Euros - immatriculée au RCS "+rcs+" "+siren+" - N° TVA : "+tvaIntra, fontLegale);

		// The false argument means no page number is appended to the footer text.
		HeaderFooter footer = new HeaderFooter(foot, false);
		footer.setAlignment(Element.ALIGN_CENTER);
		footer.setBorder(Rectangle.TOP);
		footer.setBorderWidth(1);
		document.setFooter(footer);

		document.open();
		Lettre(document);
	    // The connection is closed before document.close but after Lettre, which has already run
	    // every query.
	    s.closeConnection(con, null);
		document.close();
		//Suppression du fichier après envoi
		try {
			File filePdf = new File(chemin, fichierPdf);
			// deleteOnExit only removes the file when the JVM shuts down, so the PDF stays on disk
			// until then.
			filePdf.deleteOnExit();
		} catch (SecurityException se) {
			s.trace("Impossible d'enregistrer le fichier à supprimer");
			se.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Looks up the payment or credit note by its id; if no row matches, nothing is added after
	 * document.open.
	 */
	private void Lettre(Document document) throws Exception {
		ResultSet rset;
		
		if(this.reglement){
			this.psReglement.setInt(1, Integer.parseInt(this.Reglement_Id));
			rset=this.psReglement.executeQuery();
		}else{
			this.psAvoir.setInt(1, Integer.parseInt(this.Avoir_Id));
			rset=this.psAvoir.executeQuery();
		}
		
		
		if (rset.next()) {
			document.newPage();
			document.add(makeHeader());
			document.add(makeDebutLettre());
			// The payment branch builds its body from request values and psProvFact, while the
			// credit-note branch reads Date_Avoir and Num_Entier before the result set is closed.
			if(this.reglement){
				rset.close();
				document.add(makeLettreReglement());
			}else{
				// Date_Avoir is read as a millisecond long and later wrapped in java.sql.Date for
				// formatting.
				long Date_avo = rset.getLong("Date_Avoir");
				String Numero = rset.getString("Num_Entier");
				rset.close();
				document.add(makeLettreAvoir(Numero, Date_avo));
			}
			rset.close();
			document.add(makeFinLettre());
		}
	}
	
	/**
	 * A one-column table holding the sender and recipient block, followed by a 50-point blank gap
	 * before the letter text.
	 */
	private PdfPTable makeHeader() throws Exception {
		PdfPTable pptHeader = new PdfPTable(1);
		
		pptHeader.setWidthPercentage(100);
		
		PdfPCell cell = new PdfPCell(makeEntete());
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setPadding(0);
		pptHeader.addCell(cell);		
		
		cell = new PdfPCell(makeSpace(50));
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setPadding(0);
		pptHeader.addCell(cell);
		
		return pptHeader;
	}
	
	private PdfPTable makeEntete() throws Exception {
		PdfPTable pptEntete = new PdfPTable(2);
		
		pptEntete.setWidthPercentage(100);
		// Relative widths, so the company column takes 55% of the page width and the recipient
		// column 45%.
		int[] widths = {55, 45};
		pptEntete.setWidths(widths);
		
		PdfPCell cellSociete = new PdfPCell(makeInfosSociete());
		cellSociete.setBorder(PdfPCell.NO_BORDER);
		PdfPCell cellFacture = new PdfPCell(makeInfosFacture());
		cellFacture.setBorder(PdfPCell.NO_BORDER);
		
		pptEntete.addCell(cellSociete);
		pptEntete.addCell(cellFacture);
		
		return pptEntete;
	}
	
	// Méthode pour modifier l'espacement du haut
	private PdfPTable makeSpace(int space) throws DocumentException {
		PdfPTable pptSpace = new PdfPTable(1);
		
		PdfPCell cell = new PdfPCell(pptSpace.getDefaultCell());
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setFixedHeight(space);
		cell.setPhrase(new Phrase(""));
		pptSpace.addCell(cell);
		
		return pptSpace;
	}
		
	private PdfPTable makeInfosSociete() throws Exception {
		PdfPTable pptInfos = new PdfPTable(1);
		PdfPCell cell;
		//	        ************* IMAGE Logo Société *************
		try {
	        // The logo is looked up as <absdir>/logos/<dossierId>.jpg; if it cannot be read, the
	        // IOException branch builds a plain cell instead and the address text still follows.
	        Image logo = Image.getInstance(absdir+"/logos/"+dossierId+".jpg");
	        // Scales the logo to its physical size in points (pixels × 72 / dpi), so 300 px at 150
	        // dpi becomes 144 pt; the check on 0 dpi avoids dividing by zero.
	        if (logo.getDpiX()!=0 && logo.getDpiY()!=0)
	        	logo.scaleAbsolute((logo.getPlainWidth()*72)/logo.getDpiX(),(logo.getPlainHeight()*72)/logo.getDpiY());
	        cell = new PdfPCell(logo, false);
	        cell.setBorder(PdfPCell.NO_BORDER);
	        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
	        pptInfos.addCell(cell);	
	        // The same cell is reused: the image is removed and a 5-point empty row is added as a
	        // gap, then the minimum height is reset so the text rows are not forced taller.
	        cell.setImage(null);
	        cell.setMinimumHeight(5);
	        cell.setPhrase(new Phrase("", fontAdrSociete));
	        pptInfos.addCell(cell);
	        cell.setMinimumHeight(0);
	        
		} catch (IOException e) {
			// Fallback cell with the same border and alignment as the logo cell, so the address
			// rows look the same.
			cell = new PdfPCell(pptInfos.getDefaultCell());
	        cell.setBorder(PdfPCell.NO_BORDER);
	        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		}
		if (!this.logoAdr){
		cell.setPhrase(new Phrase(raisonSociale, fontAdrSocieteGras));
		pptInfos.addCell(cell);		
		cell.setPhrase(new Phrase(adresseSociete1, fontAdrSociete));
		pptInfos.addCell(cell);
		if (!adresseSociete2.equals("")) {
			cell.setPhrase(new Phrase(adresseSociete2, fontAdrSociete));
			pptInfos.addCell(cell);
		}
		cell.setPhrase(new Phrase(codePostal+" "+ville, fontAdrSociete));
		pptInfos.addCell(cell);
		
		// With both numbers this gives "Tél: x - Fax: y", with only a fax "Fax: y", and with
		// neither the row is left out.
		String telfax = "";
		if (tel.length()>0){
			telfax = "Tél: " + tel;
			if (fax.length()>0){
				telfax = telfax + " - Fax: " + fax;
			}
		}else if (fax.length()>0){
			telfax = "Fax: " + fax;
		}
		if (telfax.length()>0){
			cell.setPhrase(new Phrase(telfax, fontAdrSociete));
			pptInfos.addCell(cell);
		}
		
		if (!email.equals("")) {
			cell.setPhrase(new Phrase("e-mail: " + email, fontAdrSociete));
			pptInfos.addCell(cell);
		}
		
		if (!web.equals("")) {
			cell.setPhrase(new Phrase(web, fontWeb));
			pptInfos.addCell(cell);
		}
		}
		// A trailing empty row is added in every case, including when logoAdr hides the address.
		cell.setPhrase(new Phrase(""));
		pptInfos.addCell(cell);
		return pptInfos;
	}
	
	/**
	 * Fills the recipient column from the client's default billing address; when no such row
	 * exists, the table is returned with no cells.
	 */
	private PdfPTable makeInfosFacture() throws SQLException {
		PdfPTable pptInfosFacture = new PdfPTable(1);
		PdfPCell cell = new PdfPCell(pptInfosFacture.getDefaultCell());
		
		cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
		cell.setPaddingBottom(4);
		cell.setBorder(PdfPCell.NO_BORDER);

		ResultSet rset;
		if(reglement){
			this.psDestinataireReglement.setInt(1, Integer.parseInt(this.Reglement_Id));
			rset=this.psDestinataireReglement.executeQuery();
		}else{		
			this.psDestinataireAvoir.setInt(1, Integer.parseInt(this.Avoir_Id));
			rset = this.psDestinataireAvoir.executeQuery();
		}
		if (rset.next()) {			
			String societeFact = rset.getString("Denomination");
			String adresseFact1 = rset.getString("Adresse_1");
			String adresseFact2 = rset.getString("Adresse_2");
			String codePostalFact = rset.getString("Code_Postal");
			String villeFact = rset.getString("Ville");
			String paysFact = rset.getString("Pays");
			rset.close();
						
			cell.setPhrase(new Phrase("", fontTexte));
			// An empty first row of 120 points pushes the recipient address down within the
			// header.
			cell.setFixedHeight(120);
			pptInfosFacture.addCell(cell);
			
			cell.setMinimumHeight(0);
			cell.setPhrase(new Phrase(societeFact, fontAdrFacture));
			pptInfosFacture.addCell(cell);
			cell.setPhrase(new Phrase(adresseFact1, fontAdrFacture));
			pptInfosFacture.addCell(cell);
			// Optional lines are skipped only when equal to the empty string.
			if (!adresseFact2.equals("")) {
				cell.setPhrase(new Phrase(adresseFact2, fontAdrFacture));
				pptInfosFacture.addCell(cell);
			}			
			cell.setPhrase(new Phrase(codePostalFact+" "+villeFact, fontAdrFacture));
			pptInfosFacture.addCell(cell);
			if (!paysFact.equals("")) {
				cell.setPhrase(new Phrase(paysFact, fontAdrFacture));
				pptInfosFacture.addCell(cell);
			}		
			cell.setPhrase(new Phrase("", fontTexte));
			pptInfosFacture.addCell(cell);
		}
		return pptInfosFacture;
	}
		
	/**
	 * Keeps the first nine characters in groups of three, so "12345678900012" becomes "123 456
	 * 789"; a shorter string is returned unchanged.
	 */
	public String formatSiren(String siret){
		if (siret.length()>=9)
			return siret.substring(0,3)+" "+siret.substring(3,6)+" "+siret.substring(6,9);
		else
			return siret;
	}

	/**
	 * Object and today's date sit side by side, followed by an 80-point spacer and the salutation,
	 * whose last word "correspondant " is completed by the body table.
	 */
	private PdfPTable makeDebutLettre() throws SQLException {
		PdfPTable tab = new PdfPTable(2);
		tab.setWidthPercentage(100);

		PdfPCell cel = new PdfPCell(tab.getDefaultCell());
		cel.setBorder(PdfPCell.NO_BORDER);
		
		cel.setPhrase(new Phrase("Objet : Lettre de remboursement", fontTexte));
		tab.addCell(cel);
		cel.setPhrase(new Phrase("Date : " + this.formatDate.format(new Date(System.currentTimeMillis())), fontTexte));
		tab.addCell(cel);
		// The reused cell keeps this colspan of 2, so the salutation cell added below also spans
		// both columns.
		cel.setColspan(2);
		cel.setPhrase(new Phrase(""));
		cel.setFixedHeight(80);
		tab.addCell(cel);
		cel.setMinimumHeight(0);
		String texte="Madame, Monsieur,\n\n\n\n";
		texte+="Par la présente, nous avons le plaisir de vous confirmer le remboursement de "+this.montantaff+" € TTC,";
		texte+="\ncorrespondant ";
		
		cel.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
		cel.setPhrase(new Phrase(texte, fontTexte));
		tab.addCell(cel);
		return tab;

	}
	
	/**
	 * Completes the opening sentence with the credit note's number and date and the payment mode,
	 * for example "à l'avoir n° 42 du <date>, par <Mode_Reg>.".
	 */
	private PdfPTable makeLettreAvoir(String Numero, long date) throws SQLException {
		PdfPTable tab = new PdfPTable(1);
		tab.setWidthPercentage(100);

		PdfPCell cel = new PdfPCell(tab.getDefaultCell());
		cel.setBorder(PdfPCell.NO_BORDER);
		
		String texte = "à l'avoir n° "+Numero+" du "+this.formatDate.format(new Date(date));
		texte+=", par "+Mode_Reg+".";
		
		cel.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
		cel.setPhrase(new Phrase(texte, fontTexte));
		tab.addCell(cel);
		return tab;

	}
	
	/**
	 * Motif "autre" uses the free Texte as it stands, with no payment mode appended. Every other
	 * motif gets ", par <Mode_Reg>." added, and an unknown motif leaves only that suffix.
	 */
	private PdfPTable makeLettreReglement() throws SQLException {
		PdfPTable tab = new PdfPTable(1);
		tab.setWidthPercentage(100);

		PdfPCell cel = new PdfPCell(tab.getDefaultCell());
		cel.setBorder(PdfPCell.NO_BORDER);
		
		String texte="";
		if(this.Motif.equals("autre"))
			texte = this.Texte;
		else{
			if(this.Motif.equals("retmarch")){
				texte = "au retour de marchandise du "+this.formatDate.format(new Date(this.Date));
			}else if(this.Motif.equals("com")){
				texte = "à votre commande non honorée du "+this.formatDate.format(new Date(this.Date));
			}else if(this.Motif.equals("trop")){
				// Only the first row is read, and because of the descending order it is the latest
				// invoice the payment touched; without one, a generic phrase is used.
				this.psProvFact.setInt(1, Integer.parseInt(this.Reglement_Id));
				ResultSet rset = this.psProvFact.executeQuery();
				if(rset.next())
					texte = "au trop percu sur la facture n° "+rset.getString("f.Num_Entier")+" du "+this.formatDate.format(new Date(rset.getLong("f.Date_Facture")));
				else
					texte = "à un trop percu";
			}else if(this.Motif.equals("recl"))
				texte = "à la somme mentionnée sur votre lettre de réclamation du "+this.formatDate.format(new Date(this.Date));
			texte+=", par "+Mode_Reg+".";
		}
		
		cel.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
		cel.setPhrase(new Phrase(texte, fontTexte));
		tab.addCell(cel);
		return tab;

	}
	
	/**
	 * Closing formula signed by the accounting department, justified like the body.
	 */
	private PdfPTable makeFinLettre() throws SQLException {
		PdfPTable tab = new PdfPTable(1);
		tab.setWidthPercentage(100);

		PdfPCell cel = new PdfPCell(tab.getDefaultCell());
		cel.setBorder(PdfPCell.NO_BORDER);
		
		String texte="\n\n\nEn vous remerciant de votre confiance,";
		texte+="\n\n\nNous vous prions d'agréer, Madame, Monsieur, l'assurance de notre considération distinguée.";
		texte+="\n\n\n\nLa comptabilité";
		
		cel.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
		cel.setPhrase(new Phrase(texte, fontTexte));
		tab.addCell(cel);
		return tab;
	}
}
