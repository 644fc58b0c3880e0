/*
 * Renders a list of subscription models as an A4 PDF written to lordaria.absdir/pdf. service
 * stores the session connection in the shared con field, then builds MyPageEvent, whose
 * constructor reads the dossier's name and address through that connection. The event draws the
 * header block and column titles at the start of every page. Each requested model id is looked up
 * in the MODELE table of the database named by the BaseDossier cookie, and putLigneModele appends
 * one five-cell row per model found. The listing and a count footer from makeFooter are added
 * after the document opens, and the connection is closed in finally.
 */
package org.lordaria.facturation.actions.documents;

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
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;

public class GenPdfEtatModele extends Action {

   /**
    * The 10-point font is used by the page banner. fontLine, at 8 points, is used for column
    * titles, rows and the footer.
    */
   private static final com.lowagie.text.Font fontGen = new com.lowagie.text.Font(
         com.lowagie.text.Font.HELVETICA, 10, com.lowagie.text.Font.NORMAL);
   private static final com.lowagie.text.Font fontTotal = 
           new com.lowagie.text.Font(
         com.lowagie.text.Font.HELVETICA, 8, com.lowagie.text.Font.BOLD);
   private static final com.lowagie.text.Font fontLine = new com.lowagie.text.Font(
         com.lowagie.text.Font.HELVETICA, 8, com.lowagie.text.Font.NORMAL);
   private static final com.lowagie.text.Font fontDetail = new com.lowagie.text.Font(
           com.lowagie.text.Font.HELVETICA, 7, com.lowagie.text.Font.NORMAL);

   private DecimalFormat numFormat = new DecimalFormat("0.00");
   private DecimalFormat intFormat = new DecimalFormat("");
   /**
    * Relative widths of the five columns: 15+30+15+15+20 = 95, so the label column takes about
    * 32%. Both the page-header titles and the listing use these widths, so their columns line up.
    */
   private int[] widths = {15, 30, 15, 15, 20};
   private String periode;
   private String codeJournal;
   private String libelleJournal;
   /**
    * Assigned in service before MyPageEvent is built. The event constructor and baseExiste both
    * read it, so it must be set first.
    */
   private Connection con;
   
   /**
    * Page event that reads the dossier identity once at construction and redraws the header block,
    * spacer and column titles each time a page starts.
    */
   class MyPageEvent implements PdfPageEvent {

        private String dateCourante;
        private String dossierId;
        private String raisonSociale;
        private String adresse;
        private String compAdresse;
        private String codePostal;
        private String ville;
        
        public MyPageEvent(String dossierId) {
            this.dossierId = dossierId;
            // dossierId is bound as a parameter rather than placed in the SQL text.
            String reqLeDossier = "select * from DOSSIER where Dossier_Id=?";
            
            try {
                PreparedStatement stt = con.prepareStatement(reqLeDossier);
                stt.setString(1, dossierId);
                ResultSet rset = stt.executeQuery();
                // If no row matches, the getString calls throw, the message is printed and the
                // address fields stay null.
                rset.next();
                raisonSociale = rset.getString("Raison_Sociale");
                adresse = rset.getString("Adresse");
                compAdresse = rset.getString("Comp_Adresse");
                codePostal = rset.getString("Code_Postal");
                ville = rset.getString("Ville");
                
                rset.close();
                stt.close();    
            } catch (SQLException sqle) {
                System.err.println(sqle.getMessage());
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
            // The date is fixed once per document, so every page shows the same date.
            SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
            dateCourante = formatDate.format(new Date(System.currentTimeMillis()));            
        }
        
        /**
         * The writer calls this whenever a page begins, including the first one after open. What
         * is added here sits at the top of that page, above the rows that follow.
         */
        public void onStartPage(PdfWriter writer, Document document) {
            try {
                PdfPTable bandeau = new PdfPTable(1);
                bandeau.setWidthPercentage(100);

                // Three-column header: the left column carries the dossier id, date and page
                // number, and colspan-2 cells on the right carry the company name and address
                // lines.
                PdfPTable entete = new PdfPTable(3);
                PdfPCell cellEntete = new PdfPCell(entete.getDefaultCell());
                cellEntete.setVerticalAlignment(Element.ALIGN_MIDDLE);
                cellEntete.setBorderWidth(0);
                cellEntete.setMinimumHeight(10);

                cellEntete.
                      setPhrase(new Phrase("Dossier : "+dossierId, fontGen));
                // The same cell object is reused, and colspan and alignment persist between
                // addCell calls, so they are set again before the next cell.
                entete.addCell(cellEntete);
                cellEntete.setPhrase(new Phrase(raisonSociale, fontGen));
                cellEntete.setColspan(2);
                cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
                entete.addCell(cellEntete);
                cellEntete.setColspan(1);

                cellEntete.setPhrase(new Phrase("Date : "+dateCourante, fontGen));
                cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
                entete.addCell(cellEntete);

                cellEntete.setPhrase(new Phrase(adresse,
                        fontGen));
                cellEntete.setColspan(2);
                cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
                entete.addCell(cellEntete);

                cellEntete.setPhrase(new Phrase("", fontGen));
                cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
                entete.addCell(cellEntete);

                cellEntete.setPhrase(new Phrase(compAdresse,
                                                fontGen));
                cellEntete.setColspan(2);
                cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
                entete.addCell(cellEntete);

                cellEntete.setColspan(1);
                // The page number is read from the document at the moment this page starts.
                cellEntete.setPhrase(new Phrase("Page : "+document.getPageNumber(),
                        fontGen));
                cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
                entete.addCell(cellEntete);

                cellEntete.setPhrase(new Phrase(codePostal + " " + ville, fontGen));
                cellEntete.setColspan(2);
                cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
                entete.addCell(cellEntete);

                cellEntete.
                        	setPhrase(new Phrase("Liste des mod\ufffdles d'abonnement au : "+dateCourante,
                        			new Font(Font.HELVETICA, 16, Font.BOLD)));
                // Spans all three columns so the title is centred across the header.
                cellEntete.setColspan(3);
                cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);

                entete.addCell(cellEntete);

                cellEntete.setPhrase(new Phrase(""));
                cellEntete.setFixedHeight(10);
                entete.addCell(cellEntete);

                // Places the whole header table in one cell with 10pt padding, giving a single
                // framed block.
                PdfPCell cellBandeau = new PdfPCell(entete);
                cellBandeau.setPadding(10);
                bandeau.addCell(cellBandeau);
                document.add(bandeau);
                
                // A borderless 6pt strip that separates the framed header from the column titles.
                PdfPTable bande = new PdfPTable(1);
                bande.setWidthPercentage(100);
                PdfPCell cellBande = new PdfPCell(bande.getDefaultCell());
                cellBande.setFixedHeight(6);
                cellBande.setBorder(Rectangle.NO_BORDER);
                cellBande.setPhrase(new Phrase(""));
                cellBande.
                        setPhrase(new Phrase(""));
                bande.addCell(cellBande);
                document.add(bande);
                
                PdfPTable titresColonnes = new PdfPTable(5);
                titresColonnes.setWidthPercentage(100);
                // Uses the same widths as the listing, so each title sits above its data column.
                titresColonnes.setWidths(widths);

                PdfPCell cellTitre = new PdfPCell(titresColonnes.getDefaultCell());
                // This height of 6 is replaced by 20 a few lines below, and the last setting is
                // the one kept.
                cellTitre.setFixedHeight(6);
                cellTitre.setBorder(Rectangle.NO_BORDER);
                cellTitre.setPhrase(new Phrase(""));
                cellTitre.setPhrase(new Phrase(""));
                cellTitre.setFixedHeight(20);
                cellTitre.setBackgroundColor(Color.LIGHT_GRAY);
                cellTitre.setVerticalAlignment(Element.ALIGN_MIDDLE);
                
                // The first title cell has no right border, and the next ones draw all four sides,
                // so each column edge gets a line.
                cellTitre.setBorder(Rectangle.TOP | Rectangle.BOTTOM | Rectangle.LEFT);
                cellTitre.setHorizontalAlignment(Element.ALIGN_CENTER);
                cellTitre.setPhrase(new Phrase("REF MODELE", fontLine));
                
                titresColonnes.addCell(cellTitre);
                
                cellTitre.setHorizontalAlignment(Element.ALIGN_CENTER);
                cellTitre.setBorder(Rectangle.TOP | Rectangle.BOTTOM | Rectangle.LEFT | Rectangle.RIGHT);
                cellTitre.setPhrase(new Phrase("LIBELLE", fontLine));
                titresColonnes.addCell(cellTitre);

                cellTitre.setHorizontalAlignment(Element.ALIGN_CENTER);
                cellTitre.setBorder(Rectangle.TOP | Rectangle.BOTTOM | Rectangle.LEFT | Rectangle.RIGHT);
                cellTitre.setPhrase(new Phrase("PERIODICITE", fontLine));
                titresColonnes.addCell(cellTitre);

                cellTitre.setHorizontalAlignment(Element.ALIGN_CENTER);
                cellTitre.setBorder(Rectangle.TOP | Rectangle.BOTTOM | Rectangle.LEFT | Rectangle.RIGHT);
                cellTitre.setPhrase(new Phrase("DUREE", fontLine));
                titresColonnes.addCell(cellTitre);

                cellTitre.setHorizontalAlignment(Element.ALIGN_CENTER);
                cellTitre.setBorder(Rectangle.TOP | Rectangle.BOTTOM | Rectangle.LEFT | Rectangle.RIGHT);
                cellTitre.setPhrase(new Phrase("TYPE DE CONTRAT", fontLine));
                titresColonnes.addCell(cellTitre);
                document.add(titresColonnes);                
			} catch(DocumentException de) {
	            System.err.println(de.getMessage());
	            de.printStackTrace();
			} catch(Exception de) {
				de.printStackTrace();
			}
        }

        /**
         * These callbacks have no body; only onStartPage draws anything.
         */
        public void onEndPage(PdfWriter writer, Document document) {
        }

        public void onOpenDocument(PdfWriter writer, Document document) {
        }

        public void onCloseDocument(PdfWriter writer, Document document) {
        }

        public void onParagraph(PdfWriter writer,
                                Document document,
                                float paragraphPosition) {
        }

        public void onParagraphEnd(PdfWriter writer,
                                   Document document,
                                   float paragraphPosition) {
        }

        public void onChapter(PdfWriter writer,
                              Document document,
                              float paragraphPosition,
                              Paragraph title) {
        }

        public void onChapterEnd(PdfWriter writer,
                                 Document document,
                                 float paragraphPosition) {
        }

        public void onSection(PdfWriter writer,
                              Document document,
                              float paragraphPosition,
                              int depth,
                              Paragraph title) {
        }

        public void onSectionEnd(PdfWriter writer,
                                 Document document,
                                 float paragraphPosition) {
        }

        public void onGenericTag(PdfWriter writer,
                                 Document document,
                                 Rectangle rect,
                                 String text) {
        }

    }	   

	public boolean serverSide() { return true; }

	public boolean service(Session s, 
			   ServletRequest r, 
			   Object info) throws Exception {
		// con must be set before MyPageEvent and baseExiste run, because both use it. finally
		// closes it even when an error occurs.
		con = s.getConnection(null);
		try {
            // Uses '.' as the decimal separator and a space to group thousands, with the minus
            // sign placed after the number, so -1234.5 formats as "1 234.50-" and 1234.5 as "1
            // 234.50 ".
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            dfs.setGroupingSeparator(' ');
            numFormat.setDecimalFormatSymbols(dfs);
            numFormat.setNegativeSuffix("-");
            numFormat.setNegativePrefix("");
            numFormat.setPositiveSuffix(" ");
            numFormat.setGroupingUsed(true);
            numFormat.setGroupingSize(3);
            // Dossier and database names come from cookies, while ids and the count come from
            // request parameters.
            String dossierId = s.getCookie().get("Dossier_Id");		
            String id = r.getParameter("id");
      		// nbModele drives both the loop and the footer count. If it exceeds the number of ids
      		// in Liste_Modele, indexing fails and service returns false.
      		int nbModele = Integer.parseInt(r.getParameter("nbModele"));
      		String[] Liste_Modele_Id = r.getParameter("Liste_Modele").split(",");
      		String base = s.getCookie().get("BaseDossier");            
            
            // A4 page with 20pt margins on all four sides.
            Document document = new Document( PageSize.A4,20f,20f,
            		20f,20f );

            String chemin = s.getAppConfiguration().get("lordaria.absdir")+"/pdf/";       
    	    // getName keeps only the last path component of id, so the file is created directly in
    	    // the pdf folder.
    	    String fichierPdf = "etatModele_"+new File(id).getName()+".pdf";

            // The writer is attached now, and the page event is registered before open, so the
            // first page also gets its header.
            PdfWriter writer = PdfWriter.getInstance(document,
                        new FileOutputStream(chemin + fichierPdf));
                    PdfPTable listing = new PdfPTable(5);
                    listing.setWidthPercentage(100);
                    listing.setWidths(widths);
                    PdfPTable footer = new PdfPTable(1);
                    footer.setWidthPercentage(100);
                	MyPageEvent event = new MyPageEvent(dossierId);
                	writer.setPageEvent(event);
                	// The database name is placed into SQL text below, so it is first matched
                	// against the catalog and schema names the server reports. An unknown or
                	// missing name throws, which the outer catch turns into false.
                	if(!baseExiste(base)) {
                		throw new SQLException("Base inconnue : " + base);
                	}
					
                	for(int i=0; i<nbModele; i++) {
						// Parsing to int lets only a numeric id reach the query. A non-numeric
						// entry throws and ends the whole run with false.
						int Modele_Id = Integer.parseInt(Liste_Modele_Id[i]);
						
	            		String infoModele = "Select * from "+base+".MODELE where Modele_Id="+Modele_Id;
	            		Statement stt1 = con.createStatement();
	            		ResultSet rset = stt1.executeQuery(infoModele);
						// An id with no MODELE row adds nothing, so the listing can have fewer
						// rows than nbModele.
						if(rset.next()) {
							
							String ref_modele = rset.getString("Reference_modele");
							String Libelle_modele = rset.getString("Libelle_modele");
							int periodicite = rset.getInt("Periodicite");
							int TypePeriodicite = rset.getInt("Type_periodicite");
				    		int TypeContrat = rset.getInt("Type_contrat");
				    		int dureeContrat = rset.getInt("Duree_contrat");
				    		int type_duree_contrat = rset.getInt("Type_duree_contrat"); 
							
							 putLigneModele(listing, ref_modele, Libelle_modele, periodicite,
				                		TypePeriodicite, TypeContrat, dureeContrat,type_duree_contrat);
								
                }                			
						rset.close();
						stt1.close();
            }
            // Opening here fires onStartPage for page one before the listing is added. When the
            // table overflows, each new page gets the header again.
            if(!document.isOpen()) document.open();
            document.add(listing);
            // The footer shows nbModele as requested, not the number of rows actually found.
            makeFooter(footer, nbModele);
            document.add(footer);
            
            // Closing the document completes the PDF file on disk.
            if(document.isOpen()) document.close();
            try {
                File filePdf = new File(chemin , fichierPdf);
                // Marks the PDF for deletion when the JVM exits. A SecurityException here is only
                // traced and does not fail the request.
                filePdf.deleteOnExit();
            }catch(SecurityException se) {
				s.trace("Impossible d'enregistrer le fichier à supprimer");
				se.printStackTrace();
            }
            
        } catch (Exception e) {
			// Any error, including an unknown base, a bad id or a file error, is printed and
			// reported as false.
			e.printStackTrace();
			return false;
        } finally {
            s.closeConnection(con, null);
        }
		return true;
	}

    /**
     * Appends exactly five cells, one per column, so each call fills one row of the five-column
     * listing. All cells use fontLine and centred text.
     */
    private void putLigneModele(PdfPTable listing, String ref_modele, String Libelle_modele, int periodicite,
            int TypePeriodicite, int TypeContrat, int dureeContrat, int type_duree_contrat) {

        PdfPCell cellListing = new PdfPCell(listing.getDefaultCell());
        
        cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellListing.setPaddingRight(0f);
        cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellListing.setPhrase(new Phrase(ref_modele, fontLine));
        listing.addCell(cellListing);

        cellListing.setPaddingRight(0f);
        cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellListing.setPhrase(new Phrase(Libelle_modele, fontLine));
        listing.addCell(cellListing);
        
        // Unit codes 2, 3 and 4 map to weeks, months and years, and 1 or any other code falls back
        // to days. For example, periodicite 3 with TypePeriodicite 3 prints "3 mois".
        String TypePerio = "jour(s)";
        switch(TypePeriodicite) {
        case 2:
        	TypePerio = "semaine(s)";
        break;
        case 3:
        	TypePerio = "mois";
        break;
        case 4:
        	TypePerio = "annee(s)";
        break;
        }
        cellListing.setPaddingRight(0f);
        cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellListing.setPhrase(new Phrase(periodicite +" "+TypePerio, fontLine));
        listing.addCell(cellListing);

        // The contract duration uses the same mapping, so 2 with code 4 prints "2 annee(s)".
        String TypeDuree = "jour(s)";
        switch(type_duree_contrat) {
        case 2:
        	TypeDuree = "semaine(s)";
        break;
        case 3:
        	TypeDuree = "mois";
        break;
        case 4:
        	TypeDuree = "annee(s)";
        break;
        }
        cellListing.setPaddingRight(0f);
        cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellListing.setPhrase(new Phrase(dureeContrat+" "+TypeDuree, fontLine));
        listing.addCell(cellListing);
        
        // Contract type 2 shows tacit renewal and 3 shows renewal on request. 1 and any other
        // value show no renewal.
        String typeCon = "sans reconduction";
        if(TypeContrat == 2) {
        	typeCon = "reconduction tacite";
        } else if(TypeContrat == 3) {
        	typeCon = "reconduction sur demande";
        }
        cellListing.setPaddingRight(0f);
        cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellListing.setPhrase(new Phrase(typeCon, fontLine));
        listing.addCell(cellListing);
        
    }
    
    /**
     * Looks for base case-insensitively, first among the catalog names and then among the schema
     * names the driver reports. A null name returns false without querying. For example, "compta"
     * matches a catalog listed as "COMPTA".
     */
    private boolean baseExiste(String base) throws SQLException {
        if(base == null) return false;
        DatabaseMetaData meta = con.getMetaData();
        ResultSet rs = meta.getCatalogs();
        // finally closes each result set even when a match returns early.
        try {
            while(rs.next()) {
                if(base.equalsIgnoreCase(rs.getString(1))) return true;
            }
        } finally {
            rs.close();
        }
        rs = meta.getSchemas();
        try {
            while(rs.next()) {
                if(base.equalsIgnoreCase(rs.getString(1))) return true;
            }
        } finally {
            rs.close();
        }
        return false;
    }

    /**
     * Builds one grey, borderless, right-aligned cell holding the count, wrapped in a one-column
     * table and added as a single cell of footer, which service sets to full width.
     */
    private void makeFooter(PdfPTable footer, int nbModele) {
        PdfPTable infoFooter = new PdfPTable(1);

        PdfPCell cellfooter = new PdfPCell(infoFooter.getDefaultCell());
        cellfooter.setBorder(Rectangle.NO_BORDER);
        cellfooter.setBackgroundColor(Color.LIGHT_GRAY);
        cellfooter.setPaddingRight(5f);
        cellfooter.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cellfooter.setPhrase(new Phrase("Nombre de mod\ufffdles : "+nbModele, fontLine));
        infoFooter.addCell(cellfooter);

        PdfPCell cellBarre = new PdfPCell(infoFooter);
        footer.addCell(cellBarre);
    }
    
}
