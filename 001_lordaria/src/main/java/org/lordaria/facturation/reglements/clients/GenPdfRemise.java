/*
 * Builds a client payment remittance slip as a PDF file for one request. service reads the request
 * parameters and session cookies, selects the matching rows of REGLEMENT_CLIENT, writes one table
 * row per payment through putLigneRemise and a closing total through putTotalRemise, then writes
 * the file under the configured application directory. The inner MyPageEvent loads the dossier's
 * company details and the bank row for the chosen journal once, in its constructor. It then
 * redraws a header on every new page: date, company address, page number, title, the bank tables
 * when a bank row was found, and the column titles. The connection and schema prefix are fields
 * that service sets first, so the page event must be created after them, and the connection is
 * released in a finally block whatever the outcome.
 */
package org.lordaria.facturation.reglements.clients;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEvent;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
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
 * Fields con, base and numFormat are set by each call to service and then read by the helpers and
 * the page event, so they belong to the request in progress.
 */
public class  GenPdfRemise extends Action {

 	// Déclaration globale des objets "Font"
    // pour pouvoir être utilisés dans 
    // les différentes méthodes
    private static final Font fontGen = new Font (Font.HELVETICA, 10, Font.NORMAL);
    /**
     * Both fonts are static and shared: fontGen (10 pt) for the page header text, fontLine (8 pt)
     * for table labels and payment rows.
     */
    private static final Font fontLine = new Font (Font.HELVETICA, 8, Font.NORMAL);

    /**
     * Page event that stamps the header on each new page; all its data is read once at
     * construction, so every page shows the same date and details.
     */
    class MyPageEvent implements PdfPageEvent {
	    private String dateCourante, raisonSociale, adresse, compAdresse;
	    private String codePostal, ville, typer, adresseBanque, codeAgence, codeGuichet;
	    private String compte, cleRib, iban, bic;
	    private boolean banque;
	    
	    /**
	     * Reads the dossier row and the bank row for the journal through the outer connection con
	     * and schema base, so it must be built after service has set both. Any SQL or other
	     * failure is only printed to standard error, and the fields it would have filled stay
	     * null.
	     */
	    public MyPageEvent(String dossierId, String typer, String journal) {

			// DOSSIER is queried without the base prefix, unlike BANQUE below, so it resolves
			// against the connection's default schema.
			String reqLeDossier = "select * from DOSSIER where Dossier_Id=?";
			
			try {
	            // Requete SQL pour récupérer les infos
	            // sur le dossier courant
	            PreparedStatement stt = con.prepareStatement( reqLeDossier );
	            stt.setString(1, dossierId);
	            ResultSet rset = stt.executeQuery();
	            // Only the first matching row is used; when none exists every field, typer
	            // included, stays null.
	            if(rset.next() ){
	            	raisonSociale = rset.getString("Raison_Sociale");
	            	adresse = rset.getString("Adresse");
	            	compAdresse = rset.getString("Comp_Adresse");
	            	codePostal = rset.getString("Code_Postal");
	            	ville = rset.getString("Ville");
	            	this.typer = typer;
	                rset.close();
	            }
	            stt.close();
			} catch( SQLException sqle ) {
				System.err.println( sqle.getMessage() );
			} catch (Exception e) {
				System.err.println(e.getMessage());
			}
			
			// banque decides in onStartPage whether the two bank tables are drawn; it becomes true
			// only when a BANQUE row matches the journal.
			banque = false;
			try{
				 // The table name is qualified with the dossier schema held in base.
				 String reqbanque = "select * from " + base + ".BANQUE where Code_Journal=?";
	             PreparedStatement stt = con.prepareStatement( reqbanque );
	             stt.setString(1, journal);
	             ResultSet rset = stt.executeQuery();
	             if(rset.next())
	             {
	               adresseBanque = rset.getString("Adresse");
	               codeAgence = rset.getString("Code_Agence");
	               codeGuichet = rset.getString("Code_Guichet");
	               compte = rset.getString("Num_Compte");
	               cleRib = rset.getString("Cle_RIB");
	               iban = rset.getString("IBAN");
	               bic = rset.getString("BIC");
	               banque = true;
	               rset.close();
	             }
            }
            catch( SQLException sqle ) 
            {
               System.err.println( sqle.getMessage() );
            }
            catch (Exception e) 
            {
                System.err.println(e.getMessage());
            }
			
	    // Obtenir la date courante du système
        SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
        // Formatted once here as day/month/year with slashes, so every page of the slip carries
        // the same date.
        dateCourante = formatDate.format(new Date(System.currentTimeMillis()));

	    }
	    
	    /**
	     * Called by iText each time a page begins, including the first when the document is
	     * opened. It adds up to four tables at the top of the page: the framed header, the two
	     * bank tables when banque is true, and the column titles. Because it runs on every page, a
	     * long listing gets the header repeated.
	     */
	    public void onStartPage(PdfWriter writer, Document document) {
	           
	        try {
	        	// A one-column, full-width outer table holds the three-column header table in a
	        	// single padded cell, which draws one frame around the whole header.
	        	PdfPTable bandeau = new PdfPTable(1);	        	
	        	bandeau.setWidthPercentage(100f);
	        	
			    // Conteneur principal pour l'en-tête de page
				PdfPTable entete = new PdfPTable(3);
	
			    // conteneur pour les cellules
				PdfPCell cellEntete = new PdfPCell(entete.getDefaultCell());
				// cellEntete is a template reused for each header cell; span, alignment and text
				// set before each addCell stay in effect for the following cells until changed
				// again.
				cellEntete.setVerticalAlignment( Element.ALIGN_MIDDLE );
				cellEntete.setBorderWidth( 0 );
				cellEntete.setMinimumHeight( 10F );
				cellEntete.setColspan( 1 );
	
				cellEntete.setPhrase( new Phrase("Date : " + dateCourante, fontGen) );
				entete.addCell( cellEntete );
	
				cellEntete.setPhrase( new Phrase(raisonSociale, fontGen) );
				cellEntete.setColspan( 2 );
				cellEntete.setHorizontalAlignment( Element.ALIGN_RIGHT );
				entete.addCell( cellEntete );
	
				cellEntete.setColspan( 1 );
				cellEntete.setPhrase( new Phrase("", fontGen) );
				cellEntete.setHorizontalAlignment( Element.ALIGN_LEFT );
				entete.addCell( cellEntete );
	
				cellEntete.setPhrase( new Phrase(adresse, fontGen) );
				cellEntete.setColspan( 2 );
				cellEntete.setHorizontalAlignment( Element.ALIGN_RIGHT );
				entete.addCell( cellEntete );
	
				// The page number comes from the document, so each page shows its own number.
				cellEntete.setPhrase( new Phrase("Page : " + document.getPageNumber(), fontGen) );
				cellEntete.setHorizontalAlignment( Element.ALIGN_LEFT );
				entete.addCell( cellEntete );
			    
				cellEntete.setPhrase( new Phrase(compAdresse, fontGen) );
				cellEntete.setColspan( 2 );
				cellEntete.setHorizontalAlignment( Element.ALIGN_RIGHT );
				entete.addCell( cellEntete );
	
				cellEntete.setColspan( 1 );
				cellEntete.setPhrase( new Phrase("", fontGen) );
				cellEntete.setHorizontalAlignment( Element.ALIGN_LEFT );
				entete.addCell( cellEntete );
								
				cellEntete.setPhrase( new Phrase(codePostal +" "+ville, fontGen) );
				cellEntete.setColspan( 2 );
				cellEntete.setHorizontalAlignment( Element.ALIGN_RIGHT );
				entete.addCell( cellEntete );
							
				// Spanning all three columns, the title names the payment type taken from the
				// request, in a larger bold font created here.
				cellEntete.setPhrase( new Phrase("BORDEREAU DE REMISE " +typer+ " en Euros",
						new Font(Font.HELVETICA, 16, Font.BOLD) ) );
				cellEntete.setColspan( 3 );
				cellEntete.setHorizontalAlignment( Element.ALIGN_CENTER );
				entete.addCell( cellEntete );
			
			    // conteneur pour les cellules
				PdfPCell cellBandeau = new PdfPCell(entete);
				cellBandeau.setPadding( 10 );
				bandeau.addCell(cellBandeau);		
			    document.add(bandeau);
			    
			    	// The upper bank table has six columns: four coded fields, a narrow gap column
			    	// drawn with side borders only, and the wide bank address column; its first
			    	// row is an empty 20-point spacer across all six.
			    	if(banque)
			    	{
						PdfPTable RIBHaut = new PdfPTable(6);
						RIBHaut.setWidthPercentage(100f);
						RIBHaut.setWidths(widthsHaut);
						PdfPCell cellRIB = new PdfPCell(RIBHaut.getDefaultCell());
						cellRIB.setColspan(6);
						cellRIB.setFixedHeight( 20F );
						cellRIB.setBorder( Rectangle.NO_BORDER);
						cellRIB.setPhrase(new Phrase("",fontLine));
						RIBHaut.addCell(cellRIB);
						cellRIB.setFixedHeight( 15F );
						cellRIB.setBorder( Rectangle.BOX );
						cellRIB.setColspan(1);
						cellRIB.setBackgroundColor(Color.LIGHT_GRAY);
						cellRIB.setVerticalAlignment( Element.ALIGN_MIDDLE );
						cellRIB.setHorizontalAlignment( Element.ALIGN_CENTER );
						// The second row holds the grey labels and the third row the matching
						// values in the same column order, so each value sits under its label; the
						// fifth cell of each row is the blank gap.
						cellRIB.setPhrase(new Phrase("C/ETAB'",fontLine));
						RIBHaut.addCell(cellRIB);
						cellRIB.setPhrase(new Phrase("C/GUICHET",fontLine));
						RIBHaut.addCell(cellRIB);
						cellRIB.setPhrase(new Phrase("N° COMPTE",fontLine));
						RIBHaut.addCell(cellRIB);
						cellRIB.setPhrase(new Phrase("CLE RIB",fontLine));
						RIBHaut.addCell(cellRIB);
						cellRIB.setBackgroundColor(Color.WHITE);
						cellRIB.setBorder( Rectangle.LEFT | Rectangle.RIGHT );
						cellRIB.setPhrase(new Phrase("",fontLine));
						RIBHaut.addCell(cellRIB);
						cellRIB.setBorder( Rectangle.BOX );
						cellRIB.setBackgroundColor(Color.LIGHT_GRAY);
						cellRIB.setPhrase(new Phrase("DOMICILIATION",fontLine));
						RIBHaut.addCell(cellRIB);
						cellRIB.setBackgroundColor(Color.WHITE);
						cellRIB.setPhrase(new Phrase(codeAgence,fontLine));
						RIBHaut.addCell(cellRIB);
						cellRIB.setPhrase(new Phrase(codeGuichet,fontLine));
						RIBHaut.addCell(cellRIB);
						cellRIB.setPhrase(new Phrase(compte,fontLine));
						RIBHaut.addCell(cellRIB);
						cellRIB.setPhrase(new Phrase(cleRib,fontLine));
						RIBHaut.addCell(cellRIB);
						cellRIB.setBorder( Rectangle.LEFT | Rectangle.RIGHT );
						cellRIB.setPhrase(new Phrase("",fontLine));
						RIBHaut.addCell(cellRIB);
						cellRIB.setBorder( Rectangle.BOX );
						cellRIB.setPhrase(new Phrase(adresseBanque,fontLine));
						RIBHaut.addCell(cellRIB);
			    
			    
						document.add(RIBHaut);
			    
						// The lower bank table has nine columns: seven equal ones for the IBAN, a
						// gap, and a wide one for the BIC; each of its three rows fills exactly
						// nine columns, for example 7 + 1 + 1 for the label row.
						PdfPTable RIBBas = new PdfPTable(9);
						RIBBas.setWidthPercentage(100f);
						RIBBas.setWidths(widthsBas);
						cellRIB = new PdfPCell(RIBBas.getDefaultCell());
						cellRIB.setColspan(7);
						cellRIB.setFixedHeight( 5F );
						cellRIB.setBorder( Rectangle.TOP);
						cellRIB.setBackgroundColor(Color.WHITE);
						cellRIB.setVerticalAlignment( Element.ALIGN_MIDDLE );
						cellRIB.setHorizontalAlignment( Element.ALIGN_CENTER );
						cellRIB.setPhrase(new Phrase("",fontLine));
						RIBBas.addCell(cellRIB);
						cellRIB.setBorder( Rectangle.NO_BORDER);
						cellRIB.setColspan(1);
						cellRIB.setPhrase(new Phrase("",fontLine));
						RIBBas.addCell(cellRIB);
						cellRIB.setBorder( Rectangle.TOP);
						cellRIB.setColspan(1);
						cellRIB.setPhrase(new Phrase("",fontLine));
						RIBBas.addCell(cellRIB);
						cellRIB.setFixedHeight( 15F );
						cellRIB.setBorder( Rectangle.BOX );;
						cellRIB.setBackgroundColor(Color.LIGHT_GRAY);
						cellRIB.setColspan(7);
						cellRIB.setPhrase(new Phrase("IBAN",fontLine));
						RIBBas.addCell(cellRIB);
						cellRIB.setColspan(1);
						cellRIB.setBackgroundColor(Color.WHITE);
						cellRIB.setBorder( Rectangle.LEFT | Rectangle.RIGHT );
						cellRIB.setPhrase(new Phrase("",fontLine));
						RIBBas.addCell(cellRIB);
						cellRIB.setBorder( Rectangle.BOX );
						cellRIB.setBackgroundColor(Color.LIGHT_GRAY);
						cellRIB.setPhrase(new Phrase("BIC",fontLine));
						RIBBas.addCell(cellRIB);
					
						// Without an IBAN a single blank cell spans the seven IBAN columns;
						// otherwise the value is spread over seven cells.
						if(iban == null || iban.equals("")){
							cellRIB.setColspan(7);
							cellRIB.setBackgroundColor(Color.WHITE);
							cellRIB.setBorder( Rectangle.BOX );
							cellRIB.setPhrase(new Phrase("",fontLine));
							RIBBas.addCell(cellRIB);
						}else{
							// The first cell shows the stored IBAN value, then six cells rebuild
							// groups from the RIB fields by carrying leftovers from one field into
							// the next. With a 5-character bank code, 5-character counter code,
							// 11-character account and 2-character key the groups are 4, 1+3, 2+2,
							// 4, 4 and 1+2 characters. The substrings need codeAgence of at least
							// 4, codeGuichet of at least 3 and compte of at least 10 characters;
							// otherwise they throw and the catch at the end skips the rest of this
							// page's header.
							cellRIB.setColspan(1);
							cellRIB.setBackgroundColor(Color.WHITE);
							cellRIB.setBorder( Rectangle.TOP | Rectangle.BOTTOM | Rectangle.LEFT );
							cellRIB.setPhrase(new Phrase(iban,fontLine));
							RIBBas.addCell(cellRIB);
							cellRIB.setBorder( Rectangle.TOP | Rectangle.BOTTOM );
							cellRIB.setPhrase(new Phrase(codeAgence.substring(0,4),fontLine));
							RIBBas.addCell(cellRIB);
							cellRIB.setPhrase(new Phrase(codeAgence.substring(4)+codeGuichet.substring(0,3),fontLine));
							RIBBas.addCell(cellRIB);
							cellRIB.setPhrase(new Phrase(codeGuichet.substring(3)+compte.substring(0,2),fontLine));
							RIBBas.addCell(cellRIB);
							cellRIB.setPhrase(new Phrase(compte.substring(2,6),fontLine));
							RIBBas.addCell(cellRIB);
							cellRIB.setPhrase(new Phrase(compte.substring(6,10),fontLine));
							RIBBas.addCell(cellRIB);
							cellRIB.setBorder( Rectangle.TOP | Rectangle.BOTTOM | Rectangle.RIGHT );
							cellRIB.setPhrase(new Phrase(compte.substring(10)+cleRib,fontLine));
							RIBBas.addCell(cellRIB);
						}
						// Closes the third row with the gap cell and the BIC value, bringing it to
						// nine columns.
						cellRIB.setBackgroundColor(Color.WHITE);
						cellRIB.setBorder( Rectangle.LEFT | Rectangle.RIGHT );
						cellRIB.setPhrase(new Phrase("",fontLine));
						cellRIB.setColspan(1);
						RIBBas.addCell(cellRIB);
						cellRIB.setBorder( Rectangle.BOX );
						cellRIB.setColspan(1);
						cellRIB.setPhrase(new Phrase(bic,fontLine));
						RIBBas.addCell(cellRIB);	    
			    
						document.add(RIBBas);
			    	}
			    
			   // Titres des colonnes de la liste des règlements
	        	PdfPTable titresColonnes = new PdfPTable(4);
	        	// Column titles use the same relative widths as the listing table built in
	        	// service, so they line up over the payment columns; their order must match the
	        	// cell order in putLigneRemise.
	        	titresColonnes.setWidthPercentage(100f);
	    	    titresColonnes.setWidths(widths);
	    	    PdfPCell cellTitre = new PdfPCell(titresColonnes.getDefaultCell());
	    	    // A blank 15-point row first separates the titles from the tables above.
	    	    cellTitre.setFixedHeight( 15F );
	    	    cellTitre.setBorder( Rectangle.NO_BORDER);
	    	    cellTitre.setPhrase(new Phrase(""));
	    	    cellTitre.setColspan(8);
	    	    titresColonnes.addCell(cellTitre);
	    	    cellTitre.setColspan(1);
	    	    cellTitre.setFixedHeight( 20F );
	    	    cellTitre.setBackgroundColor(Color.LIGHT_GRAY );
	    	    cellTitre.setVerticalAlignment( Element.ALIGN_MIDDLE );
	    	    cellTitre.setBorder( Rectangle.TOP | Rectangle.BOTTOM | Rectangle.LEFT );
				cellTitre.setHorizontalAlignment( Element.ALIGN_CENTER );
	    	    cellTitre.setPhrase(new Phrase("TIREUR", fontLine));
	    	    titresColonnes.addCell(cellTitre);
	    	    cellTitre.setPhrase(new Phrase("ETABLISSEMENT PAYEUR", fontLine));
	    	    titresColonnes.addCell(cellTitre);
	    	    cellTitre.setPhrase(new Phrase("N° PIECE", fontLine));
	    	    titresColonnes.addCell(cellTitre);
	    	    cellTitre.setBorder( Rectangle.TOP | Rectangle.BOX );
	    	    cellTitre.setPhrase(new Phrase("MONTANT", fontLine));
	    	    titresColonnes.addCell(cellTitre);
	    	    document.add(titresColonnes);
	 
	        } catch(DocumentException de) {
	                // Failures are printed and the page goes on without the tables not yet added;
	                // the document itself is not aborted.
	                System.err.println(de.getMessage());
	                de.printStackTrace();
	        } 
	        catch(Exception de) {
	            de.printStackTrace();
	        }
	    }
	    
	    
	    /**
	     * The remaining callbacks are required by PdfPageEvent and do nothing here.
	     */
	    public void onEndPage(PdfWriter writer, Document document) {
	    }
	         
	    public void onOpenDocument(final PdfWriter writer, final Document document) {
	    }
	    
	    public void onCloseDocument(final PdfWriter writer, final Document document) {
	    }

	    public void onParagraph(final PdfWriter writer, final Document document, final float paragraphPosition) {        
	    }
	    
	    public void onParagraphEnd(final PdfWriter writer, final Document document, final float paragraphPosition) {
	    }
	    
	    public void onChapter(final PdfWriter writer, final Document document, final float paragraphPosition, final Paragraph title) {
	    }
	    
	    public void onChapterEnd(final PdfWriter writer, final Document document, final float paragraphPosition) {
	    }
	    
	    public void onSection(final PdfWriter writer, final Document document, final float paragraphPosition, final int depth, final Paragraph title) {
	    }
	     
	    public void onSectionEnd(final PdfWriter writer, final Document document, final float paragraphPosition) {
	    }

	    public void onGenericTag(final PdfWriter writer, final Document document, final Rectangle rect, final String text) {
	    }
	}

    // Activation de la classe en serveur uniquement
    public boolean serverSide() {
        return( true );
    }
    
    /**
     * Shared number format, configured in service before any amount is printed.
     */
    private DecimalFormat numFormat = new DecimalFormat( "0.00");
    /**
     * Relative column widths: widths for the four payment columns (titles and listing), widthsHaut
     * for the six columns of the upper bank table, widthsBas for the nine columns of the lower
     * one.
     */
    private int [] widths = {30, 25, 20, 25};
    private int [] widthsHaut = {14, 14, 11, 10, 1, 50};
    private int [] widthsBas = {7, 7, 7, 7, 7, 7, 7, 1, 50};
    	
    /**
     * Set by service and read by the page event's constructor; base is the schema name prefixed to
     * every table except DOSSIER.
     */
    private Connection con;
    private String base;

    /**
     * service : Fonction principale
     * (1) Init des paramètres de connexion BDD
     * (2) Récupération des paramètres saisis
     * (3) Génération du bordereau de remise au format PDF
     */
    public boolean service(Session s, ServletRequest r, Object info)
        throws Exception {
      
        // Any exception in the body is printed and turns into a false return, for instance a null
        // Remis or id, or a null Liste for unremitted payments; true means the PDF file was
        // written.
        try {

            // (1) Réference de la connexion générale BDD
            con = s.getConnection( null );
            
            // Define the formatting symbols
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            dfs.setGroupingSeparator(' ');
            
            // === Define the formatting patterns
            numFormat.setDecimalFormatSymbols( dfs );
            
            // Amounts get no leading sign: negatives end with a minus and positives with a space,
            // so right-aligned figures keep the same width; grouping by three uses a space, so
            // 1234.5 prints as "1 234.50 " and -1234.5 as "1 234.50-".
            numFormat.setNegativeSuffix( "-" );
            numFormat.setNegativePrefix( "" );
            numFormat.setPositiveSuffix( " " );
            numFormat.setGroupingUsed( true );
            numFormat.setGroupingSize( 3 );
            
            // Obtention du dossier pour connexion SPECIFIQUE
            base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
            String dossierId = s.getCookie().get("Dossier_Id");
            
            // (2) Récupération des paramètres de la requête
            String id = r.getParameter( "id" );
            String typer = r.getParameter("Type_Reg");
            String journal = r.getParameter("Journal");
            // Remis selects the query: "1" lists payments already remitted on Date_Remis, any
            // other value lists unremitted payments whose ids are in Liste, a comma-separated
            // string.
            String Remis = r.getParameter("Remis");
            String Date_Remis = r.getParameter("Date_Remis");
            String Liste = r.getParameter("Liste");

            // (3) Debut de PDF
	        Document document = new Document(PageSize.A4, 25, 25, 25, 25);
	        // The PDF goes into the pdf subfolder of the lordaria.absdir setting.
	        String chemin = s.getAppConfiguration().get("lordaria.absdir")+"/pdf/" ;
			// Only the last path element of id is kept: an id of a/b/42 gives remise_42.pdf.
			String fichierPdf = "remise_" + new File(id).getName() + ".pdf";			
			PdfWriter writer= PdfWriter.getInstance(document, new FileOutputStream(chemin+fichierPdf));
	        // Built after con and base are set, and registered before document.open so the first
	        // page also receives the header.
	        MyPageEvent event = new MyPageEvent(dossierId, typer, journal);
	        writer.setPageEvent(event);
	        
	        // Running sum of the amounts, printed in the last row.
	        double total=0;

	    	// Four columns matching the title row drawn by the page event.
	    	PdfPTable listing = new PdfPTable(4);
	    	listing.setWidthPercentage(100f);
	    	listing.setWidths(widths);
	    	String reqReglements = "";
	    	String[] idsListe = new String[0];
	        // This branch binds a single parameter, Date_Remis, as a string; both branches sort by
	        // payment date.
	        if(Remis.equals("1")){     
	        	reqReglements ="select * from " + base + ".REGLEMENT_CLIENT r";    
	        	reqReglements += " where Remis=1";   
	        	reqReglements += " and Date_Remis=?";	             	       
	            reqReglements += " order by Date_Reg";			    	
	        }
	        else{
				reqReglements = "select * from " + base + ".REGLEMENT_CLIENT r";
				reqReglements += " where Remis!=1";
	    		reqReglements += " and Journal_Banque= ?";
	    		// The subquery keeps the payment modes whose type equals the requested typer.
	    		reqReglements += " and Mode_Reglement IN";
	    		reqReglements += " (select Mode_R from "+ base + ".MODE_REGLEMENT";
	    		reqReglements += " where Type_R=?";
				// One placeholder is generated per comma-separated id so the ids can be bound as
				// parameters: for Liste "12, 15,20" the clause becomes Reglement_Id in (?,?,?).
				idsListe = Liste.split(",");
				StringBuilder marqueurs = new StringBuilder();
				for (int i = 0; i < idsListe.length; i++) {
					if (i > 0) marqueurs.append(",");
					marqueurs.append("?");
				}
				reqReglements += " ) and Reglement_Id in ("+marqueurs+")";
				reqReglements += " order by Date_Reg";
	        }
            PreparedStatement stt = con.prepareStatement(reqReglements);
            // Parameter indexes follow the placeholder order: 1 is the journal, 2 the type, and
            // ids start at 3, so with the example above the trimmed values 12, 15 and 20 go to 3,
            // 4 and 5.
            if(!Remis.equals("1")){
            	stt.setString(1, journal);
            	stt.setString(2, typer);
            	for (int i = 0; i < idsListe.length; i++) {
            		stt.setString(3 + i, idsListe[i].trim());
            	}
            }
            else{
            	stt.setString(1, Date_Remis);
            }
            ResultSet rset = stt.executeQuery();
    	       
            // Each payment adds one four-cell row and its amount to the total; rows follow the
            // query order.
            while(rset.next()) {
            	String banque = rset.getString("Banque_Client");
            	String raisonSociale = rset.getString("Raison_Sociale");
				String numPiece = rset.getString("Num_Piece");
				double montant = rset.getDouble("Montant");

				putLigneRemise(listing, raisonSociale, 
	    				banque, numPiece, montant);
	    		
	    		total += montant;
            }
            // Closing the statement also closes its result set, per JDBC.
            stt.close();
            
            // The total row is appended even when no payment matched, then showing 0.00.
            putTotalRemise(listing, total);
            
            // Opening the document fires the first page start, so the header precedes the listing;
            // the table is added only after all rows are built, iText splits it across pages, each
            // new page gets the header again, and the close below finishes writing the file.
            if(!document.isOpen()) document.open();
    		document.add(listing);
    		
            // Fermeture du document PDF
	        if(document.isOpen()) document.close();
	                
	        try {
				File filePdf = new File(chemin, fichierPdf);
		        // The file is only marked for deletion when the JVM exits; it remains on disk
		        // until then.
		        filePdf.deleteOnExit();
		        
			} catch(SecurityException se) {
				// Permission interdites par le SecurityManager
				s.trace("Impossible d'enregistrer le fichier à supprimer");
				se.printStackTrace();
			}
            
        }
        
        catch( Exception e ) {
            e.printStackTrace();
            return( false );
        }
        finally {
            // The connection is returned through the session in every case; the page event used it
            // only in its constructor, which has finished by now.
            if( con != null ) s.closeConnection( con, null );
        }
        
        return( true );
    }
    /**
     * Appends one payment row of four cells in title order: drawer name, paying bank, piece
     * number, amount. The first three have only a left border and the amount has left and right
     * ones, so rows stack without horizontal rules between them.
     */
    private void putLigneRemise( PdfPTable listing, 
    		String raisonSociale, String banque, String numPiece, double montant) {

		PdfPCell cellListing = new PdfPCell(listing.getDefaultCell());
		cellListing.setVerticalAlignment( Element.ALIGN_MIDDLE );
		cellListing.setBorder( Rectangle.LEFT );
		cellListing.setPaddingRight( 0 );

		cellListing.setPhrase( new Phrase(raisonSociale, fontLine) );
		listing.addCell( cellListing );
		
		cellListing.setPhrase( new Phrase(banque, fontLine) );
		listing.addCell( cellListing );
				
		cellListing.setPhrase( new Phrase(numPiece, fontLine) );
		listing.addCell( cellListing );

		 cellListing.setBorder( Rectangle.LEFT | Rectangle.RIGHT );
		 // A zero amount is left-aligned and any other right-aligned with 5 points of right
		 // padding; the text comes from numFormat, so 250 prints as "250.00 ".
		 cellListing.setHorizontalAlignment( montant==0d ? 
				 Element.ALIGN_LEFT : Element.ALIGN_RIGHT );
		 cellListing.setPaddingRight( 5 );
		 
		 cellListing.setPhrase( new Phrase(numFormat.format(montant) , fontLine));
		 listing.addCell( cellListing );
		  
    }
    
    /**
     * Appends the closing row: a blank cell spanning the first two columns, the TOTAL label in the
     * third and the formatted sum in the fourth, all 20 points high on a light grey background, so
     * the row fills exactly four columns.
     */
    private void putTotalRemise( PdfPTable listing, double total) {
	    PdfPCell cellListing = new PdfPCell(listing.getDefaultCell());
	    cellListing.setFixedHeight( 20F );
	    cellListing.setVerticalAlignment( Element.ALIGN_MIDDLE );
	    cellListing.setBackgroundColor( new Color(210,210,210) );
		cellListing.setHorizontalAlignment( Element.ALIGN_CENTER );
		
		//premiere cellule fusionne
	    cellListing.setColspan(2);
	    cellListing.setBorder( Rectangle.TOP | Rectangle.BOTTOM | Rectangle.LEFT );
	    cellListing.setPhrase(new Phrase("", fontLine));
	    listing.addCell(cellListing);
	    
	    // deuxieme cellule
	    cellListing.setColspan(1);
	    cellListing.setBorder( Rectangle.TOP | Rectangle.BOTTOM | Rectangle.RIGHT );
		cellListing.setPhrase( new Phrase("TOTAL", fontLine) );
		listing.addCell( cellListing );

		//troisieme cellule : montant total
		cellListing.setHorizontalAlignment( Element.ALIGN_RIGHT );
		cellListing.setColspan( 1 );
		cellListing.setBorder( Rectangle.BOX );
		cellListing.setPaddingRight( 5 );
		cellListing.setPhrase( new Phrase(numFormat.format(total), fontLine));
		listing.addCell( cellListing );
	}
}
