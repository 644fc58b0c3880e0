/*
 * Builds a PDF listing of customer payments and credit notes, filtered by the request's parameters
 * and written to the application's pdf directory. service reads the filters and builds one SQL
 * query. When no payment mode is filtered, that query adds a UNION over credit notes. It then
 * walks the rows in sort order and adds table rows through the putLigne helpers, plus subtotal
 * rows whenever the month, customer or mode changes, if subtotals are asked for. A grand total row
 * closes the table, which is then added to the document in one piece. The inner MyPageEvent draws
 * the banner, filter summary and column titles at the top of each page, and it reads company
 * details through the con field that service sets, so it must be built after the connection is
 * obtained.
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
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.StringUtils;

/**
 * serverSide returns true; service returns true once the PDF is written and false when any
 * exception was caught along the way.
 */
public class GenPdfReglements extends Action {
	
	/**
	 * Shared fonts: 10 pt for the banner, 8 pt bold for subtotal rows, 8 pt for ordinary rows and
	 * column titles, 7 pt for the detail lines under a payment.
	 */
	private static final Font fontGen = new Font(Font.HELVETICA, 10, Font.NORMAL);
	private static final Font fontTotal = new Font(Font.HELVETICA, 8, Font.BOLD);
	private static final Font fontLine = new Font(Font.HELVETICA, 8, Font.NORMAL);
	private static final Font fontDetail = new Font(Font.HELVETICA, 7, Font.NORMAL);
	/**
	 * Reconfigured at the start of service. With those settings 1234.5 prints as "1 234.50 " and
	 * -12.3 as "12.30-": the sign moves to the end and positive values get a trailing space.
	 */
	private DecimalFormat numFormat = new DecimalFormat("0.00");
	
	/**
	 * Relative widths of the 7 current-listing columns: date, customer id, company name, document
	 * number, mode, amount, remaining. They sum to 87, so the company name gets 25/87, about 29%
	 * of the table width.
	 */
	private int[] widths={9,9,25,9,11,13,11};
	/**
	 * The same layout without the remaining-amount column, used by the history listing; these
	 * widths sum to 76.
	 */
	private int[] widthsHisto={9,9,25,9,11,13};
    /**
     * Set by service, read by the MyPageEvent constructor, and handed back in service's finally
     * block.
     */
    private Connection con;
		
	public boolean serverSide(){
		return true;
	}
	
	public boolean service(Session s,ServletRequest r,Object info) throws Exception{
		try{
			// Must be assigned before MyPageEvent is constructed, because that constructor queries
			// through this field.
			con = s.getConnection(null);
		    // Point as decimal separator and a space as thousands separator, grouped by three.
		    DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		    dfs.setDecimalSeparator('.');
		    dfs.setGroupingSeparator(' ');
		    numFormat.setDecimalFormatSymbols(dfs);  
		    numFormat.setNegativeSuffix("-");  
		    numFormat.setNegativePrefix("");
		    numFormat.setPositiveSuffix(" ");
		    numFormat.setGroupingUsed(true);
		    numFormat.setGroupingSize(3);
		    
		    // A missing Sous, Detail, Hist, Tri, Date_Deb, Date_Fin, Client or Mode parameter
		    // makes one of the equals or parseLong calls below throw. The outer catch then turns
		    // that into a false result.
		    String dossierId= s.getCookie().get("Dossier_Id");
		    String id= r.getParameter("id");
		    String debutExercice= r.getParameter("Date_Deb");
		    String finExercice= r.getParameter("Date_Fin");
		    String Client=r.getParameter("Client");
		    String Mode=r.getParameter("Mode");
		    // The database name goes through StringUtils.identifiantSql before it is concatenated
		    // into every table reference below.
		    String base=StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
		    String hist=r.getParameter("Hist");
		    String det=r.getParameter("Detail");
		    String tri=r.getParameter("Tri");
		    boolean soustot=r.getParameter("Sous").equals("true");
		    	    		    
		    /* Creation du document avant d'etre ecrit*/
		    Document document = new Document(PageSize.A4, 20, 20, 20, 20);  
		    // Output goes to the pdf subfolder of the configured application directory and is
		    // named after the id parameter; for example, id 42 gives reglements_42.pdf.
		    String chemin=s.getAppConfiguration().get("lordaria.absdir") + "/pdf/";

		    String fichierPdf = "reglements_" + id + ".pdf";
		    // Both paths are made canonical so that ".." segments in the name are resolved before
		    // the prefix check. A name that resolves outside the pdf folder raises
		    // IllegalArgumentException, and the action returns false.
		    File dossierPdf = new File(chemin).getCanonicalFile();
		    File fichierCible = new File(chemin, fichierPdf).getCanonicalFile();
		    if(!fichierCible.getPath().startsWith(dossierPdf.getPath() + File.separator))
		    	throw new IllegalArgumentException("Nom de fichier invalide : " + fichierPdf);
		    // Binds the document to the target file; nothing is laid out until the document is
		    // opened further down.
		    PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(fichierCible));
		    boolean Detail=false;
		    if(det.equals("true"))
		    	Detail=true;
		    
		    boolean Histo=false;
		    PdfPTable listing;
		    // The history listing has 6 columns and no remaining-amount column. Every row helper
		    // adds exactly as many cells as the table has columns, which is why they all receive
		    // the same Histo flag.
		    if(hist.equals("true")){
		    	Histo=true;
				listing = new PdfPTable(6);
				listing.setWidthPercentage(100);
				listing.setWidths(widthsHisto);
			}
			else{
				listing = new PdfPTable(7);
				listing.setWidthPercentage(100);
				listing.setWidths(widths);
			}
		    // Valeurs liees aux parametres de la requete preparee
		    List<String> params=new ArrayList<String>();
		    // Each select is wrapped in parentheses so the optional UNION and the ORDER BY apply
		    // to the combined result. Both selects expose the same nine columns, and Type (Regl or
		    // Avoir) tells the row loop which detail tables to read.
		    String reqReglements="(select Reglement_Id,Date_Reg,Raison_Sociale,Num_Piece,Montant,Montant_Restant,Client_Id,Mode_Reglement,'Regl' as Type from ";
		    reqReglements+=base+".REGLEMENT_CLIENT r ";
		    // "where 1" lets every later condition begin with "and".
		    reqReglements+="where 1";
		    // Hist selects rows whose Etat is 'R'; otherwise all other rows are selected. The
		    // credit-note select applies the same split.
		    if(hist.equals("true"))
		    	reqReglements+=" and r.Etat LIKE 'R'";
		    else
		    	reqReglements+=" and r.Etat!='R'";

		    // Bounds are millisecond timestamps, and "0" means unbounded. They are parsed to long
		    // before being inlined, so a non-numeric value throws instead of reaching the SQL
		    // text.
		    if(!debutExercice.equals("0"))
				reqReglements+=" and Date_Reg >= " + Long.parseLong(debutExercice);
			if(!finExercice.equals("0"))
				reqReglements+=" and Date_Reg <= " + Long.parseLong(finExercice);
			// Placeholders are appended in the same order as params, which binds them by position
			// below. With a customer filter and no mode filter, Client is added twice, once for
			// each select.
			if(!Client.equals("")){
				reqReglements+=" and r.Client_Id LIKE ?";
				params.add(Client);
			}
			if(!Mode.equals("")){
				reqReglements+=" and Mode_Reglement LIKE ?";
				params.add(Mode);
			}

			// Credit notes are listed only when no payment mode is filtered. They are mapped onto
			// the payment columns with Avoir as their mode, and rows whose Numero is 0 are left
			// out.
			if(Mode.equals("")){
				reqReglements+=") UNION (";
				reqReglements+="select Avoir_Id as Reglement_Id,Date_Avoir as Date_Reg,Raison_Sociale,Num_Entier as Num_Piece,Montant_TTC as Montant,Montant_Restant,Client_Id,'Avoir' as Mode_Reglement,'Avoir' as Type from ";
				reqReglements+=base+".AVOIR a";
				reqReglements+=" where Numero<>0";
			    if(hist.equals("true"))
			    	reqReglements+=" and a.Etat LIKE 'R'";
			    else
			    	reqReglements+=" and a.Etat!='R'";

			    if(!debutExercice.equals("0"))
					reqReglements+=" and Date_Avoir >= " + Long.parseLong(debutExercice);
				if(!finExercice.equals("0"))
					reqReglements+=" and Date_Avoir <= " + Long.parseLong(finExercice);
				if(!Client.equals("")){
					reqReglements+=" and a.Client_Id LIKE ?";
					params.add(Client);
				}
			}
			// Each recognised sort key closes the last parenthesised select and adds ORDER BY on a
			// column of the combined result. Sorting by Date, Client or Mode is what groups rows
			// for the matching subtotals below.
			if(tri.equals("Date"))
				reqReglements+=") order by Date_Reg";
			else if(tri.equals("Client"))
				reqReglements+=") order by Client_Id";
			else if(tri.equals("Piece"))
				reqReglements+=") order by Num_Piece";
			else if(tri.equals("Mode"))
				reqReglements+=") order by Mode_Reglement";
			else if(tri.equals("Montant"))
				reqReglements+=") order by Montant";

			// Binds params as strings at positions 1 to n; with Client "C" and no Mode, positions
			// 1 and 2 both receive "C".
			PreparedStatement stt=con.prepareStatement(reqReglements);
			for(int i=0;i<params.size();i++)
				stt.setString(i+1, params.get(i));
			ResultSet rset=stt.executeQuery();
			
			MyPageEvent event;		
			// With a customer filter the banner shows that customer's company name. The id must
			// exist in FICHE_CLIENT, because the first row is read without checking next, and an
			// empty result throws into the outer catch.
			if(!Client.equals("")){
				String reqRaison="select Raison_Sociale from " + base + ".FICHE_CLIENT ";
		  		reqRaison+=" where Client_Id=?";
		  		PreparedStatement stt2=con.prepareStatement(reqRaison);
		  		stt2.setString(1, Client);
	  	  		ResultSet rset2=stt2.executeQuery();
	  	  		String Raison="";
	  	  		rset2.next();
  				Raison=rset2.getString("Raison_Sociale");
	  	  		stt2.close();
			   	event= new MyPageEvent(dossierId,debutExercice,finExercice,Client,Mode,Raison,Histo,Detail);
			}
		    else
		    	event= new MyPageEvent(dossierId,debutExercice,finExercice,Client,Mode,"",Histo,Detail);
		      	      
			// Registered before the document is opened, so the first page gets the banner and
			// column titles like every later page.
			writer.setPageEvent(event);
			// total and totalRest add up every row for the closing period line. tempMont and
			// tempRest hold the current subtotal group and are reset each time that group's total
			// row is written.
			double total=0;
			double totalRest=0;
			double tempMont=0;
			double tempRest=0;
			
			// The anc_ values remember the previous row, so the loop can see where a group ends.
			long anc_reglement=0;
			String anc_client="";
			String anc_raisonsociale="";
			String anc_modeReg="";
			
		    Calendar DateMois=Calendar.getInstance();
		    Calendar DateAncMois=Calendar.getInstance();
			// Marks the first row, which never closes a group.
			boolean premier=true;
			
			while(rset.next()){
				int Reg_Id=rset.getInt("Reglement_Id");
				long reglement=rset.getLong("Date_Reg");
				String raisonSociale=rset.getString("Raison_Sociale");
				String numFact=rset.getString("Num_Piece");
				double montant=rset.getDouble("Montant");
				double montantRest=rset.getDouble("Montant_Restant");
				String clientId=rset.getString("Client_Id");
				String modeReg=rset.getString("Mode_Reglement");
				String Type=rset.getString("Type");
				
				// Each row first closes the previous group when needed, then adds itself to the
				// current one. Example with a Date sort and subtotals: two March rows of 10.00 and
				// 5.00, then an April row of 7.00. On the April row a March total of 15.00 is
				// written, the sums restart, and the April row brings them to 7.00.
				DateMois.setTimeInMillis(reglement);
				if(!premier && soustot){
					// A month change is read from the Calendar.MONTH field of the current and
					// previous row dates.
					if(tri.equals("Date") && DateMois.get(Calendar.MONTH)!=DateAncMois.get(Calendar.MONTH)){
						putLigneTotalMois(listing,anc_reglement,tempMont,tempRest,Histo);
						tempMont=0;
						tempRest=0;
					}
					else if(tri.equals("Client") && (!anc_client.equals(clientId) || (anc_client.equals(clientId) && !anc_raisonsociale.equals(raisonSociale)))){
						putLigneTotalClient(listing,anc_client,anc_raisonsociale,tempMont,tempRest,Histo);
						tempMont=0;
						tempRest=0;
					}
					else if(tri.equals("Mode") && !anc_modeReg.equals(modeReg)){
						putLigneTotalMode(listing,anc_modeReg,tempMont,tempRest,Histo);
						tempMont=0;
						tempRest=0;
					}
				}
				else premier=false;
				// The previous date is kept as a clone because DateMois is reused and changed for
				// every row.
				DateAncMois=(Calendar)DateMois.clone();
				anc_reglement=reglement;
				anc_client=clientId;
				anc_raisonsociale=raisonSociale;
				anc_modeReg=modeReg;
				tempMont+=montant;
				tempRest+=montantRest;
								
				// Stays 0 for credit notes. For payments it is read from REGLEMENT_CLIENT, and a
				// nonzero value adds a closing Regularisé line under the details.
				double Regulariser=0;
				// In detail mode a row becomes a framed block: its own row with a top border, one
				// smaller line per schedule entry it is linked to, and a bottom border on the
				// block's last line.
				if(Detail){
					String reqDetails;
					if(Type.equals("Avoir")){
						// Credit notes reach their schedule entries through ECHEANCE_AVOIR_CLIENT
						// and payments through ECHEANCE_REGLEMENT_CLIENT. In both cases the amount
						// shown comes from the link table, and lines are ordered by schedule date.
						reqDetails="select Date_Echeance,Numero,Mode_Reglement,ea.Montant as Montant from ";
						reqDetails+= base +".ECHEANCE_CLIENT e," + base + ".ECHEANCE_AVOIR_CLIENT ea where ";
						reqDetails+="ea.Avoir_Id=" + Reg_Id + " and ";
						reqDetails+="ea.Echeance_Id=e.Echeance_Id order by Date_Echeance;";
					}
					else{
						reqDetails="select Date_Echeance,Numero,Mode_Reglement,er.Montant as Montant from ";
						reqDetails+= base +".ECHEANCE_CLIENT e," + base + ".ECHEANCE_REGLEMENT_CLIENT er where ";
						reqDetails+="er.Reglement_Id=" + Reg_Id + " and ";
						reqDetails+="er.Echeance_Id=e.Echeance_Id order by Date_Echeance;";
						
						String reqDetailsRegul="select Regulariser from " + base + ".REGLEMENT_CLIENT where ";
						reqDetailsRegul+="Reglement_Id="+ Reg_Id + ";";
						Statement stt2=con.createStatement();
						ResultSet rset2=stt2.executeQuery(reqDetailsRegul);
						if(rset2.next())
							Regulariser=rset2.getDouble("Regulariser");
						stt2.close();
					}
					Statement stt2=con.createStatement();
					ResultSet rset2=stt2.executeQuery(reqDetails);

					// The main row is written before its detail lines so that they appear under
					// it. numFact and modeReg are then overwritten for each schedule line.
					putLigneReglements(listing,reglement, clientId, raisonSociale, numFact, modeReg, montant, montantRest, Histo, true);
					while(rset2.next()){
						long echeance=rset2.getLong("Date_Echeance");
						numFact=rset2.getString("Numero");
						double montantregl=rset2.getDouble("Montant");
						modeReg=rset2.getString("Mode_Reglement");
			    		// The last schedule line draws the block's bottom border unless a
			    		// regularisation line follows; in that case the regularisation line draws
			    		// it.
			    		if(rset2.isLast() && Regulariser==0)
							putLigneDetailReg(listing,echeance, numFact, modeReg, montantregl, Histo, true);
			    		else
			    			putLigneDetailReg(listing,echeance, numFact, modeReg, montantregl, Histo, false);
		    		}
					stt2.close();
					if(Regulariser!=0)
						putLigneDetailRegul(listing,Regulariser, Histo, true);
				}
				else putLigneReglements(listing,reglement, clientId, raisonSociale, numFact, modeReg, montant, montantRest, Histo, false);
				// Grand totals include every row, whatever the grouping, and a credit note
				// contributes its Montant_TTC.
				total+=montant;
				totalRest+=montantRest;
			}
			// The main statement is closed once all rows are read; the connection stays open until
			// the finally block.
			stt.close();
			// The last group has no following row to trigger its total, so it is written here. The
			// tempMont check skips it when the result set was empty, and also when the last
			// group's amounts sum to exactly 0.
			if(tempMont!=0 && soustot){
				if(tri.equals("Date")){
					putLigneTotalMois(listing,anc_reglement,tempMont,tempRest,Histo);
				}
				else if(tri.equals("Client")){
					putLigneTotalClient(listing,anc_client,anc_raisonsociale,tempMont,tempRest,Histo);
				}
				else if(tri.equals("Mode")){
					putLigneTotalMode(listing,anc_modeReg,tempMont,tempRest,Histo);
				}
			}
			// The period total row is always written; for an empty listing it shows "0.00 ".
			putTotalPeriode(listing, total, totalRest, Histo);
			/* Ajout du listing au document */
			if (!document.isOpen()) {
		      //Ouverture du document
			   document.open();
			}
			// The whole listing is added at once and split across pages; each new page triggers
			// onStartPage, which adds the banner and titles above the rows.
			document.add(listing);
			if (document.isOpen())
				document.close();
			// deleteOnExit only schedules removal for when the JVM shuts down; until then the PDF
			// stays on disk.
			try{
				File filePdf = new File(chemin, fichierPdf);
				filePdf.deleteOnExit();
			}catch(SecurityException se){
				s.trace("Impossible d'enregistrer le fichier à supprimer");
				se.printStackTrace();
			}
		}catch (Exception e){
			// Any failure, including missing or non-numeric parameters, is printed and reported as
			// false.
			e.printStackTrace();
			return false;
		}finally{
			// Runs on both outcomes, so any connection obtained from the session is handed back.
			if(con!=null)
				s.closeConnection(con, null);
		}
		return true;
	}

	/**
	 * Writes one payment or credit-note row, one cell per column. It reuses a single cell template
	 * and changes only what differs before each addCell, so a setting made for one column carries
	 * over to the following ones unless it is reset.
	 */
	private void putLigneReglements(PdfPTable listing,long dateEch,String clientId,String raisonSociale,String numFact,String modeReg,double montant,double rest,boolean Histo,boolean Encadre){
		SimpleDateFormat formatDatePoint=new SimpleDateFormat("dd.MM.yy");
		PdfPCell cellListing=new PdfPCell(listing.getDefaultCell());
		cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
		// Encadre adds the top border that opens a detail block. The first two cells get a left
		// border and the later ones a right border, so no line is drawn between the customer id
		// and the company name.
		if(Encadre)	
			cellListing.setBorder(PdfPCell.TOP | PdfPCell.LEFT);
		else
			cellListing.setBorder(PdfPCell.LEFT);
		cellListing.setPaddingRight(0);
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setPhrase(new Phrase(formatDatePoint.format(new Date(dateEch)),fontLine));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase(clientId,fontLine));
		listing.addCell(cellListing);				
		if(Encadre)
			cellListing.setBorder(PdfPCell.TOP | PdfPCell.RIGHT);
		else
			cellListing.setBorder(PdfPCell.RIGHT);
		cellListing.setPhrase(new Phrase(raisonSociale,fontLine));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setPhrase(new Phrase(numFact,fontLine));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase(modeReg,fontLine));
		listing.addCell(cellListing);
		// A zero amount is left-aligned and still printed ("0.00 "); any other amount is
		// right-aligned.
		cellListing.setHorizontalAlignment(montant==0?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
		cellListing.setPaddingRight(5);
		cellListing.setPhrase(new Phrase(numFormat.format(montant),fontLine));
		listing.addCell(cellListing);
		// Only the current listing has the remaining-amount column, and a zero remainder leaves
		// that cell blank.
		if(!Histo){
			cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cellListing.setPhrase(new Phrase(rest!=0?numFormat.format(rest):"",fontLine));
			listing.addCell(cellListing);			
		}
	}
	/**
	 * Writes one schedule line in the 7 pt font: two blank cells, then the schedule date
	 * right-aligned in the company-name column. Its number sits under the document number,
	 * followed by its mode and the allocated amount, plus an empty remaining cell in the current
	 * listing.
	 */
	private void putLigneDetailReg(PdfPTable listing,long date,String numFact,String modeReg,double montant,boolean Histo,boolean Encadre){
		SimpleDateFormat formatDatePoint=new SimpleDateFormat("dd.MM.yy");
		PdfPCell cellListing=new PdfPCell(listing.getDefaultCell());
		cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
		// With Encadre this line closes the framed block with bottom borders.
		if(Encadre)
			cellListing.setBorder(PdfPCell.LEFT | PdfPCell.BOTTOM);
		else
			cellListing.setBorder(PdfPCell.LEFT);
		cellListing.setPaddingRight(0);
		cellListing.setColspan(1);
		cellListing.setPhrase(new Phrase("",fontDetail));
		listing.addCell(cellListing);				
		cellListing.setColspan(1);
		cellListing.setPhrase(new Phrase("",fontDetail));
		listing.addCell(cellListing);				
		if(Encadre)
			cellListing.setBorder(PdfPCell.BOTTOM | PdfPCell.RIGHT);
		else
			cellListing.setBorder(PdfPCell.RIGHT);
		cellListing.setColspan(1);
		cellListing.setPaddingRight(10);
		cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cellListing.setPhrase(new Phrase(formatDatePoint.format(new Date(date)),fontDetail));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setPaddingRight(0);
		cellListing.setPhrase(new Phrase(numFact,fontDetail));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase(modeReg,fontDetail));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(montant==0?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
		cellListing.setPaddingRight(5);
		cellListing.setPhrase(new Phrase(numFormat.format(montant),fontDetail));
		listing.addCell(cellListing);
		if(!Histo){
			cellListing.setPhrase(new Phrase("",fontDetail));
			listing.addCell(cellListing);			
		}
	}
	/**
	 * Writes a block's regularisation line with the same cell layout as a schedule line. The label
	 * Regularisé takes the date's place, and the Regulariser value goes in the amount column.
	 */
	private void putLigneDetailRegul(PdfPTable listing,double montant,boolean Histo,boolean Encadre){
		PdfPCell cellListing=new PdfPCell(listing.getDefaultCell());
		cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
		if(Encadre)
			cellListing.setBorder(PdfPCell.LEFT | PdfPCell.BOTTOM);
		else
			cellListing.setBorder(PdfPCell.LEFT);
		cellListing.setPaddingRight(0);
		cellListing.setColspan(1);
		cellListing.setPhrase(new Phrase("",fontDetail));
		listing.addCell(cellListing);				
		cellListing.setColspan(1);
		cellListing.setPhrase(new Phrase("",fontDetail));
		listing.addCell(cellListing);				
		if(Encadre)
			cellListing.setBorder(PdfPCell.BOTTOM | PdfPCell.RIGHT);
		else
			cellListing.setBorder(PdfPCell.RIGHT);
		cellListing.setColspan(1);
		cellListing.setPaddingRight(10);
		cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cellListing.setPhrase(new Phrase("Regularisé",fontDetail));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setPaddingRight(0);
		cellListing.setPhrase(new Phrase("",fontDetail));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase("",fontDetail));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(montant==0?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
		cellListing.setPaddingRight(5);
		cellListing.setPhrase(new Phrase(numFormat.format(montant),fontDetail));
		listing.addCell(cellListing);
		if(!Histo){
			cellListing.setPhrase(new Phrase("",fontDetail));
			listing.addCell(cellListing);			
		}
	}
	/**
	 * Writes a month subtotal row. mois is any timestamp in that month and is formatted as MM.yy,
	 * so the label reads "Total" followed by the month and a two-digit year.
	 */
	private void putLigneTotalMois(PdfPTable listing,long mois, double montant, double rest,boolean Histo){
		SimpleDateFormat formatDatePoint=new SimpleDateFormat("MM.yy");
		PdfPCell cellListing=new PdfPCell(listing.getDefaultCell());
		cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cellListing.setBorder(PdfPCell.BOX);
		cellListing.setPaddingRight(0);
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setPhrase(new Phrase("",fontTotal));
		listing.addCell(cellListing);	
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setBorder(PdfPCell.TOP | PdfPCell.BOTTOM | PdfPCell.LEFT);
		cellListing.setPhrase(new Phrase("",fontTotal));
		listing.addCell(cellListing);	
		// Five cells lead the row, followed by amount and remaining (7 cells) or amount alone (6),
		// matching the table width.
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setColspan(1);
		cellListing.setBorder(PdfPCell.TOP | PdfPCell.BOTTOM | PdfPCell.RIGHT);
		cellListing.setPhrase(new Phrase("Total " + formatDatePoint.format(new Date(mois)),fontTotal));
		listing.addCell(cellListing);				
		cellListing.setBorder(PdfPCell.BOX);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase("",fontTotal));
		listing.addCell(cellListing);	
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase("",fontTotal));
		listing.addCell(cellListing);	
		if(!Histo){
			cellListing.setHorizontalAlignment(montant==0?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
			cellListing.setPaddingRight(5);
			cellListing.setPhrase(new Phrase(numFormat.format(montant),fontTotal));
			listing.addCell(cellListing);
			cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cellListing.setPhrase(new Phrase(rest!=0?numFormat.format(rest):"",fontTotal));
			listing.addCell(cellListing);			
		}
		else{
			cellListing.setHorizontalAlignment(montant==0?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
			cellListing.setPaddingRight(5);
			cellListing.setPhrase(new Phrase(numFormat.format(montant),fontTotal));
			listing.addCell(cellListing);
		}
	}
	/**
	 * Customer subtotal row. Its label spans the customer id and company name columns (colspan 2),
	 * so the row again fills 7 or 6 columns.
	 */
	private void putLigneTotalClient(PdfPTable listing,String Client_Id, String Raison_Sociale, double montant, double rest,boolean Histo){
		PdfPCell cellListing=new PdfPCell(listing.getDefaultCell());
		cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cellListing.setBorder(PdfPCell.BOX);
		cellListing.setPaddingRight(0);
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setPhrase(new Phrase("",fontTotal));
		listing.addCell(cellListing);	
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		// The label reads "Total", the customer id, a dash and the company name.
		cellListing.setColspan(2);
		cellListing.setBorder(PdfPCell.BOX);
		cellListing.setPhrase(new Phrase("Total " + Client_Id + " - " + Raison_Sociale, fontTotal));
		listing.addCell(cellListing);
		cellListing.setColspan(1);
		cellListing.setPhrase(new Phrase("",fontTotal));
		listing.addCell(cellListing);	
		cellListing.setPhrase(new Phrase("",fontTotal));
		listing.addCell(cellListing);	
		if(!Histo){
			cellListing.setHorizontalAlignment(montant==0?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
			cellListing.setPaddingRight(5);
			cellListing.setPhrase(new Phrase(numFormat.format(montant),fontTotal));
			listing.addCell(cellListing);
			cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cellListing.setPhrase(new Phrase(rest!=0?numFormat.format(rest):"",fontTotal));
			listing.addCell(cellListing);			
		}
		else{
			cellListing.setHorizontalAlignment(montant==0?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
			cellListing.setPaddingRight(5);
			cellListing.setPhrase(new Phrase(numFormat.format(montant),fontTotal));
			listing.addCell(cellListing);
		}
	}
	/**
	 * Mode subtotal row, laid out like the month subtotal, with the payment mode as its label.
	 */
	private void putLigneTotalMode(PdfPTable listing,String Mode_Reg, double montant, double rest, boolean Histo){
		PdfPCell cellListing=new PdfPCell(listing.getDefaultCell());
		cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cellListing.setBorder(PdfPCell.BOX);
		cellListing.setPaddingRight(0);
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setPhrase(new Phrase("",fontTotal));
		listing.addCell(cellListing);	
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setBorder(PdfPCell.TOP | PdfPCell.BOTTOM | PdfPCell.LEFT);
		cellListing.setPhrase(new Phrase("",fontTotal));
		listing.addCell(cellListing);	

		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setColspan(1);
		cellListing.setBorder(PdfPCell.TOP | PdfPCell.BOTTOM | PdfPCell.RIGHT);
		cellListing.setPhrase(new Phrase("Total " + Mode_Reg, fontTotal));
		listing.addCell(cellListing);
		cellListing.setBorder(PdfPCell.BOX);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase("",fontTotal));
		listing.addCell(cellListing);	
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase("",fontTotal));
		listing.addCell(cellListing);	

		if(!Histo){
			cellListing.setHorizontalAlignment(montant==0?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
			cellListing.setPaddingRight(5);
			cellListing.setPhrase(new Phrase(numFormat.format(montant),fontTotal));
			listing.addCell(cellListing);
			cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cellListing.setPhrase(new Phrase(rest!=0?numFormat.format(rest):"",fontTotal));
			listing.addCell(cellListing);			
		}
		else{
			cellListing.setHorizontalAlignment(montant==0?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
			cellListing.setPaddingRight(5);
			cellListing.setPhrase(new Phrase(numFormat.format(montant),fontTotal));
			listing.addCell(cellListing);
		}
		
	}
	/**
	 * Writes the grey grand-total row: a blank cell over two columns, the label over three, then
	 * the totals. 2 + 3 + 1 gives 6 columns in history, plus the remaining total for 7 otherwise;
	 * unlike other rows, a zero remainder is printed here.
	 */
	private void putTotalPeriode(PdfPTable listing, double totalTTC,double totalRest,boolean Histo){
		PdfPCell cellListing=new PdfPCell(listing.getDefaultCell());
		cellListing.setFixedHeight(20);
		cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cellListing.setBackgroundColor(new Color(210,210,210));

		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setColspan(2);
		cellListing.setBorder(PdfPCell.TOP | PdfPCell.BOTTOM | PdfPCell.LEFT);
		cellListing.setPhrase(new Phrase("",fontLine));
		listing.addCell(cellListing);
		
		cellListing.setColspan(3);
		cellListing.setBorder(PdfPCell.TOP | PdfPCell.BOTTOM | PdfPCell.RIGHT);
		cellListing.setPhrase(new Phrase("Total période",fontLine));
		listing.addCell(cellListing);				
		cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cellListing.setColspan(1);
		cellListing.setBorder(PdfPCell.BOX);
		cellListing.setPaddingRight(5);
		cellListing.setPhrase(new Phrase(numFormat.format(totalTTC),fontLine));
		listing.addCell(cellListing);
		if(!Histo){
			cellListing.setPhrase(new Phrase(numFormat.format(totalRest),fontLine));
			listing.addCell(cellListing);
		}
	}
	/**
	 * Page event that draws the banner and column titles; onStartPage is the only callback that
	 * does work.
	 */
	class MyPageEvent implements PdfPageEvent {
		/**
		 * Company details from DOSSIER, the print date and the filter values are captured once at
		 * construction and reused on every page.
		 */
		private String dateCourante;
	    private String dossierId;		
	    private String raisonSociale;
	    private String adresse;
	    private String compAdresse;
	    private String codePostal;
	    private String ville;
	    private long finExerciceLong;
	    private long debutExerciceLong;
	    private String finExerciceStr;
	    private String debutExerciceStr;
	    private String Client_Id;
	    private String Mode_R;
	    private String Raison_Soc;
	    private boolean Histo;
	    private boolean Detail;
	    
		/**
		 * Loads company details from DOSSIER through the outer connection, then formats the bounds
		 * as dd/MM/yyyy. Histo and Detail are assigned inside the try, so a failed lookup leaves
		 * both false and the address fields null. Both bounds must parse as long, and "0" becomes
		 * 0, which onStartPage treats as no bound.
		 */
		public MyPageEvent(String dossierId,String debutExercice,String finExercice,String Client,String Mode,String Raison,boolean Histo,boolean Detail){
			this.dossierId = dossierId;
			String reqLeDossier = "select * from DOSSIER where Dossier_Id=?";			
		  	try {
		  		PreparedStatement stt=con.prepareStatement(reqLeDossier);
		  		stt.setString(1, dossierId);
			  	ResultSet rset = stt.executeQuery();
			  	rset.next();		    
			  	raisonSociale=rset.getString("Raison_Sociale");
			  	adresse=rset.getString("Adresse");
			  	compAdresse=rset.getString("Comp_Adresse");
			  	codePostal=rset.getString("Code_Postal");
			  	ville=rset.getString("Ville");
			  	this.Histo=Histo;
			  	this.Detail=Detail;
			  	
			  	rset.close();
			  	stt.close();
			  			    	
		  	}catch(SQLException sqle) {
		  	  System.err.println(sqle.getMessage());
		  	}catch(Exception e2){
		  	  System.err.println(e2.getMessage());
		  	}
		  	
		    SimpleDateFormat formatDate=new SimpleDateFormat("dd/MM/yyyy");
		    // The generation date, fixed when the event is created.
		    dateCourante=formatDate.format(new Date(System.currentTimeMillis()));
		    debutExerciceLong=Long.parseLong(debutExercice);
		    finExerciceLong=Long.parseLong(finExercice);
		    Client_Id=Client;
		    Mode_R=Mode;
		    Raison_Soc=Raison;
		    debutExerciceStr=formatDate.format(new Date(debutExerciceLong));
		    finExerciceStr=formatDate.format(new Date(finExerciceLong));
		}
		/**
		 * Runs at the start of each page. It adds a framed banner (a one-cell table wrapping a
		 * 3-column header) and then a separate column-title table above that page's listing rows.
		 */
		public void onStartPage(PdfWriter writer, Document document) {
			try{
				PdfPTable bandeau = new PdfPTable(1);
				bandeau.setWidthPercentage(100);
				PdfPTable entete=new PdfPTable(3);
				PdfPCell cellEntete;
				cellEntete=new PdfPCell(entete.getDefaultCell());
				
				cellEntete.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellEntete.setBorderWidth(0);
				cellEntete.setMinimumHeight(10);

				// Left-aligned cells carry the file id, print date and page number; right-aligned
				// cells spanning two columns carry the company name and address lines.
				cellEntete.setPhrase(new Phrase("Dossier : " + dossierId, fontGen));
				entete.addCell(cellEntete);
				
				cellEntete.setPhrase(new Phrase(raisonSociale, fontGen));
				cellEntete.setColspan(2);
				cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
				entete.addCell(cellEntete);
				cellEntete.setColspan(1);
				
				cellEntete.setPhrase(new Phrase("Date : " + dateCourante, fontGen));
				cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
				entete.addCell(cellEntete);

				cellEntete.setPhrase(new Phrase(adresse, fontGen));
				cellEntete.setColspan(2);
				cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
				entete.addCell(cellEntete);

				cellEntete.setPhrase(new Phrase("", fontGen));
				cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
				entete.addCell(cellEntete);

				
				cellEntete.setPhrase(new Phrase(compAdresse, fontGen));
				cellEntete.setColspan(2);
				cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
				entete.addCell(cellEntete);
				cellEntete.setColspan(1);

				// getPageNumber gives the page being started, so each page shows its own number.
				cellEntete.setPhrase(new Phrase("Page : " +document.getPageNumber(), fontGen));
				cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
				entete.addCell(cellEntete);

				cellEntete.setPhrase(new Phrase(codePostal + " " + ville, fontGen));
				cellEntete.setColspan(2);
				cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
				entete.addCell(cellEntete);
				
				// The title and the subtitle lines after it keep colspan 3, so each one fills a
				// whole header row.
				cellEntete.setPhrase(new Phrase("Liste des règlements", new Font(Font.HELVETICA, 16, Font.BOLD)));
				cellEntete.setColspan(3);
				cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
				entete.addCell(cellEntete);
			    if(Histo){
			    	cellEntete.setPhrase(new Phrase("Historique - Clients", new Font(Font.HELVETICA, 14, Font.BOLD)));
			    	cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
					entete.addCell(cellEntete);
			    }
			    else{
			    	cellEntete.setPhrase(new Phrase("En cours - Clients", new Font(Font.HELVETICA, 14, Font.BOLD)));
			    	cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
					entete.addCell(cellEntete);
			    }
			    if(Detail){
			    	cellEntete.setPhrase(new Phrase("Détaillé", new Font(Font.HELVETICA, 14, Font.BOLD)));
			    	cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
			    	entete.addCell(cellEntete);
				}
				cellEntete.setPhrase(new Phrase(""));
				cellEntete.setFixedHeight(10);
				entete.addCell(cellEntete);
			    
			    // Both bounds set gives "Période du X au Y", only a start gives "depuis le X", and
			    // only an end gives "jusqu'au Y". With neither, the line stays empty.
			    String periode="";
			    if(debutExerciceLong>0){
			    	if(finExerciceLong>0)
			    		periode="Période du " + debutExerciceStr + " au " + finExerciceStr;
			    	else
			    		periode="depuis le " + debutExerciceStr;
			    }
			    else if(finExerciceLong>0){
			    	periode="jusqu'au " + finExerciceStr;
			    }
				cellEntete.setPhrase(new Phrase(periode, fontGen));
				cellEntete.setMinimumHeight(0);
				cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
				entete.addCell(cellEntete);

				// Customer and mode lines are added even when their filter is empty, with blank
				// text.
				String Client="";
				if(!Client_Id.equals(""))
					Client="Pour le client : "+ Client_Id+ " - " +Raison_Soc;					
			    
			    cellEntete.setPhrase(new Phrase(Client, fontGen));
				cellEntete.setMinimumHeight(0);
				cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
				entete.addCell(cellEntete);

				String Mode="";
				if(!Mode_R.equals(""))
					Mode="Mode de règlement : " + Mode_R;					

				cellEntete.setPhrase(new Phrase(Mode, fontGen));
				cellEntete.setMinimumHeight(0);
				cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
				entete.addCell(cellEntete);

				// Wrapping the header in a padded single cell draws one frame around the whole
				// banner.
				PdfPCell cellBandeau = new PdfPCell(entete);
		    	cellBandeau.setPadding(10);
			    bandeau.addCell(cellBandeau);
			    //Ajout du bandeau
			    document.add(bandeau);
			    
			    // The title table uses the listing's column count and widths, so each title sits
			    // above its column.
			    PdfPTable titresColonnes;
			    if(Histo){
				    titresColonnes = new PdfPTable(6);
				    titresColonnes.setWidthPercentage(100);
				    titresColonnes.setWidths(widthsHisto);
			    }
			    else{
				    titresColonnes = new PdfPTable(7);
				    titresColonnes.setWidthPercentage(100);
				    titresColonnes.setWidths(widths);
			    }
				PdfPCell cellTitre=new PdfPCell(titresColonnes.getDefaultCell());
				
			    // A 6 pt spacer row spanning every column separates the banner from the titles.
			    cellTitre.setFixedHeight(6);
			    cellTitre.setBorder(Rectangle.NO_BORDER);
			    cellTitre.setPhrase(new Phrase(""));
			    if(Histo)
			    	cellTitre.setColspan(6);
			    else
			    	cellTitre.setColspan(7);
			    titresColonnes.addCell(cellTitre);
			    cellTitre.setColspan(1);
			    
			    cellTitre.setFixedHeight(20);
	    		cellTitre.setBackgroundColor(Color.LIGHT_GRAY);
	    		cellTitre.setVerticalAlignment(Element.ALIGN_MIDDLE);
	    		cellTitre.setBorder(PdfPCell.TOP | PdfPCell.BOTTOM | PdfPCell.LEFT);
	    		cellTitre.setHorizontalAlignment(Element.ALIGN_CENTER);
	    		// DATE and the blank title after it cover the date and customer id columns; CLIENT
	    		// covers the company name.
	    		cellTitre.setPhrase(new Phrase("DATE",fontLine));
			    titresColonnes.addCell(cellTitre);
			    
			    cellTitre.setBorder(PdfPCell.TOP | PdfPCell.BOTTOM | PdfPCell.LEFT);
		    	cellTitre.setPhrase(new Phrase(""));
			    titresColonnes.addCell(cellTitre);
			    
			    cellTitre.setBorder(PdfPCell.TOP | PdfPCell.BOTTOM | PdfPCell.RIGHT);
			    cellTitre.setHorizontalAlignment(Element.ALIGN_LEFT);
			    cellTitre.setPhrase(new Phrase("CLIENT",fontLine));
			    titresColonnes.addCell(cellTitre);

			    cellTitre.setHorizontalAlignment(Element.ALIGN_CENTER);
			    cellTitre.setBorder(PdfPCell.BOX);
			    cellTitre.setPhrase(new Phrase("N° PIECE",fontLine));
			    titresColonnes.addCell(cellTitre);
			    
			    cellTitre.setPhrase(new Phrase("MODE REG.",fontLine));
			    titresColonnes.addCell(cellTitre);  	    
			    
			    // History adds MONTANT only, while the current listing adds MONTANT and MONTANT
			    // RESTANT, for 6 or 7 title cells in all.
			    if(Histo){
			    	cellTitre.setBorder(PdfPCell.BOX);
			    	cellTitre.setPhrase(new Phrase("MONTANT",fontLine));
				    titresColonnes.addCell(cellTitre);
			    }
			    else{
			    	cellTitre.setPhrase(new Phrase("MONTANT",fontLine));
				    titresColonnes.addCell(cellTitre);
			    
			    	cellTitre.setBorder(PdfPCell.BOX);
			    	cellTitre.setPhrase(new Phrase("MONTANT RESTANT",fontLine));
				    titresColonnes.addCell(cellTitre);
			    }
			    document.add(titresColonnes);
			} catch(DocumentException de) {
				System.err.println(de.getMessage());
				de.printStackTrace();
			} catch(Exception de) {
				de.printStackTrace();
			}
		}
		
		//Methodes non utilisees ici
		public void onEndPage(PdfWriter writer, Document document) {
		}
		public void onOpenDocument(PdfWriter writer, Document document) {
		}
		public void onCloseDocument(PdfWriter writer, Document document) {
		}
		public void onParagraph(PdfWriter writer, Document document, float paragraphPosition) {
		}
		public void onParagraphEnd(PdfWriter writer, Document document, float paragraphPosition) {
		}
		public void onChapter(PdfWriter writer, Document document, float paragraphPosition, Paragraph title) {
		}
		public void onChapterEnd(PdfWriter writer, Document document, float paragraphPosition) {
		}
		public void onSection(PdfWriter writer, Document document, float paragraphPosition, int depth, Paragraph title) {
		}
		public void onSectionEnd(PdfWriter writer, Document document, float paragraphPosition) {
		}
		public void onGenericTag(PdfWriter writer, Document document, Rectangle rect, String text){
		}
	}//Fin MyPageEvent
}
