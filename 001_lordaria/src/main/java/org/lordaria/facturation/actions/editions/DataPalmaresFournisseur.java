/*
 * Opens the session's connection, takes the dossier's identity from Emetteur, then runs the
 * ranking query over all suppliers of the dossier base. When a breakdown is asked, a second
 * prepared query runs once per ranked supplier. Both queries get their period bound once, before
 * the loop, and only the supplier id changes per row. Results accumulate in lignes, which the PDF
 * side reads after construction.
 */
package org.lordaria.facturation.actions.editions;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.experlog.openeas.api.Session;
import org.lordaria.facturation.actions.documents.modeles.Emetteur;
import org.lordaria.util.tools.StringUtils;

/**
 * Builds the supplier ranking for the current dossier, as DataPalmaresClient does for clients: net
 * pre-tax and tax-inclusive purchases per supplier, invoices minus credit notes, with an optional
 * breakdown per date, article, family or family/sub-family. An invoice's TTC is its Total_HT plus
 * the VAT of its lines (after its remise) and of its shipping, after escompte.
 */
public class DataPalmaresFournisseur {
  /**
   * Suppliers come in descending CA_HT order. With a breakdown, each supplier's groups follow it
   * in Groupe order.
   */
  protected ArrayList<LignePalmaresFournisseur> lignes = new ArrayList<>(10);
  protected String dossierId;
  protected String raisonSociale;
  protected String adresse;
  protected String compAdresse;
  protected String codePostal;
  protected String ville;
  protected String monnaie;
  /**
   * This string and the two next to it are dd/MM/yyyy texts for display only; the queries use the
   * raw long bounds.
   */
  protected String finPeriodeStr;
  protected String debutPeriodeStr;
  protected String dateCourante;
  /**
   * Never assigned in this class, so it stays empty.
   */
  protected String criteres = "";
  protected boolean detail;
  /**
   * Left null for "N", since only the breakdown branches set it.
   */
  protected String titreDetail;

  /**
   * typeDetail as for DataPalmaresClient: "N" no breakdown, "D" by date, "F" by article family,
   * "A" by article, any other value by family and sub-family. Both bounds are inclusive.
   */
  public DataPalmaresFournisseur(Session s, long debutPeriode, long finPeriode, String typeDetail) {
    try {
      Connection con = s.getConnection(null);
      this.dossierId = s.getCookie().get("Dossier_Id");
      // Table names cannot be bound as parameters, so the base name is spliced into every query
      // after identifiantSql.
      String base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
      SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
      this.dateCourante = formatDate.format(new Date(System.currentTimeMillis()));
      this.finPeriodeStr = formatDate.format(new Date(finPeriode));
      this.debutPeriodeStr = formatDate.format(new Date(debutPeriode));
      // A null typeDetail throws here, and the catch at the end then leaves the ranking empty.
      this.detail = !typeDetail.equals("N");

      Emetteur dossier = new Emetteur(s, con);
      this.raisonSociale = dossier.raisonSociale;
      this.adresse = dossier.adresse;
      this.compAdresse = dossier.compAdresse;
      this.codePostal = dossier.codePostal;
      this.ville = dossier.ville;
      this.monnaie = dossier.monnaie;

      // Each period takes two placeholders, its end then its start.
      String periodeF = " and f.Numero<>0 and f.Date_Facture<=? and f.Date_Facture>=?";
      // In both periods, documents with Numero 0 are excluded.
      String periodeA = " and a.Numero<>0 and a.Date_Avoir<=? and a.Date_Avoir>=?";
      // Invoices add and credit notes subtract, and the outer query sums both per supplier. The
      // left joins keep every supplier, and having CA_HT!=0 drops those with no activity or an
      // exact balance. Example TTC: Total_HT 100, port 10 at 20% adds 2, line VAT 20 less a 10%
      // Remise gives 18; with a 2% Escompte, (100+2+18)*0.98 = 117.6.
      String reqFournisseurCA = "select Fournisseur_Id, Raison_Sociale, sum(CA_HT) as CA_HT, sum(CA_TTC) as CA_TTC from" +
        " (select fo.Fournisseur_Id, fo.Raison_Sociale, coalesce(sum(f.Total_HT),0) as CA_HT," +
        " coalesce(sum((f.Total_HT + f.Frais_Port*f.Taux_TVA_Port/100 + coalesce(t.TVA,0)*(1-f.Remise/100)) * (1-f.Escompte/100)),0) as CA_TTC" +
        " from " + base + ".FICHE_FOURNISSEUR fo" +
        " left join " + base + ".FACTURE_FOURNISSEUR f on (fo.Fournisseur_Id=f.Fournisseur_Id" + periodeF + ")" +
        " left join (select Facture_Id, sum(Prix * Quantite * (1-Ristourne/100) * Taux_TVA/100) as TVA from " + base +
        ".ARTICLE_FACTURE_FOURNISSEUR group by Facture_Id) t on t.Facture_Id=f.Facture_Id" +
        " group by fo.Fournisseur_Id, fo.Raison_Sociale" +
        " union all" +
        " select fo.Fournisseur_Id, fo.Raison_Sociale, -coalesce(sum(a.Total_HT),0) as CA_HT, -coalesce(sum(a.Montant_TTC),0) as CA_TTC" +
        " from " + base + ".FICHE_FOURNISSEUR fo" +
        " left join " + base + ".AVOIR_FOURNISSEUR a on (fo.Fournisseur_Id=a.Fournisseur_Id" + periodeA + ")" +
        " group by fo.Fournisseur_Id, fo.Raison_Sociale) as PF" +
        " group by Fournisseur_Id, Raison_Sociale having CA_HT!=0 order by CA_HT desc";

      // Each detail query takes the supplier's id and the period, for invoices then credit notes.
      final String reqDetail;
      if (typeDetail.equals("D")) {
        this.titreDetail = " date";
        // Groups on the raw stored date, so each distinct Date_Facture or Date_Avoir value is a
        // group.
        reqDetail = "select Groupe, sum(CA_HT) as CA_HT from" +
          " (select f.Date_Facture as Groupe, f.Total_HT as CA_HT from " + base + ".FACTURE_FOURNISSEUR f where f.Fournisseur_Id=?" + periodeF +
          " union all" +
          " select a.Date_Avoir as Groupe, -a.Total_HT as CA_HT from " + base + ".AVOIR_FOURNISSEUR a where a.Fournisseur_Id=?" + periodeA +
          ") as AF group by Groupe order by Groupe";
      } else {
        final String groupe;
        if (typeDetail.equals("F")) {
          groupe = "fa.Famille";
          this.titreDetail = " famille d'article";
        } else if (typeDetail.equals("A")) {
          groupe = "fa.Article_Id";
          this.titreDetail = " article";
        } else {
          groupe = "fa.Famille, fa.Sous_Famille";
          this.titreDetail = "\nfamille/sous-famille";
        }
        // concat_ws joins family and sub-family with " / ". Invoice lines are net of Ristourne and
        // of the invoice Remise: 10*3*0.9*0.95 = 25.65. Credit note lines take Prix*Quantite
        // alone. The inner join drops lines whose Reference matches no article.
        reqDetail = "select Groupe, sum(CA_HT) as CA_HT from" +
          " (select concat_ws(' / ', " + groupe + ") as Groupe, af.Prix * af.Quantite * (1-af.Ristourne/100) * (1-f.Remise/100) as CA_HT" +
          " from " + base + ".FACTURE_FOURNISSEUR f join " + base + ".ARTICLE_FACTURE_FOURNISSEUR af on f.Facture_Id=af.Facture_Id" +
          " join " + base + ".FICHE_ARTICLE fa on fa.Article_Id=af.Reference where f.Fournisseur_Id=?" + periodeF +
          " union all" +
          " select concat_ws(' / ', " + groupe + ") as Groupe, -aa.Prix * aa.Quantite as CA_HT" +
          " from " + base + ".AVOIR_FOURNISSEUR a join " + base + ".ARTICLE_AVOIR_FOURNISSEUR aa on a.Avoir_Id=aa.Avoir_Id" +
          " join " + base + ".FICHE_ARTICLE fa on fa.Article_Id=aa.Reference where a.Fournisseur_Id=?" + periodeA +
          ") as TG group by Groupe order by Groupe";
      }
      PreparedStatement psCA = con.prepareStatement(reqFournisseurCA);
      PreparedStatement psDetail = con.prepareStatement(reqDetail);
      // Placeholders for psCA are 1 end, 2 start, 3 end, 4 start. For psDetail they are 1
      // supplier, 2 end, 3 start, then 4 supplier, 5 end, 6 start. The loop fills 2,3 and then
      // 5,6.
      for (int i = 0; i < 2; i++) {
        psCA.setLong(2 * i + 1, finPeriode);
        psCA.setLong(2 * i + 2, debutPeriode);
        psDetail.setLong(3 * i + 2, finPeriode);
        psDetail.setLong(3 * i + 3, debutPeriode);
      }
      ResultSet rset = psCA.executeQuery();
      while (rset.next()) {
        ResultSet rset2 = null;
        if (detail) {
          // The supplier id goes to both halves of the union (1 and 4), once for each ranked
          // supplier.
          psDetail.setString(1, rset.getString("Fournisseur_Id"));
          psDetail.setString(4, rset.getString("Fournisseur_Id"));
          rset2 = psDetail.executeQuery();
        }
        // As for clients: without a breakdown one line per supplier; with one, one line per group,
        // the first one carrying the supplier, and none for a supplier without group.
        boolean premier = true;
        while (detail ? rset2.next() : premier) {
          LignePalmaresFournisseur lp = new LignePalmaresFournisseur();
          lp.setNumero(rset.getString("Fournisseur_Id"));
          lp.setFournisseur(rset.getString("Raison_Sociale"));
          // Every line of a supplier repeats its totals; detailSeulement marks all lines after its
          // first.
          lp.setCaHT(rset.getDouble("CA_HT"));
          lp.setCaTTC(rset.getDouble("CA_TTC"));
          lp.setDetailSeulement(!premier);
          if (!detail) {
            lp.setGroupe("");
          } else if (typeDetail.equals("D")) {
            // Date groups come back as epoch milliseconds and are shown as dd/MM/yyyy.
            lp.setGroupe(formatDate.format(new Date(rset2.getLong("Groupe"))));
          } else {
            lp.setGroupe(rset2.getString("Groupe"));
          }
          // With a breakdown, this holds the group's net CA_HT; without one, it is 0.
          lp.setHtGp(detail ? rset2.getDouble("CA_HT") : 0.00);
          lignes.add(lp);
          premier = false;
        }
      }
      rset.close();
      psCA.close();
      // psDetail is closed only after the last supplier, because it is reused for each one.
      psDetail.close();
      s.closeConnection(con, null);
    } catch (Exception e) {
      // Lines added before a failure stay in lignes.
      e.printStackTrace();
    }
  }

  public int getNbLignes() {
    // Counts group lines as well, so with a breakdown it can exceed the number of suppliers.
    return lignes.size();
  }
}
