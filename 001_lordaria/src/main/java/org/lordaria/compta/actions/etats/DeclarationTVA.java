/*
 * Draws a two-page A4 PDF that reproduces the layout of a blank French VAT (TVA) return form with
 * iText, and writes it to a fixed file. service builds four shared template cells and a number
 * format, opens the document, and then calls the put methods in page order. Each put method builds
 * one table block and adds it to the document field. The templates are changed in place while rows
 * are added, so each method sees whatever borders, spans and alignment the previous one left, and
 * the call order matters. The case, titre and make helpers return single cells or nested tables
 * for use inside those blocks, and every value box is left empty.
 */
package org.lordaria.compta.actions.etats;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;

/**
 * The document and the four template cells are instance fields, so the put methods share them
 * instead of taking parameters. They are only usable inside a service call, after service has
 * built the templates.
 */
public class DeclarationTVA extends Action {

   /**
    * Pattern 0.00 keeps exactly two decimals. service then switches grouping on with a space every
    * three digits and adds a trailing space to positives. So 1234.5 becomes "1 234.50 " and
    * -1234.5 becomes "-1 234.50".
    */
   private DecimalFormat numFormat = new DecimalFormat("0.00");
   /**
    * The point size is the second constructor argument: font11G is 10 pt bold black, font11GB is 9
    * pt bold white and font12GB is 11 pt bold white. The two white faces are the ones titreBleu
    * uses on the blue bars.
    */
   private static final Font font11G = new Font(Font.HELVETICA, 10f, Font.BOLD);
   private static final Font font11GB = new Font(Font.HELVETICA, 9f, Font.BOLD, Color.WHITE);
   private static final Font font12GB = new Font(Font.HELVETICA, 11f, Font.BOLD, Color.WHITE);
   private static final Font font8G = new Font(Font.HELVETICA, 8f, Font.BOLD);
   private static final Font font9G = new Font(Font.HELVETICA, 9f, Font.BOLD);
   private static final Font font8N = new Font(Font.HELVETICA, 8f, Font.NORMAL);
   /**
    * 6.5 pt is the smallest face here; it is used for the payment-frame labels on page one and for
    * the footer notice.
    */
   private static final Font font6N = new Font(Font.HELVETICA, 6.5f, Font.NORMAL);
   private static final Font font7I = new Font(Font.HELVETICA, 7f, Font.ITALIC);
   private static final Font font7G = new Font(Font.HELVETICA, 7f, Font.BOLD);
   private static final Font font7N = new Font(Font.HELVETICA, 7f, Font.NORMAL);
   /**
    * BLEU is both the frame border colour and the fill of title bars. CIEL fills the narrow
    * line-number strip and ROSE fills the column of four-digit code boxes.
    */
   private static final Color BLEU = new Color(52, 84, 193);
   private static final Color CIEL = new Color(215, 226, 255);
   private static final Color ROSE = new Color(255, 180, 195);

   /**
    * Created anew on each service call. Every put method adds to it, so they must all run between
    * open() and close().
    */
   Document document;
   /**
    * Reusable cell templates. Methods set a phrase, border or span on one, add it, and then often
    * put the border back. Whatever a method leaves set is inherited by the next cell added from
    * that template, and also by copies made later in caseSimple, caseText and caseForm.
    */
   PdfPCell cellText;
   PdfPCell cellForm;
   PdfPCell cellCiel;
   PdfPCell cellRose;

   public boolean serverSide() {
      return true;
   }

   /**
    * Returns true once the document is closed. Any iText or I/O failure, including a missing
    * output directory, is thrown to the caller instead.
    */
   public boolean service(Session s, ServletRequest r, Object info) throws Exception {

      // This table is only used for its default cell; each template copies it and so starts from
      // iText's default cell settings before its own changes.
      PdfPTable pptInit = new PdfPTable(1);
      cellText = new PdfPCell(pptInit.getDefaultCell());
      // Plain label cell: no border, vertically centred, 8 pt left indent. Its BLEU colour only
      // shows once a method turns on an edge, as putCreditTaxe does with TOP and BOTTOM.
      cellText.setVerticalAlignment(Element.ALIGN_MIDDLE);
      cellText.setBorder(PdfPCell.NO_BORDER);
      cellText.setBorderColor(BLEU);
      cellText.setPaddingLeft(8.0f);

      // Value-box template with only left and right edges, so boxes stacked in a column join into
      // one continuous column. Methods add TOP or BOTTOM to open or close a box.
      cellForm = new PdfPCell(pptInit.getDefaultCell());
      cellForm.setVerticalAlignment(Element.ALIGN_MIDDLE);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cellForm.setBorderColor(BLEU);

      // Light-blue strip with only a left edge, holding line numbers such as 08 or 19. Zero right
      // padding gives the narrow strip column its full width for the text.
      cellCiel = new PdfPCell(pptInit.getDefaultCell());
      cellCiel.setVerticalAlignment(Element.ALIGN_MIDDLE);
      cellCiel.setBorder(PdfPCell.LEFT);
      cellCiel.setBackgroundColor(CIEL);
      cellCiel.setBorderColor(BLEU);
      cellCiel.setPaddingRight(0.0f);

      // Pink, centred code box with left and right edges; the four-digit codes printed beside the
      // value boxes go in it.
      cellRose = new PdfPCell(pptInit.getDefaultCell());
      cellRose.setVerticalAlignment(Element.ALIGN_MIDDLE);
      cellRose.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cellRose.setBackgroundColor(ROSE);
      cellRose.setBorderColor(BLEU);
      cellRose.setHorizontalAlignment(Element.ALIGN_CENTER);

      // Setting both separators explicitly overrides the default locale's symbols, so the
      // formatted output is the same whatever locale the server runs with.
      DecimalFormatSymbols dfs = new DecimalFormatSymbols();
      dfs.setDecimalSeparator('.');
      dfs.setGroupingSeparator(' ');
      numFormat.setDecimalFormatSymbols(dfs);
      // Negatives get only a leading minus and no suffix; positives get no sign and one trailing
      // space.
      numFormat.setNegativeSuffix("");
      numFormat.setNegativePrefix("-");
      numFormat.setPositiveSuffix(" ");
      numFormat.setGroupingUsed(true);
      numFormat.setGroupingSize(3);

      // A4 with 18 pt margins on every side. Tables set to 100% width therefore span 595 - 36 =
      // 559 pt.
      document = new Document(PageSize.A4, 18, 18, 18, 18);

      // The output path is the configured lordaria.absdir followed by /pdf/declare.pdf. The name is
      // fixed, so each call replaces the file written by the previous one.
      String chemin = s.getAppConfiguration().get("lordaria.absdir") + "/pdf/";
      PdfWriter.getInstance(document, new FileOutputStream(chemin + "declare.pdf"));
      document.open();

      // nbH 0 takes the single-face branch of titreBleu, so this whole header is in 9 pt white
      // bold.
      document.add(titreBleu("MODALITÉS DE DÉCLARATION ET DE PAIEMENT (voir notice)", 0));

      // Page one holds only the rounding note and the payment, date and signature frame.
      putCadre2();
      putCadre3();

      document.newPage();

      // The templates are rebuilt from scratch because putCadre3 leaves cellRose spanning 6
      // columns and left-aligned, and cellCiel spanning 2. Reusing them would shift every page-two
      // row.
      cellText = new PdfPCell(pptInit.getDefaultCell());
      cellText.setVerticalAlignment(Element.ALIGN_MIDDLE);
      cellText.setBorder(PdfPCell.NO_BORDER);
      cellText.setBorderColor(BLEU);
      cellText.setPaddingLeft(8.0f);

      cellForm = new PdfPCell(pptInit.getDefaultCell());
      cellForm.setVerticalAlignment(Element.ALIGN_MIDDLE);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cellForm.setBorderColor(BLEU);

      cellCiel = new PdfPCell(pptInit.getDefaultCell());
      cellCiel.setVerticalAlignment(Element.ALIGN_MIDDLE);
      cellCiel.setBorder(PdfPCell.LEFT);
      cellCiel.setBackgroundColor(CIEL);
      cellCiel.setBorderColor(BLEU);
      cellCiel.setPaddingRight(0.0f);

      cellRose = new PdfPCell(pptInit.getDefaultCell());
      cellRose.setVerticalAlignment(Element.ALIGN_MIDDLE);
      cellRose.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cellRose.setBackgroundColor(ROSE);
      cellRose.setBorderColor(BLEU);
      cellRose.setHorizontalAlignment(Element.ALIGN_CENTER);

      // Page two runs top to bottom: the checkbox row, a 5 pt gap, frame A, frame B in two tables,
      // the credit and payable frame, and then the footer. putCadreB must stay before putCadreB2,
      // which relies on cellCiel still being centred with a left edge.
      putNeant();
      putSpace(document, 5);
      // nbH 3 puts the first three characters, "A M", in the 11 pt face and the rest in 9 pt; the
      // B title below is split the same way.
      document.add(titreBleu("A MONTANT DES OPÉRATIONS RÉALISÉES", 3));
      putCadreA();
      document.add(titreBleu("B DÉCOMPTE DE LA TVA À PAYER", 3));
      putCadreB();
      putCadreB2();
      putCreditTaxe();
      putTexteBas();

      // close() finishes the PDF structure; until it runs, declare.pdf is not a complete file.
      document.close();

      return true;
   }

   /**
    * One full-width box with a fixed 25 pt height. The single Phrase mixes a bold 8 pt sentence
    * with a normal 8 pt reference.
    */
   private void putCadre2() throws DocumentException {
      PdfPTable pptCadre2 = new PdfPTable(1);
      pptCadre2.setWidthPercentage(100f);

      PdfPCell cell = new PdfPCell(pptCadre2.getDefaultCell());
      cell.setFixedHeight(25.0f);
      cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
      cell.setPaddingLeft(10.0f);
      cell.setBorderColor(BLEU);
      Phrase p = new Phrase();
      p.add(new Chunk("L'arrondissement des bases et des cotisations s'effectue à l'euro le plus proche ", font8G));
      p.add(new Chunk("(cf. les règles d'arrondissement, page 2 de la notice n\ufffd 3310 NOT-K).", font8N));
      cell.setPhrase(p);
      pptCadre2.addCell(cell);
      document.add(pptCadre2);
   }

   /**
    * Eight-column frame in three rows, where the spans in each row must add up to 8, or later
    * cells shift into the following row. Row 1 is the title (2) plus the reserved band (6); row 2
    * is four 1-span labels plus two 2-span cells; row 3 is 2 + 1 + 2 + 1 + 1 + 1.
    */
   private void putCadre3() throws DocumentException {
      PdfPTable pptCadre3 = new PdfPTable(8);
      pptCadre3.setWidthPercentage(100f);
      // Integer relative widths that sum to 100, so each is a percentage of the page width; the
      // 2-span title therefore covers 23 + 10 = 33%.
      int[] widths = { 23, 10, 15, 5, 7, 15, 10, 15 };
      pptCadre3.setWidths(widths);

      PdfPCell cell;

      // titreBleu's table is wrapped in a borderless 2-span cell with zero padding, so the blue
      // bar fills the cell from edge to edge.
      cell = new PdfPCell(titreBleu("PAIEMENT, DATE, SIGNATURE", 0));
      cell.setBorder(PdfPCell.NO_BORDER);
      cell.setPadding(0.0f);
      cell.setColspan(2);
      pptCadre3.addCell(cell);

      // This span and alignment stay on cellRose after the method returns, which is why service
      // rebuilds the templates before page two.
      cellRose.setColspan(6);
      cellRose.setHorizontalAlignment(Element.ALIGN_LEFT);
      cellRose.setPhrase(new Phrase("RÉSERVÉ À L'ADMINISTRATION", font9G));
      pptCadre3.addCell(cellRose);

      cellText.setPhrase(new Phrase("Date :", font6N));
      pptCadre3.addCell(cellText);
      cellText.setPhrase(new Phrase("Signature :", font6N));
      pptCadre3.addCell(cellText);
      cellCiel.setPhrase(new Phrase("Somme :", font6N));
      pptCadre3.addCell(cellCiel);
      cellCiel.setPhrase(new Phrase("Date :", font6N));
      pptCadre3.addCell(cellCiel);

      // The 2-span blank and the 2-span cellCiel label close row 2 at 8. The next blank cellText
      // still has span 2 and opens row 3.
      cellText.setColspan(2);
      cellText.setPhrase(new Phrase("", font6N));
      pptCadre3.addCell(cellText);
      cellCiel.setColspan(2);
      cellCiel.setPhrase(new Phrase("P\ufffdnalit\ufffds :", font6N));
      pptCadre3.addCell(cellCiel);
      cellText.setPhrase(new Phrase("", font6N));
      pptCadre3.addCell(cellText);

      // Back to span 1 so that row 3 totals 8 with the cells that follow.
      cellText.setColspan(1);
      cellText.setPhrase(new Phrase("", font6N));
      pptCadre3.addCell(cellText);

      // A fresh copy of the table's default cell, so it keeps iText's default box border instead
      // of the blue template edges. The same object is reused for the rest of row 3, changing only
      // span and phrase.
      cell = new PdfPCell(pptCadre3.getDefaultCell());
      cell.setColspan(2);
      cell.setPhrase(new Phrase("N\ufffd PEC......", font6N));
      pptCadre3.addCell(cell);
      cell.setColspan(1);
      cell.setPhrase(new Phrase(""));

      pptCadre3.addCell(cell);
      cell.setPhrase(new Phrase("Taux 5%", font6N));
      pptCadre3.addCell(cell);
      cell.setPhrase(new Phrase("9005", font6N));
      pptCadre3.addCell(cell);
      document.add(pptCadre3);
   }

   /**
    * Three columns at 88/5/7%: the instruction text, a pink code box and a checkbox. One cell
    * object serves the first two, so padding, fill and alignment are changed between the two adds.
    */
   private void putNeant() throws DocumentException {
      PdfPTable pptNeant = new PdfPTable(3);
      pptNeant.setWidthPercentage(100f);
      float[] widths = { 88f, 5f, 7f };
      pptNeant.setWidths(widths);

      PdfPCell cell = new PdfPCell(pptNeant.getDefaultCell());
      cell.setBorderColor(BLEU);
      cell.setFixedHeight(16f);
      cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
      String texte = "Si vous n'avez \ufffd remplir aucune ligne de ce formulaire (d\ufffdclaration « n\ufffdant »), veuillez cocher la case \ufffd droite";
      cell.setPaddingLeft(5.0f);
      cell.setPhrase(new Phrase(texte, font9G));
      pptNeant.addCell(cell);
      cell.setPaddingLeft(0.0f);
      cell.setBackgroundColor(ROSE);
      cell.setHorizontalAlignment(Element.ALIGN_CENTER);
      cell.setPhrase(new Phrase("0010", font8N));
      pptNeant.addCell(cell);
      // The checkbox is makeCase's one-cell table. The 7% column is about 559 × 0.07 ≈ 39 pt, and
      // 12 pt of padding on each side leaves a box roughly 15 pt wide.
      cell = new PdfPCell(makeCase());
      cell.setPadding(3.0f);
      cell.setPaddingLeft(12.0f);
      cell.setPaddingRight(12.0f);
      cell.setBorderColor(BLEU);
      pptNeant.addCell(cell);

      document.add(pptNeant);
   }

   /**
    * Two-column outer table whose halves are nested 4-column tables of strip, label, code box and
    * value box. The left half lists taxable operations and the right half non-taxable ones. Each
    * half has 11 rows; the right half gets two blank rows to reach that count.
    */
   private void putCadreA() throws DocumentException {
      PdfPTable pptCadreA = new PdfPTable(2);
      pptCadreA.setWidthPercentage(100f);

      PdfPCell cell = new PdfPCell(pptCadreA.getDefaultCell());
      PdfPCell c;
      // With padding 0 each nested table fills its 50% half, so these become 2.4, 27.6, 5 and 15%
      // of the page. In the right half the code box then lands at 80–85% and the value box at
      // 85–100%, the same positions as in putCadreB2.
      float[] widths = { 4.8f, 55.2f, 10f, 30f };

      PdfPTable pptGauche = new PdfPTable(4);
      pptGauche.setWidths(widths);

      // This one cell provides both the blank strip cell and the 3-span heading, so the heading
      // band also has the light-blue fill and no border.
      cell.setBorder(PdfPCell.NO_BORDER);
      cell.setPhrase(new Phrase(""));
      cell.setBackgroundColor(CIEL);
      pptGauche.addCell(cell);
      // Strip (1) plus heading (3) completes the first 4-column row.
      cell.setColspan(3);
      cell.setPhrase(new Phrase("OPÉRATIONS IMPOSABLES (H.T.)", font11G));
      pptGauche.addCell(cell);
      cell.setColspan(1);

      // Each row is four adds in column order: number, label, code, value. Rows without a code
      // still pass empty strings so the pink column stays unbroken.
      pptGauche.addCell(caseCiel("01"));
      c = caseText("Ventes, prestations de services" + repT(7));
      // Full justification stretches the label and its repT dot leader across the whole label
      // column, so the dots reach the code box.
      c.setHorizontalAlignment(Element.ALIGN_JUSTIFIED_ALL);
      pptGauche.addCell(c);
      pptGauche.addCell(caseForm(""));
      pptGauche.addCell(caseForm(""));

      pptGauche.addCell(caseCiel("02"));
      c = caseText("Autres op\ufffdrations imposables" + repT(8));
      c.setHorizontalAlignment(Element.ALIGN_JUSTIFIED_ALL);
      pptGauche.addCell(c);
      pptGauche.addCell(caseRose("0981"));
      pptGauche.addCell(caseForm(""));

      pptGauche.addCell(caseCiel("03"));
      pptGauche.addCell(caseSimple("Acquisitions intracommunautaires" + repT(5)));
      pptGauche.addCell(caseRose("0031"));
      pptGauche.addCell(caseForm(""));

      pptGauche.addCell(caseCiel(""));
      pptGauche.addCell(caseSimple("(dont ventes \ufffd distance et/ou op\ufffdrations"));
      pptGauche.addCell(caseRose(""));
      pptGauche.addCell(caseSimple(""));

      pptGauche.addCell(caseCiel(""));
      pptGauche.addCell(caseSimple("de montage :"));
      pptGauche.addCell(caseRose(""));
      pptGauche.addCell(caseSimple(""));

      pptGauche.addCell(caseCiel(""));
      pptGauche.addCell(caseSimple("....................)"));
      pptGauche.addCell(caseRose(""));
      pptGauche.addCell(caseSimple(""));

      pptGauche.addCell(caseCiel("3A"));
      pptGauche.addCell(caseSimple("Livraisons de gaz naturel ou"));
      pptGauche.addCell(caseRose(""));
      pptGauche.addCell(caseSimple(""));

      pptGauche.addCell(caseCiel(""));
      pptGauche.addCell(caseSimple("d'\ufffdlectricit\ufffd imposables en France" + repT(5)));
      pptGauche.addCell(caseRose("0030"));
      pptGauche.addCell(caseSimple(""));

      pptGauche.addCell(caseCiel("3B"));
      // repT(18) appends 18 " ." pairs, 36 characters, as a dot leader after this short label.
      pptGauche.addCell(caseSimple("R\ufffdgularisations" + repT(18)));
      pptGauche.addCell(caseRose("0036"));
      pptGauche.addCell(caseSimple(""));

      pptGauche.addCell(caseCiel(""));
      pptGauche.addCell(caseSimple("(Important : cf. notice)"));
      pptGauche.addCell(caseRose(""));
      pptGauche.addCell(caseSimple(""));

      // partie à droite
      PdfPTable pptDroite = new PdfPTable(4);
      // Same widths as the left half, so both halves have the same column layout.
      pptDroite.setWidths(widths);

      // cell still carries the light-blue fill and no border from the left half; only span and
      // phrase change for this heading.
      pptDroite.addCell(caseCiel(""));
      cell.setColspan(3);
      cell.setPhrase(new Phrase("OPÉRATIONS NON IMPOSABLES", font11G));
      pptDroite.addCell(cell);
      cell.setColspan(1);

      pptDroite.addCell(caseCiel("04"));
      pptDroite.addCell(caseSimple("Exportations hors CE"));
      pptDroite.addCell(caseRose("0032"));
      pptDroite.addCell(caseSimple(""));

      pptDroite.addCell(caseCiel("05"));
      pptDroite.addCell(caseSimple("Autres op\ufffdrations non imposables"));
      pptDroite.addCell(caseRose("0033"));
      pptDroite.addCell(caseSimple(""));

      pptDroite.addCell(caseCiel("06"));
      pptDroite.addCell(caseSimple("Livraisons intracommunautaires"));
      pptDroite.addCell(caseRose("0034"));
      pptDroite.addCell(caseSimple(""));

      pptDroite.addCell(caseCiel("6A"));
      pptDroite.addCell(caseSimple("Livraisons de gaz naturel ou d'\ufffdlectricit\ufffd"));
      pptDroite.addCell(caseRose(""));
      pptDroite.addCell(caseSimple(""));

      pptDroite.addCell(caseCiel(""));
      pptDroite.addCell(caseSimple("non imposables en France"));
      pptDroite.addCell(caseRose("0029"));
      pptDroite.addCell(caseSimple(""));

      pptDroite.addCell(caseCiel("07"));
      pptDroite.addCell(caseSimple("Achats en franchise"));
      pptDroite.addCell(caseRose("0037"));
      pptDroite.addCell(caseSimple(""));

      // These two empty rows bring the right half up to the left half's 11 rows.
      pptDroite.addCell(caseCiel(""));
      pptDroite.addCell(caseSimple(""));
      pptDroite.addCell(caseRose(""));
      pptDroite.addCell(caseSimple(""));

      pptDroite.addCell(caseCiel(""));
      pptDroite.addCell(caseSimple(""));
      pptDroite.addCell(caseRose(""));
      pptDroite.addCell(caseSimple(""));

      pptDroite.addCell(caseCiel("7B"));
      pptDroite.addCell(caseSimple("R\ufffdgularisations"));
      pptDroite.addCell(caseRose("0039"));
      pptDroite.addCell(caseSimple(""));

      pptDroite.addCell(caseCiel(""));
      pptDroite.addCell(caseSimple("(Important : cf. notice"));
      pptDroite.addCell(caseRose(""));
      pptDroite.addCell(caseSimple(""));

      // Ajout des parties gauche et droite dans un tableau unique
      cell = new PdfPCell(pptGauche);
      // Zero padding lets the nested table fill the outer cell. The outer cell keeps its default
      // box border, now drawn in BLEU, which frames each half.
      cell.setPadding(0.0f);
      cell.setBorderColor(BLEU);
      pptCadreA.addCell(cell);

      cell = new PdfPCell(pptDroite);
      cell.setPadding(0.0f);
      cell.setBorderColor(BLEU);
      pptCadreA.addCell(cell);

      document.add(pptCadreA);

   }

   /**
    * Five columns: strip, label, code box, base value and tax value, with every row adding exactly
    * five cells from the templates. In the heading row cellCiel's border changes cell by cell to
    * rule the column titles. The centring and left edge it is left with carry on into putCadreB2.
    */
   private void putCadreB() throws DocumentException {
      PdfPTable pptCadreB = new PdfPTable(5);
      pptCadreB.setWidthPercentage(100f);
      // Sum 100: the code box sits at 65–70%, base at 70–85% and tax at 85–100%, so the tax column
      // lines up with the value columns of putCadreB2 and of the right halves of frame A and the
      // credit frame.
      float[] widths = { 2.4f, 62.6f, 5f, 15f, 15f };
      pptCadreB.setWidths(widths);

      // Première ligne
      cellCiel.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellCiel);
      // The first cell keeps the left edge as the frame's outer border; the title cell drops every
      // edge.
      cellCiel.setBorder(PdfPCell.NO_BORDER);
      cellCiel.setPhrase(new Phrase("TVA BRUTE", font11G));
      pptCadreB.addCell(cellCiel);
      // This centring stays on cellCiel for every later line number here and in putCadreB2.
      cellCiel.setHorizontalAlignment(Element.ALIGN_CENTER);
      cellCiel.setBorder(PdfPCell.BOTTOM);
      cellCiel.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellCiel);
      // Bottom and left edges on the two value headings rule the header grid; the last one also
      // closes the right side of the frame.
      cellCiel.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT);
      cellCiel.setPhrase(new Phrase("Base hors taxe", font11G));
      pptCadreB.addCell(cellCiel);
      cellCiel.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT | PdfPCell.RIGHT);
      cellCiel.setPhrase(new Phrase("Taxe due", font11G));
      pptCadreB.addCell(cellCiel);
      // Back to the left-edge-only strip for the body rows.
      cellCiel.setBorder(PdfPCell.LEFT);
      cellCiel.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellCiel);
      // Bold rows without a number serve as sub-headings; they still add a code cell and two value
      // cells so the bordered columns stay joined.
      cellText.setPhrase(new Phrase("Op\ufffdrations r\ufffdalis\ufffdes en France m\ufffdtropolitaine", font8G));
      pptCadreB.addCell(cellText);
      cellRose.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("08", font8N));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Taux normal 19,6 %", font8N));
      pptCadreB.addCell(cellText);
      cellRose.setPhrase(new Phrase("0206", font8N));
      pptCadreB.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("09", font8N));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Taux r\ufffdduit 5,5 %", font8N));
      pptCadreB.addCell(cellText);
      cellRose.setPhrase(new Phrase("0105", font8N));
      pptCadreB.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("9B", font8N));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("......", font8N));
      pptCadreB.addCell(cellText);
      cellRose.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellCiel.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Op\ufffdrations r\ufffdalis\ufffdes dans les DOM", font8G));
      pptCadreB.addCell(cellText);
      cellRose.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("10", font8N));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Taux normal 8,5 %", font8N));
      pptCadreB.addCell(cellText);
      cellRose.setPhrase(new Phrase("0201", font8N));
      pptCadreB.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("11", font8N));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Taux r\ufffdduit 2,1 %", font8N));
      pptCadreB.addCell(cellText);
      cellRose.setPhrase(new Phrase("0100", font8N));
      pptCadreB.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("12", font8N));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase(".........", font8N));
      pptCadreB.addCell(cellText);
      cellRose.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellCiel.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Op\ufffdrations imposables \ufffd un autre taux", font8G));
      pptCadreB.addCell(cellText);
      cellRose.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellCiel.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("(France m\ufffdtropolitaine ou DOM)", font8G));
      pptCadreB.addCell(cellText);
      cellRose.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("13", font8N));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Ancien taux", font8N));
      pptCadreB.addCell(cellText);
      cellRose.setPhrase(new Phrase("0900", font8N));
      pptCadreB.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("14", font8N));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Op\ufffdrations imposables \ufffd un particulier (d\ufffdcompte effectu\ufffd sur annexe 3310 A)", font8N));
      pptCadreB.addCell(cellText);
      // The last row closes the boxes with bottom edges, which are removed straight away so later
      // users of cellRose and cellForm get the open-column style back.
      cellRose.setBorder(PdfPCell.LEFT | PdfPCell.BOTTOM | PdfPCell.RIGHT);
      cellRose.setPhrase(new Phrase("0950", font8N));
      pptCadreB.addCell(cellRose);
      cellRose.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.BOTTOM | PdfPCell.RIGHT);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      document.add(pptCadreB);
   }

   private void putCadreB2() throws DocumentException {
      PdfPTable pptCadreB = new PdfPTable(4);
      pptCadreB.setWidthPercentage(100f);
      float[] widths = { 2.4f, 77.6f, 5f, 15f };
      pptCadreB.setWidths(widths);

      cellCiel.setPhrase(new Phrase("15", font8N));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("TVA ant\ufffdrieurement d\ufffdduite \ufffd reverser", font8N));
      pptCadreB.addCell(cellText);
      cellRose.setBorder(PdfPCell.TOP | PdfPCell.LEFT | PdfPCell.RIGHT);
      cellRose.setPhrase(new Phrase("0600", font8N));
      pptCadreB.addCell(cellRose);
      cellRose.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);

      // lignes 16 à 18
      PdfPTable pptCadreB3 = new PdfPTable(3);
      // Nested three-part row: 2.4% strip, 47.6% note and a 50% table on the right. It is placed
      // below in a cell spanning all four outer columns.
      pptCadreB3.setWidthPercentage(100f);
      float[] widthsB3 = { 2.4f, 47.6f, 50.0f };
      pptCadreB3.setWidths(widthsB3);
      // première partie à gauche : éléments en rouge

      PdfPTable pptGauche = new PdfPTable(1);

      // One borderless pink cell holding a four-line note in 10 pt bold; the \n breaks set its
      // lines.
      pptGauche.setWidthPercentage(100f);

      PdfPCell cell = new PdfPCell(pptGauche.getDefaultCell());
      cell.setBackgroundColor(ROSE);
      cell.setBorder(PdfPCell.NO_BORDER);
      cell.setPhrase(new Phrase("La ligne 11 ne concerne que les DOM.\n" + "Les autres op\ufffdrations relevant du taux\n" + "de 2,1 % continuent d'\ufffdtre d\ufffdclar\ufffdes\n" + "sur l'annexe 3310 A.", font11G));
      pptGauche.addCell(cell);

      // deuxième partie à droite : lignes 16 à 18
      float[] widthsD = { 4.8f, 55.2f, 10f, 30f };
      // Within the right 50%, (4.8 + 55.2)% of 50 = 30, so the code column starts at 50 + 30 = 80%
      // of the page, matching this frame's own code column.
      PdfPTable pptDroite = new PdfPTable(4);
      pptDroite.setWidths(widthsD);
      cellCiel.setPhrase(new Phrase("16", font8N));
      pptDroite.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Total de la TVA brute due (lignes 08 \ufffd 15)", font7G));
      pptDroite.addCell(cellText);
      cellRose.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellRose);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.BOTTOM | PdfPCell.RIGHT);
      cellForm.setPhrase(new Phrase(""));
      pptDroite.addCell(cellForm);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cellCiel.setPhrase(new Phrase("17", font8N));
      pptDroite.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Dont TVA sur acquisitions intracommunautaires", font7N));
      pptDroite.addCell(cellText);
      cellRose.setPhrase(new Phrase("0035", font8N));
      pptDroite.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));
      pptDroite.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("18", font8N));
      pptDroite.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Dont TVA sur op\ufffdrations \ufffd destination de Monaco", font7N));
      pptDroite.addCell(cellText);
      cellRose.setBorder(PdfPCell.LEFT | PdfPCell.BOTTOM | PdfPCell.RIGHT);
      cellRose.setPhrase(new Phrase("0038", font8N));
      pptDroite.addCell(cellRose);
      cellRose.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.BOTTOM | PdfPCell.RIGHT);
      cellForm.setPhrase(new Phrase(""));
      pptDroite.addCell(cellForm);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);

      // ajout des parties gauche et droite dans un tableau unique
      cellCiel.setPhrase(new Phrase(""));
      // Using cellCiel for the strip keeps the light-blue column running through the nested row.
      pptCadreB3.addCell(cellCiel);
      cell = new PdfPCell(pptGauche);
      // Padding of 10, with 40 on the right, narrows the pink note within its 47.6% column.
      cell.setPadding(10.0f);
      cell.setPaddingRight(40.0f);
      cell.setBorder(PdfPCell.NO_BORDER);
      pptCadreB3.addCell(cell);
      cell = new PdfPCell(pptDroite);
      cell.setPadding(0.0f);
      cell.setBorder(PdfPCell.NO_BORDER);
      pptCadreB3.addCell(cell);

      cell = new PdfPCell(pptCadreB3);
      cell.setBorder(PdfPCell.NO_BORDER);
      cell.setPadding(0.0f);
      // Span 4 makes the nested row take one whole row of the outer table.
      cell.setColspan(4);

      // ajout de la partie lignes 16 à 18
      pptCadreB.addCell(cell);

      // Cellule vide entre ligne 15 et 19-20-21
      cellCiel.setPhrase(new Phrase(""));
      // Opens the next outer row: this strip cell plus the 3-span heading make 4.
      pptCadreB.addCell(cellCiel);

      // ligne 19 à 21 et tableau
      cellCiel.setColspan(3);
      cellCiel.setBorder(PdfPCell.RIGHT);
      cellCiel.setHorizontalAlignment(Element.ALIGN_LEFT);
      cellCiel.setPhrase(new Phrase("TVA DÉDUCTIBLE", font11G));
      pptCadreB.addCell(cellCiel);

      cellCiel.setBorder(PdfPCell.LEFT);
      cellText.setColspan(1);
      cellCiel.setHorizontalAlignment(Element.ALIGN_CENTER);
      cellCiel.setColspan(1);

      // ligne 19
      cellCiel.setPhrase(new Phrase("19", font8N));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Biens constituant des immobilisations", font8N));
      pptCadreB.addCell(cellText);
      cellRose.setBorder(PdfPCell.TOP | PdfPCell.LEFT | PdfPCell.RIGHT);
      cellRose.setPhrase(new Phrase("0703", font8N));
      pptCadreB.addCell(cellRose);
      cellRose.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cellForm.setBorder(PdfPCell.TOP | PdfPCell.LEFT | PdfPCell.RIGHT);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);

      // ligne 20
      cellCiel.setPhrase(new Phrase("20", font8N));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Autres biens et services", font8N));
      pptCadreB.addCell(cellText);
      cellRose.setPhrase(new Phrase("0702", font8N));
      pptCadreB.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);

      // ligne 21
      cellCiel.setPhrase(new Phrase("21", font8N));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Autre TVA \ufffd d\ufffdduire", font8N));
      pptCadreB.addCell(cellText);
      cellRose.setPhrase(new Phrase("0059", font8N));

      pptCadreB.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));

      pptCadreB.addCell(cellForm);

      cellCiel.setPhrase(new Phrase("", font8N));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("(dont r\ufffdgularisation sur de la TVA collect\ufffde [cf. notice]..........)", font8N));
      pptCadreB.addCell(cellText);
      cellRose.setPhrase(new Phrase("", font8N));

      pptCadreB.addCell(cellRose);
      cellForm.setPhrase(new Phrase(""));

      pptCadreB.addCell(cellForm);

      // ligne 22
      cellCiel.setPhrase(new Phrase("22", font8N));
      pptCadreB.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Report du cr\ufffddit apparaissant ligne 27 de la pr\ufffdc\ufffddente d\ufffdclaration", font8N));
      pptCadreB.addCell(cellText);
      cellRose.setBorder(PdfPCell.LEFT | PdfPCell.BOTTOM | PdfPCell.RIGHT);
      cellRose.setPhrase(new Phrase("8001", font8N));
      pptCadreB.addCell(cellRose);
      cellRose.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.BOTTOM | PdfPCell.RIGHT);
      cellForm.setPhrase(new Phrase(""));
      pptCadreB.addCell(cellForm);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);

      // ligne 23
      pptCadreB3 = new PdfPTable(3);
      pptCadreB3.setWidthPercentage(100f);
      pptCadreB3.setWidths(widthsB3);

      // Two columns of equal default width: the italic prompt and the percentage box.
      pptGauche = new PdfPTable(2);
      pptGauche.setWidthPercentage(100f);
      cell = new PdfPCell(pptGauche.getDefaultCell());
      cell.setBorder(PdfPCell.NO_BORDER);
      cell.setPaddingRight(0.0f);
      cell.setPhrase(new Phrase("Indiquer ici le pourcentage de d\ufffdduction\n" + "applicable pour la p\ufffdriode s'il est diff\ufffdrent\n" + "de 100 %", font7I));
      pptGauche.addCell(cell);
      // Padding 10, with 50 on the right, shrinks makeCasePourcent's box to a small field.
      cell = new PdfPCell(makeCasePourcent());
      cell.setBorder(PdfPCell.NO_BORDER);
      cell.setPadding(10.0f);
      cell.setPaddingLeft(10.0f);
      cell.setPaddingRight(50.0f);
      pptGauche.addCell(cell);

      pptDroite = new PdfPTable(4);
      pptDroite.setWidths(widthsD);
      cellCiel.setPhrase(new Phrase("24", font8N));
      pptDroite.addCell(cellCiel);
      cellText.setColspan(2);
      cellText.setPhrase(new Phrase("Total TVA d\ufffdductible (lignes 19 \ufffd 22)", font8G));
      pptDroite.addCell(cellText);
      cellText.setColspan(1);
      cellForm.setPhrase(new Phrase(""));
      pptDroite.addCell(cellForm);

      cellCiel.setPhrase(new Phrase("23", font8N));
      pptCadreB3.addCell(cellCiel);
      cell = new PdfPCell(pptGauche);
      cell.setPadding(5.0f);
      cell.setBorder(PdfPCell.NO_BORDER);
      pptCadreB3.addCell(cell);
      cell = new PdfPCell(pptDroite);
      cell.setPadding(0.0f);
      cell.setBorderColor(BLEU);
      // A single BLEU left edge separates the line-24 block from the percentage prompt.
      cell.setBorder(PdfPCell.LEFT);
      pptCadreB3.addCell(cell);

      cell = new PdfPCell(pptCadreB3);
      cell.setBorder(PdfPCell.NO_BORDER);
      cell.setPadding(0.0f);
      cell.setColspan(4);
      pptCadreB.addCell(cell);

      document.add(pptCadreB);
   }

   private void putCreditTaxe() throws DocumentException {
      PdfPTable pptCT = new PdfPTable(2);
      pptCT.setWidthPercentage(100f);

      PdfPCell cell = new PdfPCell(pptCT.getDefaultCell());
      float[] widths = { 4.8f, 55.2f, 10f, 30f };

      PdfPTable pptGauche = new PdfPTable(4);
      pptGauche.setWidths(widths);
      cellCiel.setPhrase(new Phrase("25", font8N));
      pptGauche.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Cr\ufffddit de TVA (ligne 24 - ligne 16)", font8N));
      pptGauche.addCell(cellText);
      cellRose.setPhrase(new Phrase("0705", font8N));
      pptGauche.addCell(cellRose);
      cellForm.setPhrase(new Phrase("", font8N));
      pptGauche.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("26", font8N));
      pptGauche.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Remboursement demand\ufffd", font8N));
      pptGauche.addCell(cellText);
      cellRose.setPhrase(new Phrase("", font8N));
      pptGauche.addCell(cellRose);
      cellForm.setPhrase(new Phrase("", font8N));
      pptGauche.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("", font8N));
      pptGauche.addCell(cellCiel);
      cellText.setPhrase(new Phrase("sur formulaire n\ufffd 3519 joint", font8N));
      pptGauche.addCell(cellText);
      cellRose.setPhrase(new Phrase("8002", font8N));
      pptGauche.addCell(cellRose);
      cellForm.setPhrase(new Phrase("", font8N));
      pptGauche.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("27", font8N));
      pptGauche.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Cr\ufffddit \ufffd reporter (ligne 25 - ligne 26)", font8N));
      pptGauche.addCell(cellText);
      cellRose.setBorder(PdfPCell.LEFT | PdfPCell.BOTTOM | PdfPCell.RIGHT);
      cellRose.setPhrase(new Phrase("8003", font8N));
      pptGauche.addCell(cellRose);
      cellRose.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.BOTTOM | PdfPCell.RIGHT);
      cellForm.setPhrase(new Phrase("", font8N));
      pptGauche.addCell(cellForm);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cellCiel.setPhrase(new Phrase("", font8N));
      pptGauche.addCell(cellCiel);
      // Span 3 covers the label, code and value columns for the italic note. The warning row below
      // keeps span 3, and it is reset to 1 afterwards.
      cellText.setColspan(3);
      cellText.setPhrase(new Phrase("(Cette somme est \ufffd reporter ligne 22\n" + "de la prochaine d\ufffdclaration)", font7I));
      pptGauche.addCell(cellText);

      // Bottom edges on the warning row close the left half. cellCiel and cellText each go back to
      // their usual edges after their add.
      cellCiel.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT);
      cellCiel.setPhrase(new Phrase("", font8N));

      pptGauche.addCell(cellCiel);
      cellCiel.setBorder(PdfPCell.LEFT);
      // Justified for the long warning; alignment returns to left once it has been added.
      cellText.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
      cellText.setBorder(PdfPCell.BOTTOM);
      cellText.setPhrase(new Phrase("Attention ! Une situation de TVA cr\ufffdditrice (ligne 25 servie) ne dispense pas du paiement des taxes assimil\ufffdes d\ufffdclar\ufffdes ligne 29.", font8G));
      pptGauche.addCell(cellText);
      cellText.setColspan(1);
      cellText.setBorder(PdfPCell.NO_BORDER);
      cellText.setHorizontalAlignment(Element.ALIGN_LEFT);

      PdfPTable pptDroite = new PdfPTable(4);
      pptDroite.setWidths(widths);
      cellCiel.setPhrase(new Phrase("28", font8N));
      pptDroite.addCell(cellCiel);
      cellText.setPhrase(new Phrase("TVA nette due (ligne 16 - ligne 24)", font8N));
      pptDroite.addCell(cellText);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.BOTTOM | PdfPCell.RIGHT);
      cellForm.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellForm);
      cellForm.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellForm);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cellCiel.setPhrase(new Phrase("29", font8N));
      pptDroite.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Taxes assimil\ufffdes calcul\ufffdes sur", font8N));
      pptDroite.addCell(cellText);
      cellRose.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellRose);
      cellForm.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Annexe n\ufffd 3310 A", font8N));
      pptDroite.addCell(cellText);

      cellRose.setPhrase(new Phrase("9979", font8N));
      pptDroite.addCell(cellRose);
      cellForm.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("30", font8N));
      pptDroite.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Sommes \ufffd imputer, exprim\ufffdes en euros,", font8N));
      pptDroite.addCell(cellText);
      cellRose.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellRose);
      cellForm.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellCiel);
      cellText.setPhrase(new Phrase("y compris acompte cong\ufffds", font8N));
      pptDroite.addCell(cellText);
      cellRose.setPhrase(new Phrase("9989", font8N));
      pptDroite.addCell(cellRose);
      cellForm.setPhrase(new Phrase("", font8N));

      pptDroite.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("31", font8N));

      pptDroite.addCell(cellCiel);
      cellText.setPhrase(new Phrase("Sommes \ufffd ajouter, exprim\ufffdes en euros,", font8N));
      pptDroite.addCell(cellText);
      cellRose.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellRose);
      cellForm.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellForm);
      cellCiel.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellCiel);
      cellText.setPhrase(new Phrase("y compris acompte cong\ufffds", font8N));
      pptDroite.addCell(cellText);
      cellRose.setPhrase(new Phrase("9999", font8N));
      pptDroite.addCell(cellRose);
      cellForm.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellForm);
      cellCiel.setBorder(PdfPCell.TOP | PdfPCell.LEFT);
      cellCiel.setPhrase(new Phrase("32", font8N));
      pptDroite.addCell(cellCiel);
      cellCiel.setBorder(PdfPCell.LEFT);
      cellText.setBorder(PdfPCell.TOP);
      cellText.setPhrase(new Phrase("Total \ufffd payer (lignes 28 + 29 - 30 + 31)", font8G));
      pptDroite.addCell(cellText);
      cellText.setBorder(PdfPCell.NO_BORDER);
      // The 2-span value box is used for this row and the next one. With a top edge here and a
      // bottom edge next, it draws one box across both rows, and the span is reset to 1
      // afterwards.
      cellForm.setColspan(2);
      cellForm.setBorder(PdfPCell.TOP | PdfPCell.LEFT | PdfPCell.RIGHT);
      cellForm.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellForm);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cellCiel.setBorder(PdfPCell.BOTTOM | PdfPCell.LEFT);
      cellCiel.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellCiel);
      cellCiel.setBorder(PdfPCell.LEFT);
      cellText.setBorder(PdfPCell.BOTTOM);
      cellText.setPhrase(new Phrase("(N'oubliez pas de joindre le r\ufffdglement correspondant)", font7I));
      pptDroite.addCell(cellText);
      cellText.setBorder(PdfPCell.NO_BORDER);

      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.BOTTOM | PdfPCell.RIGHT);
      cellForm.setPhrase(new Phrase("", font8N));
      pptDroite.addCell(cellForm);
      cellForm.setColspan(1);
      cellForm.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);

      // ajout des titres et des parties gauche et droite dans un tableau unique
      cell = new PdfPCell(titreBleu("CRÉDIT", 1));
      // nbH 1 makes the first letter 11 pt and the rest 9 pt, so "CRÉDIT" prints as a larger "C"
      // followed by "RÉDIT".
      cell.setBorder(PdfPCell.NO_BORDER);
      cell.setPadding(0.0f);
      pptCT.addCell(cell);
      cell = new PdfPCell(titreBleu("TAXE À PAYER", 1));
      cell.setBorder(PdfPCell.NO_BORDER);
      cell.setPadding(0.0f);
      pptCT.addCell(cell);
      cell = new PdfPCell(pptGauche);
      cell.setPadding(0.0f);
      cell.setBorder(PdfPCell.NO_BORDER);
      pptCT.addCell(cell);
      cell = new PdfPCell(pptDroite);
      cell.setPadding(0.0f);
      cell.setBorder(PdfPCell.NO_BORDER);
      pptCT.addCell(cell);

      document.add(pptCT);
   }

   private PdfPCell caseCiel(String texte) {
      // cases bleu ciel
      PdfPCell cell = new PdfPCell(new Phrase(texte, font8N));
      // Built from a new Phrase rather than from cellCiel, so it has no border and ignores
      // whatever state the template is in.
      cell.setBackgroundColor(CIEL);
      cell.setHorizontalAlignment(Element.ALIGN_CENTER);
      cell.setBorder(PdfPCell.NO_BORDER);
      cell.setPaddingLeft(0.0f);
      cell.setPaddingRight(0.0f);
      return cell;
   }

   private PdfPCell caseRose(String texte) {
      // cases roses
      PdfPCell cell = new PdfPCell(new Phrase(texte, font8N));
      // Also built fresh, so it always returns a 1-span, centred pink box, however cellRose is
      // currently set.
      cell.setBorder(PdfPCell.LEFT | PdfPCell.RIGHT);
      cell.setBackgroundColor(ROSE);
      cell.setBorderColor(BLEU);
      cell.setHorizontalAlignment(Element.ALIGN_CENTER);
      return cell;
   }

   private PdfPCell caseSimple(String texte) {
      // cases sans bordure
      PdfPCell cell = new PdfPCell(cellText);
      // Copies cellText at call time, so it inherits that template's current border, padding and
      // span. In putCadreA that is the borderless cell with an 8 pt left indent.
      cell.setPhrase(new Phrase(texte, font8N));
      return cell;
   }

   private PdfPCell caseText(String texte) {
      // cases sans bordure
      PdfPCell cell = new PdfPCell(cellText);
      // Built the same way as caseSimple; putCadreA uses it for the labels it then justifies.
      cell.setPhrase(new Phrase(texte, font8N));
      return cell;
   }

   private PdfPCell caseForm(String texte) {
      // cases de saisie bordées à gauche et à droite
      PdfPCell cell = new PdfPCell(cellForm);
      // Copies cellForm at call time, so its left and right edges, plus any top or bottom edge
      // still set on the template, carry over.
      cell.setPhrase(new Phrase(texte, font8N));
      return cell;
   }

   private PdfPTable titreBleu(String titre, int nbH) throws DocumentException {
      // Titres bleu gras
      PdfPTable pptTitre = new PdfPTable(1);
      // Full-width one-cell table with blue fill and blue border. When 0 < nbH < length, the first
      // nbH characters use the 11 pt face and the rest 9 pt. An nbH of zero or less, or at least
      // the title's length, prints the whole title in 9 pt.
      pptTitre.setWidthPercentage(100f);
      PdfPCell cell = new PdfPCell(pptTitre.getDefaultCell());
      cell.setBorderColor(BLEU);
      cell.setBackgroundColor(BLEU);
      cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
      cell.setPaddingLeft(6.0f);
      cell.setPaddingTop(1.0f);
      cell.setPaddingBottom(3.0f);
      Phrase p;
      if (nbH > 0 && nbH < titre.length()) {
         Chunk chk1 = new Chunk(titre.substring(0, nbH), font12GB);
         Chunk chk2 = new Chunk(titre.substring(nbH, titre.length()), font11GB);
         p = new Phrase();
         p.add(chk1);
         p.add(chk2);
      }
      else {
         p = new Phrase(titre, font11GB);
      }
      cell.setPhrase(p);
      pptTitre.addCell(cell);
      return pptTitre;
   }

   private void putTexteBas() throws DocumentException {
      PdfPTable pptTexte = new PdfPTable(1);
      // Borderless full-width cell with no side padding and justified 6.5 pt text. The \n inside
      // the string starts the second paragraph.
      pptTexte.setWidthPercentage(100f);
      PdfPCell cell = new PdfPCell(pptTexte.getDefaultCell());
      cell.setBorder(PdfPCell.NO_BORDER);
      cell.setPaddingLeft(0f);
      cell.setPaddingRight(0f);
      cell.setHorizontalAlignment(Element.ALIGN_JUSTIFIED);
      String texte = "Les dispositions des articles 34, 35, 36 de la loi n\ufffd 78-17 du 6 janvier 1978 modifi\ufffde relative \ufffd l'informatique, aux fichiers et aux libert\ufffds s'appliquent : elles garantissent, pour les donn\ufffdes vous concernant, aupr\ufffds du centre des imp\ufffdts, un droit de rectification.\n" + "Si vous r\ufffdalisez des op\ufffdrations intracommunautaires, pensez \ufffd la d\ufffdclaration d'\ufffdchanges de biens \ufffd souscrire aupr\ufffds "
            + "de la Direction G\ufffdn\ufffdrale des Douanes et des Droits indirects (cf. notice de la d\ufffdclaration CA3).";
      cell.setPhrase(new Phrase(texte, font6N));
      pptTexte.addCell(cell);
      document.add(pptTexte);
   }

   private void putSpace(Document document, int space) throws DocumentException {
      // espace vertical de hauteur fixe

      PdfPTable sectionSpace = new PdfPTable(1);
      // An empty, borderless row of fixed height gives a vertical gap of space points; service
      // passes 5 for a 5 pt gap. The table is added to the Document passed in, which service gives
      // as the field.
      sectionSpace.setWidthPercentage(100f);
      PdfPCell cell = new PdfPCell(sectionSpace.getDefaultCell());
      cell.setPhrase(new Phrase(""));
      cell.setFixedHeight(space);
      cell.setBorder(PdfPCell.NO_BORDER);

      sectionSpace.addCell(cell);
      document.add(sectionSpace);
   }

   private PdfPTable makeCase() {
      // One-cell table with all four borders and an empty phrase, drawn as a checkbox. Its width
      // comes from the padding of the cell putNeant wraps it in.
      PdfPTable pptCase = new PdfPTable(1);

      PdfPCell cell = new PdfPCell(pptCase.getDefaultCell());
      cell.setBorder(PdfPCell.TOP | PdfPCell.LEFT | PdfPCell.BOTTOM | PdfPCell.RIGHT);
      cell.setPhrase(new Phrase(""));
      pptCase.addCell(cell);
      return pptCase;
   }

   private PdfPTable makeCasePourcent() {
      // Same bordered box, with a "%" pushed to the bottom right by alignment and 4 pt of right
      // padding, leaving room on its left.
      PdfPTable pptCase = new PdfPTable(1);

      PdfPCell cell = new PdfPCell(pptCase.getDefaultCell());
      cell.setBorder(PdfPCell.TOP | PdfPCell.LEFT | PdfPCell.BOTTOM | PdfPCell.RIGHT);
      cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
      cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
      cell.setPaddingRight(4.0f);
      cell.setPhrase(new Phrase("%", font8N));
      pptCase.addCell(cell);
      return pptCase;
   }

   /**
    * Returns nb copies of " .". repT(7) is 14 characters, and a count of 0 or less returns an
    * empty string. The result serves as a dotted leader after labels.
    */
   private String repT(int nb) {
      String result = "";
      for (int i = 0; i < nb; i++) {
         result = result + " .";
      }
      return result;
   }
}
