/*
 * Builds a PDF list of supplier payments for the current file, merged with supplier credit notes
 * when no payment mode is filtered, and writes it into the pdf folder of the configured
 * application directory. service reads the filters, sort key and flags from the request, assembles
 * one parameterised SQL query and walks its rows. Each row becomes cells of a single table, with
 * optional group subtotals, instalment detail lines and a closing period total. The inner page
 * event is registered on the writer before the document is opened, so the framed file header and
 * the column titles are repeated at the top of every page. The connection and the amount format
 * are instance fields that service sets first and that the page event and the row helpers then
 * read. The history flag selects a six-column layout and otherwise seven, and every row writer
 * fills exactly that many columns.
 */
package org.lordaria.facturation.reglements.fournisseurs;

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
import java.io.IOException;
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
 * Cette classe sert à générer la liste des règlements fournisseurs au format pdf.
 * La classe interne MyPageEvent écrit l'entête de chaque page du document.
 */
public class GenPdfReglementsFournisseur extends Action {
	/** Fonts utilisées dans le document pdf */
	private static final Font fontGen = new Font(Font.HELVETICA, 10, Font.NORMAL);
	/**
	 * Bold 8-point type is used for subtotal rows.
	 */
	private static final Font fontTotal = new Font(Font.HELVETICA, 8, Font.BOLD);
	/**
	 * Plain 8-point type is used for payment rows, column titles and the period total.
	 */
	private static final Font fontLine = new Font(Font.HELVETICA, 8, Font.NORMAL);
	/**
	 * 7-point type is used for instalment and regularisation detail lines, so they read as
	 * subordinate to their payment row.
	 */
	private static final Font fontDetail = new Font(Font.HELVETICA, 7, Font.NORMAL);

	/** Format des montants */
	private DecimalFormat numFormat = new DecimalFormat("0.00");
	/** Taille des colonnes du tableau pdf */
	private int[] widths= {9,9,25,9,11,13,11};
	/**
	 * Relative widths. The current layout has seven columns: date, supplier id, supplier name,
	 * document number, mode, amount and remaining amount. The history layout drops the last one.
	 * Any table built with one of these arrays must receive cells covering exactly six or seven
	 * columns per row.
	 */
	private int[] widthsHisto = {9,9,25,9,11,13};

	/** Connexion à la base de données */
	private Connection con;


	/**
	 * Holds the header data, read once at construction, and writes it again each time a page
	 * starts. Only onStartPage does work.
	 */
	class MyPageEvent implements PdfPageEvent {
		private String dateCourante;
		private String dossierId, raisonSociale, adresse, compAdresse, codePostal, ville;
		/**
		 * Period bounds in epoch milliseconds parsed from the request; zero means the bound is not
		 * set.
		 */
		private long finExerciceLong, debutExerciceLong;
		private String finExerciceStr, debutExerciceStr;
		private String Fournisseur_Id,Mode_R,Raison_Soc;
		/**
		 * Histo chooses the six-column title row and the history subtitle; Detail adds the
		 * detailed subtitle line.
		 */
		private boolean Histo, Detail;

		/**
		 * Constructeur MyPageEvent(). Lit les coordonnées du dossier et prépare les libellés de l'entête.
		 * @param dossierId   dossier en cours
		 */
		public MyPageEvent(String dossierId, String debutExercice, String finExercice,String Fournisseur, String Mode, String Raison, boolean Histo, boolean Detail) {
			this.dossierId = dossierId;
			String reqLeDossier = "select * from DOSSIER "
				+ "where Dossier_Id=?";

			// The file's row is read through the outer class's connection, so the event can only
			// be built after service has set con.
			try {
				PreparedStatement stt = con.prepareStatement(reqLeDossier);
				stt.setString(1, dossierId);
				ResultSet rset = stt.executeQuery();
				// The result of next() is not tested. With no matching row the getString calls
				// throw, the generic catch prints the message, and the address fields stay null.
				rset.next();
				this.raisonSociale = rset.getString("Raison_Sociale");
				this.adresse = rset.getString("Adresse");
				this.compAdresse = rset.getString("Comp_Adresse");
				this.codePostal = rset.getString("Code_Postal");
				this.ville = rset.getString("Ville");
				this.Histo=Histo;
				this.Detail=Detail;
				rset.close();
				stt.close();
			} catch(SQLException sqle) {
				System.err.println(sqle.getMessage());
			} catch(Exception e) {
				System.err.println(e.getMessage());
			}

			// Initialisation et formatage de la date courante
			SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
			// Computed once, so every page of one document shows the same date.
			dateCourante = formatDate.format(new Date(System.currentTimeMillis()));

			// The bounds arrive as millisecond strings and "0" gives 0, an open bound. A
			// non-numeric value throws NumberFormatException out of the constructor, and service's
			// catch then returns false.
			debutExerciceLong = Long.parseLong(debutExercice);
			finExerciceLong = Long.parseLong(finExercice);
			Fournisseur_Id = Fournisseur;
			Mode_R=Mode;
			Raison_Soc=Raison;
			debutExerciceStr = formatDate.format(new Date(debutExerciceLong));
			finExerciceStr = formatDate.format(new Date(finExerciceLong));
			
		}

		/**
		 * Builds a full-width one-cell table framing a three-column header and adds it to the
		 * document, then adds the column-title table, so both sit above the listing rows on each
		 * page. Any exception is printed and the page goes on without a header.
		 */
		public void onStartPage(PdfWriter writer, Document document) {
			try {
				//Encadre l'entête du document
				PdfPTable bandeau = new PdfPTable(1);
				bandeau.setWidthPercentage(100);
				PdfPTable entete = new PdfPTable(3);
				// One cell object is reconfigured for every header cell. Colspan, alignment and
				// heights set on it stay in force for later cells until changed, which is why
				// colspan keeps switching between 1 and 2.
				PdfPCell cellEntete = new PdfPCell(entete.getDefaultCell());
				cellEntete.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellEntete.setBorderWidth(0);
				cellEntete.setMinimumHeight(10);

				// Appelé à chaque début de page, il écrit l'entête du document
				cellEntete.setPhrase(new Phrase("Dossier : " + dossierId,fontGen));
				entete.addCell(cellEntete);

				cellEntete.setPhrase(new Phrase(raisonSociale,fontGen));
				// Each address row is a one-column label on the left plus a two-column address
				// part on the right, 1 + 2 = 3 columns.
				cellEntete.setColspan(2);
				cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
				entete.addCell(cellEntete);

				cellEntete.setColspan(1);
				cellEntete.setPhrase(new Phrase("Date : " + dateCourante,fontGen));
				cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
				entete.addCell(cellEntete);

				cellEntete.setPhrase(new Phrase(adresse,fontGen));
				cellEntete.setColspan(2);
				cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
				entete.addCell(cellEntete);

				// An empty left cell keeps the grid aligned, so the complementary address line
				// still sits in the two right columns.
				cellEntete.setPhrase(new Phrase("",fontGen));
				cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
				entete.addCell(cellEntete);

				cellEntete.setPhrase(new Phrase(compAdresse ,fontGen));
				cellEntete.setColspan(2);
				cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
				entete.addCell(cellEntete);

				cellEntete.setColspan(1);
				// getPageNumber gives the number of the page being started, so each page shows its
				// own number.
				cellEntete.setPhrase(new Phrase("Page : " + document.getPageNumber(),fontGen));
				cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
				entete.addCell(cellEntete);

				cellEntete.setPhrase(new Phrase(codePostal + " " + ville,fontGen));
				cellEntete.setColspan(2);
				cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
				entete.addCell(cellEntete);

				cellEntete.setPhrase(new Phrase("Liste des règlements",new Font(Font.HELVETICA,16,Font.BOLD)));
				// From here every header cell spans all three columns and is centred, one line
				// each; colspan stays 3 to the end of the header.
				cellEntete.setColspan(3);
				cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
				entete.addCell(cellEntete);

				if (Histo) {
					cellEntete.setPhrase(new Phrase("Historique - Fournisseurs",new Font(Font.HELVETICA,14,Font.BOLD)));
					cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
					entete.addCell(cellEntete);
				}
				else {
					cellEntete.setPhrase(new Phrase("En cours - Fournisseurs",new Font(Font.HELVETICA,14,Font.BOLD)));
					cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
					entete.addCell(cellEntete);					
				}
				
				if (Detail) {
					cellEntete.setPhrase(new Phrase("Détaillé",new Font(Font.HELVETICA,14,Font.BOLD)));
					cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
					entete.addCell(cellEntete);										
				}
				
				cellEntete.setPhrase(new Phrase(""));
				// A short blank spacer row separates the titles from the filter lines below.
				cellEntete.setFixedHeight(10);
				entete.addCell(cellEntete);

				// The text depends on which bounds are set: both give "Période du" start "au" end,
				// only the start gives "depuis le", and only the end gives "jusqu'au". Neither
				// gives an empty line, so the header keeps the same number of rows.
				String periode ="";
				if (debutExerciceLong > 0) {
					if (finExerciceLong > 0) {
						periode = "Période du " + debutExerciceStr + " au " + finExerciceStr;
					} else {
						periode = "depuis le " + debutExerciceStr;
					}
				} else if (finExerciceLong > 0) {
					periode ="jusqu'au " + finExerciceStr;
				}
				cellEntete.setPhrase(new Phrase(periode,fontGen));
				cellEntete.setMinimumHeight(0);
				cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
				entete.addCell(cellEntete);
				
				String Fournisseur="";
				// An empty supplier filter leaves a blank line; otherwise the line shows the id
				// and the name that service looked up.
				if (!Fournisseur_Id.equals("")) {
					Fournisseur = "Pour le fournisseur : " + Fournisseur_Id + " - " + Raison_Soc;
				}
				cellEntete.setPhrase(new Phrase(Fournisseur,fontGen));
				cellEntete.setMinimumHeight(0);
				cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
				entete.addCell(cellEntete);
				
				String Mode ="";
				// The mode line follows the same rule: blank when no mode filter was given.
				if (!Mode_R.equals("")) {
					Mode = "Mode de règlement : " + Mode_R;
				}
				cellEntete.setPhrase(new Phrase(Mode,fontGen));
				cellEntete.setMinimumHeight(0);
				cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
				entete.addCell(cellEntete);								
				
				// Wrapping the header table in one padded cell of a full-width table draws a
				// single frame around the whole header.
				PdfPCell cellBandeau = new PdfPCell(entete);
				cellBandeau.setPadding(10);
				bandeau.addCell(cellBandeau);
				document.add(bandeau);

				// The title table uses the same column count and widths as the listing, so each
				// title lines up over its data column.
				PdfPTable titresColonnes;
				if (Histo) {
					titresColonnes = new PdfPTable(6);
					titresColonnes.setWidthPercentage(100);
					titresColonnes.setWidths(widthsHisto);}
				else {
					titresColonnes = new PdfPTable(7);
					titresColonnes.setWidthPercentage(100);
					titresColonnes.setWidths(widths);
				}
				PdfPCell cellTitre = new PdfPCell(titresColonnes.getDefaultCell());
				// Appelé à chaque début de page, il écrit l'entête colonne du document
				cellTitre.setFixedHeight(6);
				cellTitre.setBorder(Rectangle.NO_BORDER);
				cellTitre.setPhrase(new Phrase(""));
				if (Histo) {
					cellTitre.setColspan(6);
				}
				else {
					cellTitre.setColspan(7);
				}
				titresColonnes.addCell(cellTitre);

				// Colspan goes back to 1 because the spacer spanned the whole row. The remaining
				// settings give grey, centred, bordered title cells.
				cellTitre.setColspan(1);
				cellTitre.setFixedHeight(20);
				cellTitre.setBackgroundColor(Color.LIGHT_GRAY);
				cellTitre.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cellTitre.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT);
				cellTitre.setHorizontalAlignment(Element.ALIGN_CENTER);

				cellTitre.setPhrase(new Phrase("DATE", fontLine));
				titresColonnes.addCell(cellTitre);
				
				// The blank title over the supplier-id column and FOURNISSEUR over the name column
				// have no border between them. Data rows do the same, so the two columns read as
				// one supplier box.
				cellTitre.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT);
				cellTitre.setPhrase(new Phrase(""));
				titresColonnes.addCell(cellTitre);
				
				cellTitre.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.RIGHT);
				cellTitre.setHorizontalAlignment(Element.ALIGN_LEFT);
				cellTitre.setPhrase(new Phrase("FOURNISSEUR", fontLine));
				
				titresColonnes.addCell(cellTitre);
				cellTitre.setHorizontalAlignment(Element.ALIGN_CENTER);
				cellTitre.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.RIGHT + Rectangle.LEFT);
				
				cellTitre.setPhrase(new Phrase("N° PIECE", fontLine));
				titresColonnes.addCell(cellTitre);
				
				cellTitre.setPhrase(new Phrase("MODE REG.", fontLine));
			
				titresColonnes.addCell(cellTitre);
				
				// History tables have six columns, so only MONTANT is added. Current tables add
				// MONTANT and MONTANT RESTANT to reach seven.
				if (Histo) {
					cellTitre.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT+ Rectangle.RIGHT);
					cellTitre.setPhrase(new Phrase("MONTANT", fontLine));
					titresColonnes.addCell(cellTitre);
				}
				else {
					cellTitre.setPhrase(new Phrase("MONTANT", fontLine));
					titresColonnes.addCell(cellTitre);
					cellTitre.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT+ Rectangle.RIGHT);
					cellTitre.setPhrase(new Phrase("MONTANT RESTANT", fontLine));				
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

		/**
		 * The remaining callbacks exist because PdfPageEvent declares them, and they do nothing.
		 */
		public void onEndPage(PdfWriter writer, Document document) {}
		public void onOpenDocument(PdfWriter writer, Document document) {}
		public void onCloseDocument(PdfWriter writer, Document document) {}
		public void onParagraph(PdfWriter writer, Document document, float paragraphPosition) {}
		public void onParagraphEnd(PdfWriter writer, Document document, float paragraphPosition) {}
		public void onChapter(PdfWriter writer, Document document, float paragraphPosition,Paragraph title) {}
		public void onChapterEnd(PdfWriter writer, Document document, float paragraphPosition) {}

		public void onSection (PdfWriter writer, Document document,
				float paragraphPosition,int depth,
				Paragraph title) {}
		public void onSectionEnd (PdfWriter writer, Document document,
				float paragraphPosition) {}
		public void onGenericTag(PdfWriter writer, Document document,
				Rectangle rect, String text) {}
	}

	/**
	 * Indique que l'action courante doit être réalisée côté serveur.
	 */
	public boolean serverSide() {
		// Dans notre cas, l'action devra s'exécuter sur la machine virtuelle du serveur
		return true;
	}

	/**
	 * Service. Cette méthode fait office de service et intéragit directement avec le data store
	 * @param s     session de travail
	 * @param r     requête http
	 * @param info  information externe quelconque (document XML, ...)
	 * @return      <code>false</code> si le PDF n'a pas pu être produit, sinon <code>true</code>
	 */
	public boolean service(Session s, ServletRequest r, Object info) throws Exception {
		// Declared outside the try so that the finally block can close the file stream on every
		// path.
		FileOutputStream sortie = null;
		try {
			// Récupération de la connexion à la base de données
			con = s.getConnection(null);
			// Configures the shared amount format before any row helper uses it. The decimal
			// separator is '.', with a space every three digits. Negatives take a trailing minus
			// and positives a trailing space: 1234.5 prints as "1 234.50 " and -12.3 as "12.30-",
			// so the digits of both end at the same place.
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			dfs.setGroupingSeparator(' ');
			numFormat.setDecimalFormatSymbols(dfs);
			numFormat.setNegativeSuffix("-");
			numFormat.setNegativePrefix("");
			numFormat.setPositiveSuffix(" ");
			numFormat.setGroupingUsed(true);
			numFormat.setGroupingSize(3);
			// Date_Deb and Date_Fin are millisecond strings where "0" means no bound. An empty
			// Fournisseur or Mode means no filter. Hist, Detail and Sous are compared with "true".
			// If Sous, Hist, Detail or Tri is absent, the equals calls throw and the outer catch
			// returns false.
			String dossierId = s.getCookie().get("Dossier_Id");
			String id = r.getParameter("id");
			String debutExercice = r.getParameter("Date_Deb");
			String finExercice = r.getParameter("Date_Fin");
			String Fournisseur = r.getParameter("Fournisseur");
			String Mode = r.getParameter("Mode");
			// The database name from the cookie goes through StringUtils.identifiantSql before
			// being concatenated into table names, because JDBC placeholders cannot stand for
			// identifiers.
			String base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
			String hist = r.getParameter("Hist");
			String det = r.getParameter("Detail");
			String tri = r.getParameter("Tri");
			boolean soustot = r.getParameter("Sous").equals("true");		
						
			// A4 page with 20-point margins. The file name is built from the request id.
			Document document = new Document(PageSize.A4, 20, 20, 20, 20);
			String chemin = s.getAppConfiguration().get("lordaria.absdir") + "/pdf/";
			String fichierPdf = "reglements_" + id + ".pdf";
			// fichierDansDossier resolves the name inside the pdf folder and throws if it would
			// land elsewhere, which ends the service with false.
			sortie = new FileOutputStream(fichierDansDossier(chemin, fichierPdf));
			// The writer is bound to the document now, but the document is only opened once the
			// whole table is built.
			PdfWriter writer = PdfWriter.getInstance(document, sortie);
			PdfPTable listing;
			
			boolean Detail=false;
			if (det.equals("true")) {
				Detail=true;
			}
			
			// Hist = "true" selects both the six-column layout and, in the query, rows whose Etat
			// is 'R'. Any other value selects seven columns and every other Etat.
			boolean Histo=false;
			if (hist.equals("true")) {
				Histo=true;
				listing = new PdfPTable(6);
				listing.setWidthPercentage(100);
				listing.setWidths(widthsHisto);
			}
			else {
				listing = new PdfPTable(7);
				listing.setWidthPercentage(100);
				listing.setWidths(widths);
			}
			
			// On remplit la table
			//1. Reglements
			
			// Valeurs liées aux paramètres de la requête, dans l'ordre
			List<String> params = new ArrayList<String>();
			// The query starts with an opening parenthesis so that it can be the first branch of a
			// UNION, and each ordering branch below appends the matching closing one. "where 1"
			// lets every optional filter be appended as " and ...".
			String reqReglements = "(select Reglement_Id,Date_Reg,Raison_Sociale,Num_Piece,Montant,Montant_Restant,Fournisseur_Id,Mode_Reglement,'Regl' as Type from "
									+ base + ".REGLEMENT_FOURNISSEUR r "
									+ "where 1";
			if (hist.equals("true")) {
				reqReglements = reqReglements + " and r.Etat LIKE 'R'";
			}
			else {
				reqReglements = reqReglements + " and r.Etat!='R'";
			}
			// Each optional filter appends its placeholder and pushes its value in the same step,
			// so the bind order always equals the placeholder order.
			if (!debutExercice.equals("0")) {
				reqReglements = reqReglements + " and Date_Reg >= ?";
				params.add(debutExercice);
			}
			if (!finExercice.equals("0")) {
				reqReglements = reqReglements + " and Date_Reg <= ?";
				params.add(finExercice);
			}
			if (!Fournisseur.equals("")) {
				reqReglements = reqReglements + " and r.Fournisseur_Id like ?";
				params.add(Fournisseur);
			}
			if (!Mode.equals("")) {
				reqReglements = reqReglements + " and Mode_Reglement like ?";
				params.add(Mode);
			}
			// With no mode filter, credit notes are added as a second UNION branch whose columns
			// are aliased to the payment columns. Both mode and type are 'Avoir', so the row loop
			// can tell them apart. With a mode filter only payments are listed.
			if (Mode.equals("")) {
				// Dans ce cas la, il faut ajouter les avoirs dans la liste
				reqReglements = reqReglements + ") UNION (";
				reqReglements = reqReglements + "select Avoir_Id as Reglement_Id,Date_Avoir as Date_Reg,Raison_Sociale,Num_Entier as Num_Piece,Montant_TTC as Montant,Montant_Restant,Fournisseur_Id,'Avoir' as Mode_Reglement,'Avoir' as Type from "
										+ base + ".AVOIR_FOURNISSEUR a"
										+ " where Numero<>0";

				if (hist.equals("true")) {
					reqReglements = reqReglements + " and a.Etat like 'R'";
				}
				else {
					reqReglements = reqReglements + " and a.Etat!='R'";
				}
				// The credit-note branch repeats the date and supplier filters and pushes the same
				// values again. With a start date and a supplier, params ends up as [start,
				// supplier, start, supplier].
				if (!debutExercice.equals("0")) {
					reqReglements = reqReglements + " and Date_Avoir >= ?";
					params.add(debutExercice);
				}
				if (!finExercice.equals("0")) {
					reqReglements = reqReglements + " and Date_Avoir <= ?";
					params.add(finExercice);
				}
				if (!Fournisseur.equals("")) {
					reqReglements = reqReglements + " and a.Fournisseur_Id LIKE ?";
					params.add(Fournisseur);
				}
			}			
			// The sort key also decides which subtotal the loop writes: Date groups by month,
			// Fournisseur by supplier and Mode by payment mode. Piece and Montant only sort.
			if (tri.equals("Date")) {
				reqReglements = reqReglements + ") order by Date_Reg";}
			else if (tri.equals("Fournisseur")) {
				reqReglements = reqReglements + ") order by Fournisseur_Id";}
			else if (tri.equals("Piece")) {
				reqReglements = reqReglements + ") order by Num_Piece";}			
			else if (tri.equals("Mode")) {
				reqReglements = reqReglements + ") order by Mode_Reglement";}						
			else if (tri.equals("Montant")) {
				reqReglements = reqReglements + ") order by Montant";}									

			// Values are bound positionally from index 1, all as strings.
			PreparedStatement stt = con.prepareStatement(reqReglements);
			for (int i = 0; i < params.size(); i++) {
				stt.setString(i + 1, params.get(i));
			}
			
			ResultSet rset = stt.executeQuery();
			// Chaque nouvelle page exécute la méthode onStartPage()
			// de la classe MyPageEvent()
			MyPageEvent event;
			// With a supplier filter, its company name is read from FICHE_FOURNISSEUR by id so
			// that the page header can show both. Without one, the header gets an empty name.
			if (!Fournisseur.equals("")) {
				String reqRaison = "select Raison_Sociale from " + base + ".FICHE_FOURNISSEUR ";
				reqRaison = reqRaison + " where Fournisseur_Id=?";
				PreparedStatement stt2 = con.prepareStatement(reqRaison);
				stt2.setString(1, Fournisseur);
				ResultSet rset2 = stt2.executeQuery();
				String Raison="";
				rset2.next();
				Raison = rset2.getString("Raison_Sociale");
				stt2.close();
				event = new MyPageEvent(dossierId, debutExercice, finExercice, Fournisseur, Mode, Raison, Histo, Detail);	
			}
			else {
				event = new MyPageEvent(dossierId, debutExercice, finExercice, Fournisseur, Mode, "", Histo, Detail);
			}
			// Registered before the document is opened, so onStartPage also runs for the first
			// page.
			writer.setPageEvent(event);
			// Maintenant on balaie tous les règlements et avoirs sélectionnés
			double total = 0,  totalRest = 0, tempMont = 0, tempRest = 0;
			// total and totalRest, declared just above, collect every row for the period line.
			// tempMont and tempRest collect the current group and are reset at each group break.
			// The anc_ variables keep the previous row's group keys.
			long anc_reglement = 0;
			String anc_fournisseur = "";
			String anc_raisonsociale = "";
			String anc_modeReg = "";
			Calendar DateMois = Calendar.getInstance();
			Calendar DateAncMois = Calendar.getInstance();					
			// premier marks the first row, which has no previous group to close.
			boolean premier = true;

			while(rset.next()) {
				int Reg_Id = rset.getInt("Reglement_Id");
				long reglement   = rset.getLong("Date_Reg");
				String raisonSociale = rset.getString("Raison_Sociale");
				String numFact = rset.getString("Num_Piece");
				double montant = rset.getDouble("Montant");
				double montantRest = rset.getDouble("Montant_Restant");
				String fournisseurId = rset.getString("Fournisseur_Id");
				String modeReg = rset.getString("Mode_Reglement");
				String Type = rset.getString("Type");
				
				
				// Group breaks are tested before the current row is counted. The subtotal written
				// for the closed group uses the anc_ keys and the running sums, which are then
				// reset. Example sorted by date: 100 and 50 in one month, then 30 in the next. At
				// the third row a subtotal of 150 is written for the first month, and tempMont
				// restarts at 30.
				DateMois.setTimeInMillis(reglement);
				if (!premier && soustot) {
					if (tri.equals("Date") && DateMois.get(Calendar.MONTH) != DateAncMois.get(Calendar.MONTH)) {
						putLigneTotalMois(listing,anc_reglement, tempMont, tempRest, Histo);
						tempMont=0;
						tempRest=0;
					}
					else if (tri.equals("Fournisseur") && (!anc_fournisseur.equals(fournisseurId) || (anc_fournisseur.equals(fournisseurId) && !anc_raisonsociale.equals(raisonSociale)))) {
						// A supplier group also breaks when the id is unchanged but the company
						// name differs.
						putLigneTotalFournisseur(listing,anc_fournisseur, anc_raisonsociale, tempMont, tempRest, Histo);
						tempMont=0;
						tempRest=0;						
					}					
					else if (tri.equals("Mode") && !anc_modeReg.equals(modeReg)) {
						putLigneTotalMode(listing,anc_modeReg, tempMont, tempRest, Histo);
						tempMont=0;
						tempRest=0;						
					}																			
				}
				else {
					premier = false;
				}
				// The calendar is cloned because DateMois is changed again by setTimeInMillis on
				// the next row; sharing the reference would make both months always equal.
				DateAncMois = (Calendar)DateMois.clone();
				// The keys are saved before the detail branch reuses numFact and modeReg for
				// instalment data. This way the next comparison and the final subtotal still see
				// the payment's own mode.
				anc_reglement = reglement;
				anc_fournisseur = fournisseurId;
				anc_raisonsociale = raisonSociale;
				anc_modeReg = modeReg;
				tempMont+=montant;
				tempRest+=montantRest;
				double Regulariser=0;

				// In detail mode, each payment or credit note gets a top-bordered summary line
				// followed by its instalment lines. The last line of the block carries the bottom
				// border, framing the block.
				if (Detail) {
					String reqDetails;
					// Credit notes find their instalments through ECHEANCE_AVOIR_FOURNISSEUR and
					// payments through ECHEANCE_REGLEMENT_FOURNISSEUR. For credit notes, Reg_Id
					// holds the aliased Avoir_Id.
					if (Type.equals("Avoir")) {
						reqDetails = "select Date_Echeance,Numero,Mode_Reglement,ea.Montant as Montant from "
							+ base + ".ECHEANCE_FOURNISSEUR e,"
							+ base + ".ECHEANCE_AVOIR_FOURNISSEUR ea where "
							+ "ea.Avoir_Id=" + Reg_Id + " and "
							+ "ea.Echeance_Id=e.Echeance_Id order by Date_Echeance;";				
					}
					else {
						reqDetails = "select Date_Echeance,Numero,Mode_Reglement,er.Montant as Montant from "
							+ base + ".ECHEANCE_FOURNISSEUR e,"
							+ base + ".ECHEANCE_REGLEMENT_FOURNISSEUR er where "
							+ "er.Reglement_Id=" + Reg_Id + " and "
							+ "er.Echeance_Id=e.Echeance_Id order by Date_Echeance;";
						
						// Only payments are checked for a Regulariser amount. It stays 0 for
						// credit notes and when the payment row is not found.
						String reqDetailsRegul = "select Regulariser from " 
							+ base + ".REGLEMENT_FOURNISSEUR where "
							+ "Reglement_Id=" + Reg_Id  + ";";
							
						Statement stt2 = con.createStatement();
						ResultSet rset2 = stt2.executeQuery(reqDetailsRegul);
						if (rset2.next()) {
							Regulariser = rset2.getDouble("Regulariser");
						}					
						stt2.close();
					}
					Statement stt2 = con.createStatement();
					ResultSet rset2 = stt2.executeQuery(reqDetails);
					//Ecriture d'une ligne de récapitulatif avant le détail
					putLigneReglements(listing,reglement,fournisseurId, raisonSociale, numFact, modeReg, montant, montantRest, Histo, true);
					
					while (rset2.next()) {
						long echeance   = rset2.getLong("Date_Echeance");
						numFact = rset2.getString("Numero");
						double montantregl = rset2.getDouble("Montant");
						modeReg = rset2.getString("Mode_Reglement");
						// The last instalment closes the frame only when no regularisation line
						// follows; otherwise putLigneDetailRegul draws the bottom border.
						if (rset2.isLast() && Regulariser==0) {
							putLigneDetailReg(listing,echeance,numFact, modeReg, montantregl, Histo, true);							
						}
						else {
							putLigneDetailReg(listing,echeance,numFact, modeReg, montantregl, Histo, false);							
						}
					}
					stt2.close();
					
					if (Regulariser!=0) {
						putLigneDetailRegul(listing,Regulariser, Histo, true);
					}					
				}
				else {
					putLigneReglements(listing,reglement,fournisseurId, raisonSociale, numFact, modeReg, montant, montantRest, Histo, false);
				}
				
				// The grand totals add the payment and credit-note amounts, not the instalment
				// amounts shown on detail lines.
				total+=montant;
				totalRest+=montantRest;
			}
			stt.close();
			
			// Closes the last group, since no later row triggers its break. A last group whose
			// amounts sum to zero gets no subtotal line.
			if(tempMont!=0 && soustot) {
				if (tri.equals("Date")) {
					putLigneTotalMois(listing,anc_reglement, tempMont, tempRest, Histo);
				}
				else if (tri.equals("Fournisseur")) {
					putLigneTotalFournisseur(listing,anc_fournisseur, anc_raisonsociale, tempMont, tempRest, Histo);
				}
				else if (tri.equals("Mode")) {
					putLigneTotalMode(listing,anc_modeReg, tempMont, tempRest, Histo);
				}

			}			
			// The period total is always the final row of the table.
			putTotalPeriode(listing,total, totalRest, Histo);
						
			// Opening fires onStartPage for the first page. The finished table is then added in
			// one call and flows across pages, and each new page repeats the header.
			if (!document.isOpen()) {document.open();}
			document.add(listing);
			if (document.isOpen()) {
				document.close();
			}

			try {
				File filePdf = new File(chemin,fichierPdf);
				// The file is only scheduled for deletion when the JVM exits, so it stays
				// available after this method returns.
				filePdf.deleteOnExit();
			} catch(SecurityException se) {
				s.trace("Impossible d'enregistrer le fichier à supprimer");
				se.printStackTrace();
			}
		} catch(Exception e) {
			// Any failure, including missing parameters and SQL errors, is printed and reported to
			// the caller as false.
			e.printStackTrace();
			return false;
		} finally {
			// The stream is closed and the connection handed back through the session on success
			// and failure alike.
			if (sortie != null) {
				sortie.close();
			}
			if (con != null) {
				s.closeConnection(con,null);
			}
		}

		return true;
	}

	/**
	 * Both paths are reduced to canonical form, which removes "." and ".." segments and resolves
	 * links. The file path must then begin with the folder path plus a separator.
	 * "reglements_12.pdf" resolves inside the folder and passes; a name with "../" that resolves
	 * outside it throws IOException.
	 */
	private static File fichierDansDossier(String dossier, String nom) throws IOException {
		File base = new File(dossier).getCanonicalFile();
		File fichier = new File(base, nom).getCanonicalFile();
		if (!fichier.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Chemin de fichier invalide : " + nom);
		}
		return fichier;
	}

	/**
	 * Writes one payment or credit-note row: date as dd.MM.yy, supplier id, name, document number,
	 * mode, amount and, in seven columns, the remainder. Encadre adds top borders so the row opens
	 * a detail block. Otherwise only side borders are drawn, so consecutive rows form continuous
	 * columns.
	 */
	private void putLigneReglements(PdfPTable listing,long dateEch, String fournisseurId, String raisonSociale, String numFact, String modeReg, double montant, double rest, boolean Histo, boolean Encadre) {
		SimpleDateFormat formatDatePoint = new SimpleDateFormat("dd.MM.yy");
		PdfPCell cellListing = new PdfPCell(listing.getDefaultCell());
		cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
		if(Encadre) {
			// The date and supplier-id cells get a left border, and the name and every later cell
			// a right border, so id and name read as one box.
			cellListing.setBorder(Rectangle.TOP + Rectangle.LEFT);	
		}
		else {
			cellListing.setBorder(Rectangle.LEFT);
		}
		cellListing.setPaddingRight(0);
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setPhrase(new Phrase(formatDatePoint.format(new Date(dateEch)), fontLine));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase(fournisseurId, fontLine));
		listing.addCell(cellListing);
		if(Encadre) {
			cellListing.setBorder(Rectangle.TOP + Rectangle.RIGHT);
		}
		else {
			cellListing.setBorder(Rectangle.RIGHT);
		}
		cellListing.setPhrase(new Phrase(raisonSociale, fontLine));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setPhrase(new Phrase(numFact, fontLine));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase(modeReg, fontLine));
		listing.addCell(cellListing);
		// A zero amount is left-aligned and any other amount right-aligned.
		cellListing.setHorizontalAlignment((montant == 0)?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
		cellListing.setPaddingRight(5);
		cellListing.setPhrase(new Phrase(numFormat.format(montant), fontLine));
		listing.addCell(cellListing);
		// Only the seven-column layout has a remainder cell, and a zero remainder is printed blank
		// instead of 0.00.
		if (!Histo) {
			cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cellListing.setPhrase(new Phrase((rest != 0)?numFormat.format(rest):"", fontLine));
			listing.addCell(cellListing);		
		}
	}

	/**
	 * Writes one instalment under a detailed payment. The first two columns stay empty, and the
	 * instalment date sits right-aligned in the name column, followed by its number, mode and
	 * allocated amount. In seven columns a blank remainder cell completes the row. Encadre puts
	 * bottom borders on the line that closes the block.
	 */
	private void putLigneDetailReg(PdfPTable listing,long date, String numFact, String modeReg, double montant, boolean Histo, boolean Encadre) {
		SimpleDateFormat formatDatePoint = new SimpleDateFormat("dd.MM.yy");
		PdfPCell cellListing = new PdfPCell(listing.getDefaultCell());
		cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);		
		if(Encadre) {
			cellListing.setBorder(Rectangle.BOTTOM + Rectangle.LEFT);	
		}
		else {
			cellListing.setBorder(Rectangle.LEFT);
		}
		cellListing.setPaddingRight(0);
		cellListing.setColspan(1);
		cellListing.setPhrase(new Phrase("",fontDetail));
		listing.addCell(cellListing);
		cellListing.setColspan(1);
		cellListing.setPhrase(new Phrase("",fontDetail));
		listing.addCell(cellListing);
		if(Encadre) {
			cellListing.setBorder(Rectangle.BOTTOM + Rectangle.RIGHT);
		}
		else {
			cellListing.setBorder(Rectangle.RIGHT);
		}
		cellListing.setColspan(1);
		cellListing.setPaddingRight(10);
		cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cellListing.setPhrase(new Phrase(formatDatePoint.format(new Date(date)), fontDetail));
		listing.addCell(cellListing);		
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setPaddingRight(0);
		cellListing.setPhrase(new Phrase(numFact,fontDetail));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase(modeReg,fontDetail));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment((montant == 0)?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
		cellListing.setPaddingRight(5);
		cellListing.setPhrase(new Phrase(numFormat.format(montant),fontDetail));
		listing.addCell(cellListing);
		if (!Histo) {
			cellListing.setPhrase(new Phrase("", fontDetail));
			listing.addCell(cellListing);		
		}
	}

	/**
	 * Same layout as an instalment line, with Regularisé in the name column and the regularisation
	 * amount in the amount column. service always passes Encadre true because this line ends its
	 * block.
	 */
	private void putLigneDetailRegul(PdfPTable listing,double montant,boolean Histo, boolean Encadre) {
		PdfPCell cellListing = new PdfPCell(listing.getDefaultCell());
		cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);		
		if(Encadre) {
			cellListing.setBorder(Rectangle.BOTTOM + Rectangle.LEFT);	
		}
		else {
			cellListing.setBorder(Rectangle.LEFT);
		}
		cellListing.setPaddingRight(0);
		cellListing.setColspan(1);
		cellListing.setPhrase(new Phrase("",fontDetail));
		listing.addCell(cellListing);
		cellListing.setColspan(1);
		cellListing.setPhrase(new Phrase("",fontDetail));
		listing.addCell(cellListing);

		if(Encadre) {
			cellListing.setBorder(Rectangle.BOTTOM + Rectangle.RIGHT);
		}
		else {
			cellListing.setBorder(Rectangle.RIGHT);
		}
		cellListing.setColspan(1);
		cellListing.setPaddingRight(10);
		cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cellListing.setPhrase(new Phrase("Regularisé", fontDetail));
		listing.addCell(cellListing);		
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setPaddingRight(0);
		cellListing.setPhrase(new Phrase("",fontDetail));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase("",fontDetail));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment((montant == 0)?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
		cellListing.setPaddingRight(5);
		cellListing.setPhrase(new Phrase(numFormat.format(montant),fontDetail));
		listing.addCell(cellListing);
		if (!Histo) {
			cellListing.setPhrase(new Phrase("", fontDetail));
			listing.addCell(cellListing);		
		}
	}	
	
	/**
	 * Month subtotal row. "Total MM.yy" is formatted from the date of the group's last row, so any
	 * day of that month gives the same label. Five cells come before the amounts, leaving one or
	 * two more columns to fill.
	 */
	private void putLigneTotalMois(PdfPTable listing, long mois, double montant, double rest, boolean Histo) {
		SimpleDateFormat formatDatePoint = new SimpleDateFormat("MM.yy");
		PdfPCell cellListing = new PdfPCell(listing.getDefaultCell());		
		cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cellListing.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT + Rectangle.RIGHT);
		cellListing.setPaddingRight(0);
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setPhrase(new Phrase("", fontTotal));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT);
		cellListing.setPhrase(new Phrase("", fontTotal));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setColspan(1);
		cellListing.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.RIGHT);
		cellListing.setPhrase(new Phrase("Total " + formatDatePoint.format(new Date(mois)), fontTotal));
		listing.addCell(cellListing);
		cellListing.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT + Rectangle.RIGHT);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase("", fontTotal));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase("", fontTotal));
		listing.addCell(cellListing);
		// Both layouts print the amount; only seven columns add the remainder, which is blank when
		// zero.
		if (!Histo) {
			cellListing.setHorizontalAlignment((montant == 0)?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
			cellListing.setPaddingRight(5);
			cellListing.setPhrase(new Phrase(numFormat.format(montant), fontTotal));
			listing.addCell(cellListing);
			cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cellListing.setPhrase(new Phrase((rest != 0)?numFormat.format(rest):"", fontTotal));				
			listing.addCell(cellListing);		
		}
		else {
			cellListing.setHorizontalAlignment((montant == 0)?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
			cellListing.setPaddingRight(5);
			cellListing.setPhrase(new Phrase(numFormat.format(montant), fontTotal));
			listing.addCell(cellListing);								
		}
	}
	
	/**
	 * Supplier subtotal row whose label spans the id and name columns. The cells before the
	 * amounts still cover 1 + 2 + 1 + 1 = 5 columns, like the other subtotal rows.
	 */
	private void putLigneTotalFournisseur(PdfPTable listing, String Fournisseur_Id, String Raison_Sociale, double montant, double rest, boolean Histo) {
		PdfPCell cellListing = new PdfPCell(listing.getDefaultCell());		
		cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cellListing.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT + Rectangle.RIGHT);
		cellListing.setPaddingRight(0);
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setPhrase(new Phrase("", fontTotal));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setColspan(2);
		cellListing.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT + Rectangle.RIGHT);
		cellListing.setPhrase(new Phrase("Total " + Fournisseur_Id + " - " + Raison_Sociale, fontTotal));
		listing.addCell(cellListing);
		// Colspan goes back to 1 so that the two blank cells fill the document-number and mode
		// columns.
		cellListing.setColspan(1);
		cellListing.setPhrase(new Phrase("", fontTotal));
		listing.addCell(cellListing);
		cellListing.setPhrase(new Phrase("", fontTotal));
		listing.addCell(cellListing);
		if (!Histo) {
			cellListing.setHorizontalAlignment((montant == 0)?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
			cellListing.setPaddingRight(5);
			cellListing.setPhrase(new Phrase(numFormat.format(montant), fontTotal));
			listing.addCell(cellListing);
			cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cellListing.setPhrase(new Phrase((rest != 0)?numFormat.format(rest):"", fontTotal));
			listing.addCell(cellListing);		
		}
		else {
			cellListing.setHorizontalAlignment((montant == 0)?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
			cellListing.setPaddingRight(5);
			cellListing.setPhrase(new Phrase(numFormat.format(montant), fontTotal));
			listing.addCell(cellListing);								
		}		
	}

	
	/**
	 * Payment-mode subtotal row laid out like the month subtotal. The label is "Total " plus the
	 * mode, which for credit notes is the literal Avoir set by the query.
	 */
	private void putLigneTotalMode(PdfPTable listing, String Mode_Reg, double montant, double rest, boolean Histo) {
		PdfPCell cellListing = new PdfPCell(listing.getDefaultCell());		
		cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cellListing.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT + Rectangle.RIGHT);
		cellListing.setPaddingRight(0);
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setPhrase(new Phrase("", fontTotal));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
		cellListing.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT);
		cellListing.setPhrase(new Phrase("", fontTotal));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setColspan(1);
		cellListing.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.RIGHT);
		cellListing.setPhrase(new Phrase("Total " + Mode_Reg, fontTotal));
		listing.addCell(cellListing);
		cellListing.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT + Rectangle.RIGHT);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase("", fontTotal));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setPhrase(new Phrase("", fontTotal));
		listing.addCell(cellListing);
		if (!Histo) {
			cellListing.setHorizontalAlignment((montant == 0)?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
			cellListing.setPaddingRight(5);
			cellListing.setPhrase(new Phrase(numFormat.format(montant), fontTotal));			
			listing.addCell(cellListing);
			cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cellListing.setPhrase(new Phrase((rest != 0)?numFormat.format(rest):"", fontTotal));				
			listing.addCell(cellListing);		
		}
		else {
			cellListing.setHorizontalAlignment((montant == 0)?Element.ALIGN_LEFT:Element.ALIGN_RIGHT);
			cellListing.setPaddingRight(5);
			cellListing.setPhrase(new Phrase(numFormat.format(montant), fontTotal));
			listing.addCell(cellListing);								
		}		
	}
	
	/**
	 * Final grey row. A blank cell over two columns and the label over three fill the first five
	 * columns. Then come the overall amount and, in seven columns, the overall remainder, printed
	 * even when zero, unlike in the other rows.
	 */
	private void putTotalPeriode(PdfPTable listing, double totalTTC, double totalRest, boolean Histo) {
		PdfPCell cellListing = new PdfPCell(listing.getDefaultCell());
		cellListing.setFixedHeight(20);
		cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cellListing.setBackgroundColor(new Color(210, 210, 210));
		cellListing.setHorizontalAlignment(Element.ALIGN_LEFT);
		cellListing.setColspan(2);
		cellListing.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT);
		cellListing.setPhrase(new Phrase("", fontLine));
		listing.addCell(cellListing);
		cellListing.setColspan(3);
		cellListing.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.RIGHT);
		cellListing.setPhrase(new Phrase("Total période", fontLine));
		listing.addCell(cellListing);
		cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cellListing.setColspan(1);
		cellListing.setBorder(Rectangle.TOP + Rectangle.RIGHT + Rectangle.LEFT + Rectangle.BOTTOM);
		cellListing.setPaddingRight(5);
		cellListing.setPhrase(new Phrase(numFormat.format(totalTTC), fontLine));
		listing.addCell(cellListing);
		if (!Histo) {
			cellListing.setPhrase(new Phrase(numFormat.format(totalRest), fontLine));
			listing.addCell(cellListing);		
		}
	}

}
