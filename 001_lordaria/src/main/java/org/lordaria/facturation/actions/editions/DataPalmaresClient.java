/*
 * Builds the data for a customer sales ranking over a date range, optionally broken down per
 * customer. The constructor loads the company header and turns the salesperson, customer-family
 * and special-prices filters into SQL and a criteria line. It then runs a ranking query that nets
 * invoice totals against credit-note totals per customer. For each ranked customer it can run a
 * second, prepared query that splits that customer's turnover by date, article family, article, or
 * family and sub-family, adding one LignePalmaresClient per detail row. On failure the catch
 * prints the error, and lignes keeps whatever was added so far.
 */
package org.lordaria.facturation.actions.editions;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.StringUtils;

public class DataPalmaresClient {
  protected ArrayList<LignePalmaresClient> lignes = new ArrayList<>(10);
  protected String dossierId;
  protected String raisonSociale;
  protected String adresse;
  protected String compAdresse;
  protected String codePostal;
  protected String ville;
  protected String monnaie;
  /**
   * These four keep the raw filter and detail choices as passed in.
   */
  String familleClient;
  String commercial;
  String typeDetail;
  String tarifsSpe;
  protected String finPeriodeStr;
  protected String debutPeriodeStr;
  protected String dateCourante;
  protected String criteres = "";
  /**
   * True for every typeDetail except "N"; it decides whether the per-customer detail query runs.
   */
  protected boolean detail;
  /**
   * Heading for the detail column. titreDetailCsv matches it except in the family/sub-family case,
   * where only this one starts with a line break.
   */
  protected String titreDetail;
  protected String titreDetailCsv;

  /**
   * typeDetail selects the breakdown: "N" none, "D" by date, "F" by article family, "A" by
   * article, and any other value by family and sub-family. commercial must be empty or a whole
   * number; other text makes parseInt throw, and the catch ends construction with no lines.
   */
  public DataPalmaresClient(Session s, long debutPeriode, long finPeriode,
                            String familleClient, String commercial, String typeDetail, String tarifsSpe) {
    try {
      Connection con = s.getConnection(null);
      Statement stt = con.createStatement();
      this.dossierId = s.getCookie().get("Dossier_Id");
      String base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
      SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
      this.dateCourante = formatDate.format(new Date(System.currentTimeMillis()));
      this.finPeriodeStr = formatDate.format(new Date(finPeriode));
      this.debutPeriodeStr = formatDate.format(new Date(debutPeriode));
      this.familleClient = familleClient;
      this.commercial = commercial;
      this.typeDetail = typeDetail;
      this.tarifsSpe = tarifsSpe;
      this.detail = !typeDetail.equals("N");

      String reqLeDossier = "select * from DOSSIER where Dossier_Id=?";
      PreparedStatement psDossier = con.prepareStatement(reqLeDossier);
      psDossier.setString(1, this.dossierId);
      ResultSet rset = psDossier.executeQuery();
      rset.next();
      this.raisonSociale = rset.getString("Raison_Sociale");
      this.adresse = rset.getString("Adresse");
      this.compAdresse = rset.getString("Comp_Adresse");
      this.codePostal = rset.getString("Code_Postal");
      this.ville = rset.getString("Ville");
      this.monnaie = rset.getString("Monnaie_Tenue");
      rset.close();
      psDossier.close();

      String ajoutCritereFacture = "";
      String ajoutCritereAvoir = "";
      // The salesperson id is parsed to an int before it goes into the SQL. The condition is kept
      // in two forms because every invoice query aliases FACTURE as f and every credit-note query
      // aliases AVOIR as a.
      if (!commercial.equals("")) {
        ajoutCritereFacture = " and f.Util_R=" + Integer.parseInt(commercial);
        ajoutCritereAvoir = " and a.Util_R=" + Integer.parseInt(commercial);
        Statement sttCom = con.createStatement();
        ResultSet rsCom = sttCom.executeQuery("select Prenom, Nom from UTILISATEUR where Utilisateur_Id=" + Integer.parseInt(commercial));
        // The criteria only name the salesperson when a UTILISATEUR row exists; the filter applies
        // either way.
        if (rsCom.next()) {
          criteres += "Commercial : " + rsCom.getString("Prenom") + " " + rsCom.getString("Nom");
        }
        sttCom.close();
      }

      // The invoice filters sit in the ON clause rather than WHERE, so the left join keeps every
      // customer, and coalesce turns a customer without invoices into 0. CA_TTC applies the cash
      // discount: Montant_TTC 1200 with Escompte 2 gives 1200 * 0.98 = 1176. The "where 1" lets
      // each later filter be appended as " and ...".
      String reqClientCA = "select Client_Id, Raison_Sociale, coalesce(sum(CA_HT),0) as CA_HT," +
        "coalesce(sum(CA_TTC),0) as CA_TTC " +
        "from (select c.Client_Id, c.Raison_Sociale, coalesce(sum(f.Total_HT),0) as CA_HT," +
        "coalesce(sum(f.Montant_TTC * (1-f.Escompte/100)),0) as CA_TTC " +
        " from " + base + ".FICHE_CLIENT c" +
        " left join " + base + ".FACTURE f on " +
        "(c.Client_Id=f.Client_Id and f.Numero<>0 and f.Date_Facture<=" + finPeriode +
        " and f.Date_Facture>=" + debutPeriode + ajoutCritereFacture + ")" +
        " where 1 ";

      if (!familleClient.equals("")) {
        reqClientCA += " and c.Famille='" + s.sqlEncode(familleClient) + "'";
        if (criteres.length() > 0) {
          this.criteres += " - ";
        }
        this.criteres += "Famille : " + familleClient;
      }

      if (tarifsSpe.equals("1")) {
        // Keeps customers having at least one row in CLIENT_ARTICLE.
        reqClientCA += " and c.Client_Id in (select distinct Client_Id from " + base + ".CLIENT_ARTICLE)";
        this.criteres += (criteres.equals("") ? "" : " - ") + "Clients ayant des tarifs spécifiques";
      }


      reqClientCA += " group by c.Client_Id, c.Raison_Sociale";
      final String reqAvoirCA = " union " +
        "select c.Client_Id, c.Raison_Sociale, -coalesce(sum(a.Total_HT),0) as CA_HT," +
        "-coalesce(sum(a.Montant_TTC * (1-a.Escompte/100)),0) as CA_TTC " +
        " from " + base + ".FICHE_CLIENT c" +
        " left join " + base + ".AVOIR a on " +
        "(a.Client_Id=c.Client_Id and a.Numero<>0 and a.Date_Avoir<=" + finPeriode +
        " and a.Date_Avoir>=" + debutPeriode + ajoutCritereAvoir + ")" +
        " where 1 ";
      reqClientCA += reqAvoirCA;

      // Same filters on the credit-note part; the criteria text is already set above
      if (!familleClient.equals("")) {
        reqClientCA += " and c.Famille='" + s.sqlEncode(familleClient) + "'";
      }
      if (tarifsSpe.equals("1")) {
        reqClientCA += " and c.Client_Id in (select distinct Client_Id from " + base + ".CLIENT_ARTICLE)";
      }
      // The outer query sums the invoice rows and the negated credit-note rows per customer.
      // having CA_HT!=0 drops customers whose net is zero, including those with no documents:
      // invoiced 500 and credited 500 means no line. Ranking is by net HT, highest first.
      reqClientCA += " group by c.Client_Id, c.Raison_Sociale) as PC group by Client_Id, Raison_Sociale " +
        "having CA_HT!=0 order by CA_HT desc";
      final String reqDetail;
      // By date, invoice and credit-note totals for the same document date are merged, so a day
      // with 300 invoiced and 100 credited yields one row of 200.
      if (typeDetail.equals("D")) {
        this.titreDetail = " date";
        this.titreDetailCsv = this.titreDetail;
        reqDetail =
          " select AF.Date_Doc, sum(AF.CA_HT) as CA_HT from" +
            " ((select Date_Facture as Date_Doc, sum(Total_HT) as CA_HT" +
            " from " + base + ".FACTURE f where Client_Id=? and Date_Facture<=" + finPeriode +
            " and Date_Facture>=" + debutPeriode + " and Numero<>0 " + ajoutCritereFacture + " group by Date_Doc)" +
            " union " +
            " (select Date_Avoir as Date_Doc, -sum(Total_HT) as CA_HT" +
            " from " + base + ".AVOIR a where Client_Id=? and Date_Avoir<=" + finPeriode +
            " and Date_Avoir>=" + debutPeriode + " and Numero<>0 " + ajoutCritereAvoir + " group by Date_Doc)) as AF" +
            " group by AF.Date_Doc order by AF.Date_Doc";
      } else {
        final String param;
        if (typeDetail.equals("F")) {
          param = "fa.Famille";
          this.titreDetail = " famille d'article";
          this.titreDetailCsv = this.titreDetail;
        } else if (typeDetail.equals("A")) {
          param = "fa.Article_Id";
          this.titreDetail = " article";
          this.titreDetailCsv = this.titreDetail;
        } else {
          // Every typeDetail other than D, F or A builds this query, including N; with N it is
          // prepared but never run.
          param = "fa.Famille, fa.Sous_Famille";
          this.titreDetail = "\nfamille/sous-famille";
          this.titreDetailCsv = " famille/sous-famille";
        }

        // param is always one of the three fixed column lists above; concat_ws joins family and
        // sub-family and turns a missing family into '', so articles without one are grouped
        // together. Each line is brought to HT by its own document's Edition_TTC and its own rate.
        reqDetail =
          " select TG.Groupe, sum(TG.CA_HT) as CA_HT" +
            " from" +
            " ((select concat_ws(' / ', " + param + ") as Groupe," +
            " coalesce(sum(if (f.Edition_TTC=0, " +
            " af.Prix * af.Quantite * (1-af.Ristourne/100) * (1-f.Remise/100)," +
            " (af.Prix * af.Quantite * (1-af.Ristourne/100) * (1-f.Remise/100))" +
            " / (1+af.Taux_TVA/100))" +
            "),0) as CA_HT" +
            " from " + base + ".FACTURE f left join " + base + ".ARTICLE_FACTURE af on f.Facture_Id=af.Facture_Id" +
            ", " + base + ".FICHE_ARTICLE fa" +
            " where f.Numero<>0 and f.Client_Id=? and f.Date_Facture<=" + finPeriode +
            " and f.Date_Facture>=" + debutPeriode + " and fa.Article_Id=af.Reference " + ajoutCritereFacture +
            " group by " + param + " order by " + param + ")" +
            " union " +
            " (select concat_ws(' / ', " + param + ") as Groupe," +
            " -coalesce(sum(if (a.Edition_TTC=0, " +
            " aa.Prix * aa.Quantite * (1-aa.Ristourne/100) * (1-a.Remise/100)," +
            " (aa.Prix * aa.Quantite * (1-aa.Ristourne/100) * (1-a.Remise/100))/" +
            " (1+aa.Taux_TVA/100))" +
            "),0) as CA_HT" +
            " from " + base + ".AVOIR a left join " + base + ".ARTICLE_AVOIR aa on a.Avoir_Id=aa.Avoir_Id, " + base + ".FICHE_ARTICLE fa" +
            " where a.Numero<>0 and a.Client_Id=? and a.Date_Avoir<=" +
            finPeriode + " and a.Date_Avoir>=" + debutPeriode + " and fa.Article_Id=aa.Reference " + ajoutCritereAvoir +
            " group by " + param + " order by " + param + ")) as TG" +
            " group by TG.Groupe order by TG.Groupe";
      }
      // Prepared once and re-run for each ranked customer. Both placeholders take the same
      // Client_Id: the invoice half comes first, then the credit-note half.
      PreparedStatement psDetail = con.prepareStatement(reqDetail);
      ResultSet rset2;
      LignePalmaresClient lp;
      rset = stt.executeQuery(reqClientCA);
      while (rset.next()) {
        if (detail) {
          psDetail.setString(1, rset.getString("Client_Id"));
          psDetail.setString(2, rset.getString("Client_Id"));
          rset2 = psDetail.executeQuery();
          // The first detail row gets detailSeulement false and each later row true, so only a
          // customer's first line marks its start, while every row repeats the customer's totals.
          // A customer whose detail query returns nothing gets no line at all.
          if (rset2.next()) {
            String gp;
            lp = new LignePalmaresClient();
            lp.setNumero(rset.getString("Client_Id"));
            lp.setClient(rset.getString("Raison_Sociale"));
            lp.setCaHT(rset.getDouble("CA_HT"));
            lp.setCaTTC(rset.getDouble("CA_TTC"));
            lp.setDetailSeulement(false);
            if (typeDetail.equals("D")) {
              // Date_Doc is the stored millisecond value, shown in the same dd/MM/yyyy format as
              // the period.
              gp = formatDate.format(new Date(rset2.getLong("Date_Doc")));
            } else {
              gp = rset2.getString("Groupe");
            }
            lp.setGroupe(gp);
            lp.setHtGp(rset2.getDouble("CA_HT"));
            lignes.add(lp);
          }
          while (rset2.next()) {
            String gp;
            lp = new LignePalmaresClient();
            lp.setNumero(rset.getString("Client_Id"));
            lp.setClient(rset.getString("Raison_Sociale"));
            lp.setCaHT(rset.getDouble("CA_HT"));
            lp.setCaTTC(rset.getDouble("CA_TTC"));
            lp.setDetailSeulement(true);
            if (typeDetail.equals("D")) {
              gp = formatDate.format(new Date(rset2.getLong("Date_Doc")));
            } else {
              gp = rset2.getString("Groupe");
            }
            lp.setGroupe(gp);
            lp.setHtGp(rset2.getDouble("CA_HT"));
            lignes.add(lp);
          }
        } else {
          // Without detail, each customer gets exactly one line with an empty group and a zero
          // group amount.
          lp = new LignePalmaresClient();
          lp.setNumero(rset.getString("Client_Id"));
          lp.setClient(rset.getString("Raison_Sociale"));
          lp.setCaHT(rset.getDouble("CA_HT"));
          lp.setCaTTC(rset.getDouble("CA_TTC"));
          lp.setDetailSeulement(false);
          lp.setGroupe("");
          lp.setHtGp(0.00);
          lignes.add(lp);
        }
      }
      rset.close();
      stt.close();
      s.closeConnection(con, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * In detail mode this counts detail rows, not customers.
   */
  public int getNbLignes() {
    return lignes.size();
  }
}
