/*
 * Builds a supplier payment slip as an A4 PDF in the application's pdf directory and reports
 * success as a boolean. service reads the request parameters and session cookie, and sets the
 * connection and schema name that the inner page event also reads. It then selects payments either
 * by remittance date or by an explicit list of ids, and appends one listing row per payment plus a
 * total row. The page event, built before the document opens, loads the company and bank records
 * once and redraws the banner, the optional bank-detail grid and the column titles whenever a page
 * starts. Failures are printed and become a false result.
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
import java.sql.Connection;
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
import org.lordaria.util.tools.StringUtils;

public class GenPdfBordereau extends Action {

  /**
   * Fonts shared by every instance: 10pt for the banner text, 8pt for the bank grid and listing
   * cells.
   */
  private static final Font fontGen = new Font(Font.HELVETICA, 10.0f, Font.NORMAL);
  private static final Font fontLine = new Font(Font.HELVETICA, 8.0f, Font.NORMAL);
  /**
   * Reconfigured by service on each call; the pattern keeps exactly two decimals.
   */
  private DecimalFormat numFormat = new DecimalFormat("0.00");
  /**
   * Relative widths of the four listing columns: supplier 30, bank 25, piece number 20, amount 25.
   * The title table reuses them so its headings sit above the matching data.
   */
  private int widths[] = new int[] { 30, 25, 20, 25 };
  /**
   * Six columns of the upper bank grid: four account fields, a narrow spacer of width 1, then the
   * 50-wide domiciliation column.
   */
  private int widthsHaut[] = new int[] { 14, 14, 11, 10, 1, 50 };
  /**
   * Nine columns of the lower bank grid: seven IBAN blocks, a spacer of width 1, then the BIC
   * column.
   */
  private int widthsBas[] = new int[] { 7, 7, 7, 7, 7, 7, 7, 1, 50 };
  /**
   * Both are assigned at the start of service and read by the MyPageEvent constructor, so service
   * must set them before creating the event.
   */
  private Connection con;
  private String base;

  /**
   * Holds the header data that onStartPage draws on each page; everything is loaded once in the
   * constructor. Only onStartPage does work; the other callbacks are empty.
   */
  class MyPageEvent implements PdfPageEvent {

    private String dateCourante;
    private String raisonSociale;
    private String adresse;
    private String compAdresse;
    private String codePostal;
    private String ville;
    private String typer;

    private String adresseBanque;
    private String codeAgence;
    private String codeGuichet;
    private String compte;
    private String cleRib;
    private String iban;
    private String bic;
    /**
     * True only when a BANQUE row exists for the journal and the caller asked for bank details; it
     * decides whether onStartPage draws the bank grid at all.
     */
    private boolean banque;

    public MyPageEvent(String dossierId, String typer, String journal, boolean banque) {
      // Récupération des informations sur le dossier de l'utilisateur.
      String reqLeDossier = "select * from DOSSIER where Dossier_Id=?";
      // The identity fields, and typer, are assigned only when the DOSSIER row exists; otherwise
      // they stay null. SQL errors are printed and not rethrown, so construction always completes.
      try {
        PreparedStatement stt = con.prepareStatement(reqLeDossier);
        stt.setString(1, dossierId);
        ResultSet rset = stt.executeQuery();
        if (rset.next()) {
          raisonSociale = rset.getString("Raison_Sociale");
          adresse = rset.getString("Adresse");
          compAdresse = rset.getString("Comp_Adresse");
          codePostal = rset.getString("Code_Postal");
          ville = rset.getString("Ville");
          this.typer = typer;
          rset.close();
        }
        stt.close();
      }
      catch (SQLException sqle) {
        System.err.println(sqle.getMessage());
      }
      catch (Exception e) {
        System.err.println(e.getMessage());
      }
      // Reset before the lookup, so a missing row or a failed query leaves the bank grid off.
      this.banque = false;
      try {
        // The schema name is concatenated into the table name, while the journal code is bound as
        // a parameter.
        String reqbanque = "select * from " + base + ".BANQUE where Code_Journal=?";
        PreparedStatement stt = con.prepareStatement(reqbanque);
        stt.setString(1, journal);
        ResultSet rset = stt.executeQuery();
        if (rset.next()) {
          // The query runs either way; the banque argument only decides whether the row's values
          // are copied and the grid enabled.
          if (banque) {
            adresseBanque = rset.getString("Adresse");
            codeAgence = rset.getString("Code_Agence");
            codeGuichet = rset.getString("Code_Guichet");
            compte = rset.getString("Num_Compte");
            cleRib = rset.getString("Cle_RIB");
            iban = rset.getString("IBAN");
            bic = rset.getString("BIC");
            this.banque = true;
            rset.close();
          }
        }
      }
      catch (SQLException sqle) {
        System.err.println(sqle.getMessage());
      }
      catch (Exception e) {
        System.err.println(e.getMessage());
      }

      // Recherche de la date du jour
      SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
      // Computed once, so every page shows the date the event was built.
      dateCourante = formatDate.format(new java.sql.Date(System.currentTimeMillis()));

    }

    /**
     * Runs at the start of each page and adds up to three tables ahead of the page's content.
     * Listing rows then continue below them on every page.
     */
    public void onStartPage(PdfWriter writer, Document document) {
      try {
        /*************** BANDEAU ***************/
        PdfPTable bandeau = new PdfPTable(1);
        bandeau.setWidthPercentage(100.0f);
        // les entêtes sont réparties sur 3 colonnes
        PdfPTable entete = new PdfPTable(3);
        // One template cell is reused for all banner cells, and colspan and alignment carry over
        // between addCell calls, which is why each row resets them. Rows 1 and 2 fill the three
        // columns as 1 + 2.
        PdfPCell cellEntete = new PdfPCell(entete.getDefaultCell());
        cellEntete.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellEntete.setBorderWidth(0.0f);
        cellEntete.setMinimumHeight(10.0f);

        // ligne 1 : date et raisonSociale
        cellEntete.setColspan(1);
        cellEntete.setPhrase(new Phrase("Date : " + dateCourante, fontGen));
        entete.addCell(cellEntete);
        cellEntete.setPhrase(new Phrase(raisonSociale, fontGen));
        cellEntete.setColspan(2);
        cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
        entete.addCell(cellEntete);

        // ligne 2 : adresse
        cellEntete.setColspan(1);
        cellEntete.setPhrase(new Phrase("", fontGen));
        cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
        entete.addCell(cellEntete);
        cellEntete.setPhrase(new Phrase(adresse, fontGen));
        cellEntete.setColspan(2);
        cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
        entete.addCell(cellEntete);

        // ligne 3 : numéro de page et compAdresse
        cellEntete.setPhrase(new Phrase("Page : " + document.getPageNumber(), fontGen));
        cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
        entete.addCell(cellEntete);
        cellEntete.setPhrase(new Phrase(compAdresse, fontGen));
        cellEntete.setColspan(2);
        cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
        entete.addCell(cellEntete);

        // ligne 4 : Code postal et ville
        cellEntete.setColspan(1);
        cellEntete.setPhrase(new Phrase("", fontGen));
        cellEntete.setHorizontalAlignment(Element.ALIGN_LEFT);
        entete.addCell(cellEntete);
        cellEntete.setPhrase(new Phrase(codePostal + " " + ville, fontGen));
        cellEntete.setColspan(2);
        cellEntete.setHorizontalAlignment(Element.ALIGN_RIGHT);
        entete.addCell(cellEntete);

        // ligne 5 : titre
        cellEntete.setPhrase(new Phrase("BORDEREAU DE PAIEMENT " + typer + " en Euros", new Font(Font.HELVETICA, 16.0f, Font.BOLD)));
        cellEntete.setColspan(3);
        cellEntete.setHorizontalAlignment(Element.ALIGN_CENTER);
        entete.addCell(cellEntete);

        // le bandeau qui contient l'entête a un peu de marges
        PdfPCell cellBandeau = new PdfPCell(entete);
        cellBandeau.setPadding(10.0f);
        bandeau.addCell(cellBandeau);
        document.add(bandeau);

        /*************** RIB ***************/
        if (banque) {
          // le RIB du haut est composé de 3 lignes
          PdfPTable RIBHaut = new PdfPTable(6);
          RIBHaut.setWidthPercentage(100.0f);
          RIBHaut.setWidths(widthsHaut);
          PdfPCell cellRIB = new PdfPCell(RIBHaut.getDefaultCell());
          cellRIB.setColspan(6);

          // ligne 1 : espacement
          cellRIB.setFixedHeight(20.0f);
          cellRIB.setBorder(Rectangle.NO_BORDER);
          cellRIB.setPhrase(new Phrase("", fontLine));
          RIBHaut.addCell(cellRIB);

          // ligne 2 : entete RIB Haut
          cellRIB.setFixedHeight(15.0f);
          // The summed flags select all four sides of the cell.
          cellRIB.setBorder(Rectangle.TOP + Rectangle.LEFT + Rectangle.RIGHT + Rectangle.BOTTOM);
          cellRIB.setColspan(1);
          cellRIB.setBackgroundColor(Color.LIGHT_GRAY);
          cellRIB.setVerticalAlignment(Element.ALIGN_MIDDLE);
          cellRIB.setHorizontalAlignment(Element.ALIGN_CENTER);
          cellRIB.setPhrase(new Phrase("C/ETAB\'", fontLine));
          RIBHaut.addCell(cellRIB);
          cellRIB.setPhrase(new Phrase("C/GUICHET", fontLine));
          RIBHaut.addCell(cellRIB);
          cellRIB.setPhrase(new Phrase("N° COMPTE", fontLine));
          RIBHaut.addCell(cellRIB);
          cellRIB.setPhrase(new Phrase("CLE RIB", fontLine));
          RIBHaut.addCell(cellRIB);
          // The spacer column keeps only side borders on a white background, which separates the
          // account fields from the domiciliation box.
          cellRIB.setBackgroundColor(Color.WHITE);
          cellRIB.setBorder(Rectangle.LEFT + Rectangle.RIGHT);
          cellRIB.setPhrase(new Phrase("", fontLine));
          RIBHaut.addCell(cellRIB);
          cellRIB.setBorder(Rectangle.TOP + Rectangle.LEFT + Rectangle.RIGHT + Rectangle.BOTTOM);
          cellRIB.setBackgroundColor(Color.LIGHT_GRAY);
          cellRIB.setPhrase(new Phrase("DOMICILIATION", fontLine));
          RIBHaut.addCell(cellRIB);

          // ligne 3 : valeurs
          cellRIB.setBackgroundColor(Color.WHITE);
          cellRIB.setPhrase(new Phrase(codeAgence, fontLine));
          RIBHaut.addCell(cellRIB);
          cellRIB.setPhrase(new Phrase(codeGuichet, fontLine));
          RIBHaut.addCell(cellRIB);
          cellRIB.setPhrase(new Phrase(compte, fontLine));
          RIBHaut.addCell(cellRIB);
          cellRIB.setPhrase(new Phrase(cleRib, fontLine));
          RIBHaut.addCell(cellRIB);
          cellRIB.setBorder(Rectangle.LEFT + Rectangle.RIGHT);
          cellRIB.setPhrase(new Phrase("", fontLine));
          RIBHaut.addCell(cellRIB);
          cellRIB.setBorder(Rectangle.TOP + Rectangle.LEFT + Rectangle.RIGHT + Rectangle.BOTTOM);
          cellRIB.setPhrase(new Phrase(adresseBanque, fontLine));
          RIBHaut.addCell(cellRIB);
          document.add(RIBHaut);

          // Each of the three rows fills nine columns as 7 + 1 + 1.
          PdfPTable RIBBas = new PdfPTable(9);
          RIBBas.setWidthPercentage(100.0f);
          RIBBas.setWidths(widthsBas);
          cellRIB = new PdfPCell(RIBBas.getDefaultCell());

          // A thin 5pt row that draws only a top rule above the IBAN and BIC areas.
          cellRIB.setColspan(7);
          cellRIB.setFixedHeight(5.0f);
          cellRIB.setBorder(Rectangle.TOP);
          cellRIB.setBackgroundColor(Color.WHITE);
          cellRIB.setVerticalAlignment(Element.ALIGN_MIDDLE);
          cellRIB.setHorizontalAlignment(Element.ALIGN_CENTER);
          cellRIB.setPhrase(new Phrase("", fontLine));
          RIBBas.addCell(cellRIB);
          cellRIB.setBorder(Rectangle.NO_BORDER);
          cellRIB.setColspan(1);
          cellRIB.setPhrase(new Phrase("", fontLine));
          RIBBas.addCell(cellRIB);
          cellRIB.setBorder(Rectangle.TOP);
          cellRIB.setColspan(1);
          cellRIB.setPhrase(new Phrase("", fontLine));
          RIBBas.addCell(cellRIB);

          cellRIB.setFixedHeight(15.0f);
          cellRIB.setBorder(Rectangle.TOP + Rectangle.LEFT + Rectangle.RIGHT + Rectangle.BOTTOM);
          cellRIB.setBackgroundColor(Color.LIGHT_GRAY);
          cellRIB.setColspan(7);
          cellRIB.setPhrase(new Phrase("IBAN", fontLine));
          RIBBas.addCell(cellRIB);
          cellRIB.setColspan(1);
          cellRIB.setBackgroundColor(Color.WHITE);
          cellRIB.setBorder(Rectangle.LEFT + Rectangle.RIGHT);
          cellRIB.setPhrase(new Phrase("", fontLine));
          RIBBas.addCell(cellRIB);
          cellRIB.setBorder(Rectangle.TOP + Rectangle.LEFT + Rectangle.RIGHT + Rectangle.BOTTOM);
          cellRIB.setBackgroundColor(Color.LIGHT_GRAY);
          cellRIB.setPhrase(new Phrase("BIC", fontLine));
          RIBBas.addCell(cellRIB);

          // A null or empty IBAN leaves one blank cell across the seven IBAN columns; otherwise
          // seven cells are drawn.
          if (iban == null || iban.equals("")) {
            cellRIB.setColspan(7);
            cellRIB.setBackgroundColor(Color.WHITE);
            cellRIB.setBorder(Rectangle.TOP + Rectangle.LEFT + Rectangle.RIGHT + Rectangle.BOTTOM);
            cellRIB.setPhrase(new Phrase("", fontLine));
            RIBBas.addCell(cellRIB);
          } else {
            // The IBAN value fills the first cell, then the RIB fields are regrouped into blocks
            // of four. Example: agency "12345", counter "67890", account "01234567891", key "23"
            // give "1234", "5678", "9001", "2345", "6789", "123". This needs an agency code of at
            // least 4 characters, a counter code of at least 3 and an account of at least 10.
            // Shorter values throw, and the catch below ends the header for that page.
            cellRIB.setColspan(1);
            cellRIB.setBackgroundColor(Color.WHITE);
            cellRIB.setBorder(Rectangle.BOTTOM + Rectangle.TOP + Rectangle.LEFT);
            cellRIB.setPhrase(new Phrase(iban, fontLine));
            RIBBas.addCell(cellRIB);
            cellRIB.setBorder(Rectangle.BOTTOM + Rectangle.TOP);
            cellRIB.setPhrase(new Phrase(codeAgence.substring(0, 4), fontLine));
            RIBBas.addCell(cellRIB);
            cellRIB.setPhrase(new Phrase(codeAgence.substring(4) + codeGuichet.substring(0, 3), fontLine));
            RIBBas.addCell(cellRIB);
            cellRIB.setPhrase(new Phrase(codeGuichet.substring(3) + compte.substring(0, 2), fontLine));
            RIBBas.addCell(cellRIB);
            cellRIB.setPhrase(new Phrase(compte.substring(2, 6), fontLine));
            RIBBas.addCell(cellRIB);
            cellRIB.setPhrase(new Phrase(compte.substring(6, 10), fontLine));
            RIBBas.addCell(cellRIB);
            cellRIB.setBorder(Rectangle.BOTTOM + Rectangle.TOP + Rectangle.RIGHT);
            cellRIB.setPhrase(new Phrase(compte.substring(10) + cleRib, fontLine));
            RIBBas.addCell(cellRIB);
          }
          // Closes the third row with the spacer and the BIC cell.
          cellRIB.setBackgroundColor(Color.WHITE);
          cellRIB.setBorder(Rectangle.LEFT + Rectangle.RIGHT);
          cellRIB.setPhrase(new Phrase("", fontLine));
          cellRIB.setColspan(1);
          RIBBas.addCell(cellRIB);
          cellRIB.setBorder(Rectangle.TOP + Rectangle.LEFT + Rectangle.RIGHT + Rectangle.BOTTOM);
          cellRIB.setColspan(1);
          cellRIB.setPhrase(new Phrase(bic, fontLine));
          RIBBas.addCell(cellRIB);
          document.add(RIBBas);
        }
        /*************** Listing ***************/
        // Table des titres du listing
        PdfPTable titresColonnes = new PdfPTable(4);
        titresColonnes.setWidthPercentage(100.0f);
        titresColonnes.setWidths(widths);

        PdfPCell cellTitre = new PdfPCell(titresColonnes.getDefaultCell());
        cellTitre.setFixedHeight(15.0f);
        cellTitre.setBorder(Rectangle.NO_BORDER);
        cellTitre.setPhrase(new Phrase(""));
        cellTitre.setColspan(8);
        titresColonnes.addCell(cellTitre);

        // Ligne des titres du listing
        cellTitre.setColspan(1);
        cellTitre.setFixedHeight(20.0f);
        cellTitre.setBackgroundColor(Color.LIGHT_GRAY);
        cellTitre.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cellTitre.setBorder(Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT);
        cellTitre.setHorizontalAlignment(Element.ALIGN_CENTER);
        cellTitre.setPhrase(new Phrase("FOURNISSEUR", fontLine));
        titresColonnes.addCell(cellTitre);
        cellTitre.setPhrase(new Phrase("BANQUE", fontLine));
        titresColonnes.addCell(cellTitre);
        cellTitre.setPhrase(new Phrase("N° PIECE", fontLine));
        titresColonnes.addCell(cellTitre);
        cellTitre.setBorder(Rectangle.BOTTOM + Rectangle.TOP + Rectangle.RIGHT + Rectangle.LEFT);
        cellTitre.setPhrase(new Phrase("MONTANT", fontLine));
        titresColonnes.addCell(cellTitre);

        document.add(titresColonnes);
      }
      catch (DocumentException de) {
        System.err.println(de.getMessage());
        de.printStackTrace();
      }
      catch (Exception de) {
        de.printStackTrace();
      }
    }

    /**
     * The remaining callbacks are required by PdfPageEvent and do nothing.
     */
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

    public void onGenericTag(PdfWriter writer, Document document, Rectangle rect, String text) {
    }
  }

  /**
   * Indique bien que l'action est à exécuter côté serveur.
   * 
   * @return true
   */
  @Override
  public boolean serverSide() {
    return true;
  }

  /**
   * Edition du bordereau de paiement des réglements fournisseurs.
   * 
   * @param s La session associée à la requête
   * @param r La requête envoyée à l'action
   * @param info Les informations saisies à transmettre.
   * @return false si le bordereau n'a pas pu être produit, sinon true
   * @throws Exception Si une erreur se produit
   */
  @Override
  public boolean service(Session s, ServletRequest r, Object info) throws Exception {
    // Declared outside the try so that finally can close it even when generation fails.
    FileOutputStream sortie = null;
    try {
      // Stored in the field because the page event constructor queries it.
      con = s.getConnection(null);

      // Format pour les montants
      DecimalFormatSymbols dfs = new DecimalFormatSymbols();
      dfs.setDecimalSeparator('.');
      dfs.setGroupingSeparator(' ');
      numFormat.setDecimalFormatSymbols(dfs);
      numFormat.setNegativeSuffix("-");
      numFormat.setNegativePrefix("");
      numFormat.setPositiveSuffix(" ");
      numFormat.setGroupingUsed(true);
      numFormat.setGroupingSize(3);

      // Identification du dossier en cours
      String dossierId = s.getCookie().get("Dossier_Id");
      // Code remise
      String id = r.getParameter("id");
      // Must be set before MyPageEvent is built, because its bank query prefixes the table with
      // this schema.
      base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
      // Type de réglement
      String typer = r.getParameter("Type_Reg");
      // Journal associé au compte bancaire
      String journal = r.getParameter("Journal");
      // "1" si la remise est déjà faite
      String Remis = r.getParameter("Remis");
      // Date de remise
      String Date_Remis = r.getParameter("Date_Remis");
      // If the Banque parameter is missing, this throws and the catch returns false. Remis and
      // Liste_Reglement below behave the same way.
      boolean BQ = r.getParameter("Banque").equals("true");

      // Création de la page pdf
      Document document = new Document(PageSize.A4, 25, 25, 25, 25);
      String chemin = s.getAppConfiguration().get("lordaria.absdir") + "/pdf/";
      // getName keeps only the last path element of id, so the file lands directly in the pdf
      // directory. For example, "a/b/42" gives bordereau_42.pdf.
      String fichierPdf = "bordereau_" + new File(id).getName() + ".pdf";

      sortie = new FileOutputStream(chemin + fichierPdf);
      PdfWriter writer = PdfWriter.getInstance(document, sortie);
      // Gestion de la mise en page
      MyPageEvent event = new MyPageEvent(dossierId, typer, journal, BQ);
      writer.setPageEvent(event);

      // Initialisation du total de la remise
      double total = 0;

      // Création du tableau contenant le listing des réglements pour la remise
      // 4 colonnes : Fournisseur,Banque,N° pièce,montant
      PdfPTable listing = new PdfPTable(4);
      listing.setWidthPercentage(100.0f);
      listing.setWidths(widths);

      String reqReglements = "";
      String[] params = new String[0];
      // Remis "1" selects every remitted payment for Date_Remis. Otherwise the comma-separated
      // Liste_Reglement names the payments one by one. Both are sorted by payment date.
      if (Remis.equals("1")) {
        reqReglements = "select * from " + base + ".REGLEMENT_FOURNISSEUR r";
        reqReglements = reqReglements + " where Remis=1";
        reqReglements = reqReglements + " and Date_Remis=?";
        reqReglements = reqReglements + " order by Date_Reg";
        params = new String[] { Date_Remis };
      }
      else {
        // Example: "12, 15,20" yields three ids and the clause "Reglement_Id=? or Reglement_Id=?
        // or Reglement_Id=?". The values are trimmed when bound, so " 15" binds as "15".
        String[] reglements = r.getParameter("Liste_Reglement").split(",");
        if (reglements.length > 0) {
          reqReglements = "select * from " + base + ".REGLEMENT_FOURNISSEUR r";
          reqReglements = reqReglements + " where Reglement_Id=?";
          for (int z = 1; z < reglements.length; z++) {
            reqReglements = reqReglements + " or Reglement_Id=?";
          }
          reqReglements = reqReglements + " order by Date_Reg";
          params = reglements;
        }
      }
      // In both branches the number of placeholders equals params.length.
      PreparedStatement stt = con.prepareStatement(reqReglements);
      for (int p = 0; p < params.length; p++) {
        stt.setString(p + 1, params[p].trim());
      }
      ResultSet rset = stt.executeQuery();
      // Each row appends four cells and adds its amount to the running double total.
      while (rset.next()) {
        String banque = rset.getString("Banque_Fournisseur");
        String raisonSociale = rset.getString("Raison_Sociale");
        String numPiece = rset.getString("Num_Piece");
        double montant = rset.getDouble("Montant");

        putLigneRemise(listing, raisonSociale, banque, numPiece, montant);
        total = total + montant;
      }
      stt.close();

      // The total row completes the four-column layout; with no matching payments it shows 0.00.
      putTotalRemise(listing, total);
      // The document opens only after the listing is built, and the page event then adds the
      // header when the first page starts. Any page the table overflows onto gets the header
      // again.
      if (!document.isOpen()) {
        document.open();
      }
      document.add(listing);

      if (document.isOpen()) {
        document.close();
      }
      try {
        // The PDF lasts only until the JVM exits. If registering it for deletion throws a
        // SecurityException, that is logged and the result is not affected.
        File filePdf = new File(chemin, fichierPdf);
        filePdf.deleteOnExit();
      }
      catch (SecurityException se) {
        s.trace("Impossible d'enregistrer le fichier à supprimer");
        se.printStackTrace();
      }
    }
    catch (Exception e) {
      // Any failure, including a bad parameter or a query error, prints the trace and makes
      // service return false; a partly written file may remain.
      e.printStackTrace();
      return false;
    }
    finally {
      // The stream and the connection are released on every path, including a false return.
      if (sortie != null) {
        sortie.close();
      }
      if (con != null) {
        s.closeConnection(con, null);
      }
    }
    return true;
  }

  /**
   * Appends one row of four cells. The first three have only a left border and the amount has left
   * and right borders, giving vertical rules with no horizontal lines between rows. A zero amount
   * is left-aligned; other amounts are right-aligned with 5pt of right padding.
   */
  private void putLigneRemise(PdfPTable listing, String raisonSociale, String banque, String numPiece, double montant) {
    PdfPCell cellListing = new PdfPCell(listing.getDefaultCell());
    cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cellListing.setBorder(Rectangle.LEFT);
    cellListing.setPaddingRight(0.0f);
    cellListing.setPhrase(new Phrase(raisonSociale, fontLine));
    listing.addCell(cellListing);
    cellListing.setPhrase(new Phrase(banque, fontLine));
    listing.addCell(cellListing);
    cellListing.setPhrase(new Phrase(numPiece, fontLine));
    listing.addCell(cellListing);
    cellListing.setBorder(Rectangle.LEFT + Rectangle.RIGHT);
    cellListing.setHorizontalAlignment((montant == 0) ? Element.ALIGN_LEFT : Element.ALIGN_RIGHT);
    cellListing.setPaddingRight(5.0f);
    cellListing.setPhrase(new Phrase(numFormat.format(montant), fontLine));
    listing.addCell(cellListing);
  }

  /**
   * Appends the closing row on a grey background: a blank cell over two columns, the "TOTAL"
   * label, then the formatted total right-aligned, filling all four columns.
   */
  private void putTotalRemise(PdfPTable listing, double total) {
    PdfPCell cellListing = new PdfPCell(listing.getDefaultCell());
    cellListing.setFixedHeight(20.0f);
    cellListing.setVerticalAlignment(Element.ALIGN_MIDDLE);
    cellListing.setBackgroundColor(new Color(210, 210, 210));
    cellListing.setHorizontalAlignment(Element.ALIGN_CENTER);
    cellListing.setColspan(2);
    cellListing.setBorder(Rectangle.LEFT + Rectangle.TOP + Rectangle.BOTTOM);
    cellListing.setPhrase(new Phrase("", fontLine));
    listing.addCell(cellListing);
    cellListing.setColspan(1);
    cellListing.setBorder(Rectangle.RIGHT + Rectangle.TOP + Rectangle.BOTTOM);
    cellListing.setPhrase(new Phrase("TOTAL", fontLine));
    listing.addCell(cellListing);
    cellListing.setHorizontalAlignment(Element.ALIGN_RIGHT);
    cellListing.setColspan(1);
    cellListing.setBorder(Rectangle.RIGHT + Rectangle.TOP + Rectangle.BOTTOM + Rectangle.LEFT);
    cellListing.setPaddingRight(5.0f);
    cellListing.setPhrase(new Phrase(numFormat.format(total), fontLine));
    listing.addCell(cellListing);

  }
}
