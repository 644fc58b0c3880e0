/*
 * Allocates a client payment across the client's ECHEANCE_CLIENT rows whose Etat is not 'R', and
 * records how much goes to each row. After construction, liste() loads the rows in Type,
 * Date_Echeance, Numero order. When there are fewer than 15 rows, it also builds every combination
 * of remaining amounts that fits within Montant. calcul() then tries, in order, an exact
 * single-row match, an exact combined sum and a greedy fill, first among rows with the payment's
 * own mode and then among the others. Every step consumes the shared Montant and Montant_regl and
 * writes to tab and liste_fini, so the calls must come in this order before getMontant_Impute
 * reads the result for each row id.
 */
package org.lordaria.facturation.reglements.clients;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.Arrondi;
import org.lordaria.util.tools.StringUtils;

public class CalculEcheance 
{
  private String Client_Id;
  private String Client;
  private String Mode_Reg;
  /**
   * Amount still to allocate. Each imputation lowers it, rounded to two decimals, and zero stops
   * every later step.
   */
  private double Montant;
  /**
   * Kept unchanged so calcul can tell whether any step has imputed anything yet, which is the case
   * while Montant still equals it.
   */
  private double Montant_initial;
  /**
   * Second target amount. The exact-match steps match it on its own, and it is reduced alongside
   * Montant, dropping to zero when a row's remaining amount exceeds it.
   */
  private double Montant_regl;
  private String Base;
  private Session s;
  private int nb;
  /**
   * Loop index kept as a field and used by the combination scan in liste.
   */
  private int i;

  /**
   * Echeance id to imputed amount as text: "0.00" when loaded, later Double.toString output or the
   * raw Montant_Restant string.
   */
  private HashMap<String, String> tab = new HashMap<String, String>();

  private ResultSet rset;

  /**
   * Echeance id to {id, Type, Montant_Restant, Mode_Reglement, Date_Echeance}. Insertion follows
   * query order, which sets the priority of every later scan.
   */
  private LinkedHashMap<Integer, String[]> liste = 
    new LinkedHashMap<Integer, String[]>();

  private Statement st;
  private Arrondi arrondi = new Arrondi(2);

  /**
   * Ids settled in full; trouve_diff skips them. Rows that receive only a partial share are never
   * added.
   */
  private ArrayList<String> liste_fini = new ArrayList<String>();
  /**
   * Candidate sums as {ids joined by ';', common mode or "" when modes differ, rounded sum}.
   */
  private ArrayList<String[]> listesomme = new ArrayList<String[]>();

  public CalculEcheance(String Sess, String Base, String Client_Id, String Client, String Mode_Reg, String Montant, String Montant_Regl)
  {
    // Any parse or connection failure is only printed, so later methods then fail inside their own
    // catch blocks without allocating anything.
    try {
      this.Base = StringUtils.identifiantSql(Base);
      this.Client_Id = Client_Id;
      this.Client = Client;
      this.Mode_Reg = Mode_Reg;
      this.Montant = new Double(Montant).doubleValue();
      this.Montant_initial = new Double(Montant).doubleValue();
      this.Montant_regl = new Double(Montant_Regl).doubleValue();

      this.nb = 0;

      this.s = Session.findClient(Sess);
      Connection c = this.s.getConnection(null);
      this.st = c.createStatement();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public boolean liste() {
    try {
      // nb only gates the combination step below. With an empty Client_Id, rows are also filtered
      // by Raison_Sociale.
      String sqlCountEch = "select count(Echeance_Id) as nb from " + this.Base + ".ECHEANCE_CLIENT" + " where Client_Id = '" + this.s.sqlEncode(this.Client_Id) + "'" + " and Etat != 'R'";

      if (this.Client_Id.equals("")) {
        sqlCountEch = sqlCountEch + " and Raison_Sociale = '" + this.s.sqlEncode(this.Client) + "'";
      }

      sqlCountEch = sqlCountEch + " order by Type," + "Date_Echeance, Numero";

      this.rset = this.st.executeQuery(sqlCountEch);
      if (this.rset.next()) {
        this.nb = this.rset.getInt(1);
      }

      String sqlListeEch = "select * from " + this.Base + ".ECHEANCE_CLIENT" + " where Client_Id = '" + this.s.sqlEncode(this.Client_Id) + "'" + " and Etat != 'R'";

      if (this.Client_Id.equals("")) {
        sqlListeEch = sqlListeEch + " and Raison_Sociale = '" + this.s.sqlEncode(this.Client) + "'";
      }

      sqlListeEch = sqlListeEch + " order by Type," + "Date_Echeance, Numero";

      int nbsomme = 0;

      this.rset = this.st.executeQuery(sqlListeEch);
      while (this.rset.next()) {
        String[] tree = new String[5];
        tree[0] = this.rset.getString("Echeance_Id");
        tree[1] = this.rset.getString("Type");
        tree[2] = this.rset.getString("Montant_Restant");
        tree[3] = this.rset.getString("Mode_Reglement");
        tree[4] = this.rset.getString("Date_Echeance");

        this.liste.put(new Integer(this.rset.getInt("Echeance_Id")), tree);
        this.tab.put(tree[0], "0.00");

        // Combine this echeance with every partial sum found so far (only for small lists)
        nbsomme = this.listesomme.size();
        // The size is captured before the loop, so sums added for this row are not combined with
        // it again. Entries can double per row, hence the cap. With Montant 100 and same-mode rows
        // 30, 50, 20, the list ends as 30, 30;50=80, 50, 30;20=50, 30;50;20=100, 50;20=70, 20.
        if (this.nb < 15) {
          for (this.i = 0; this.i < nbsomme; this.i += 1)
          {
            double val = 
              new Double(this.listesomme.get(this.i)[2]).doubleValue();
            double somme = this.rset.getDouble("Montant_Restant") + val;
            somme = this.arrondi.round(somme);
            // A combined sum may reach Montant exactly.
            if (somme <= this.Montant) {
              String Mode = this.listesomme.get(this.i)[1];
              String cle = this.listesomme.get(this.i)[0];
              Mode = Mode.equals(tree[3]) ? tree[3] : 
                "";

              String[] som = { cle + ";" + tree[0], Mode, 
                new Double(somme).toString() };
              this.listesomme.add(som);
            }
          }
        }

        // A single row joins only when strictly below Montant, so an exact single-row match is
        // left to trouve_egal.
        if (this.rset.getDouble("Montant_Restant") < this.Montant) {
          String[] nouv = {
            tree[0], tree[3], tree[2] };
          this.listesomme.add(nouv);
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return true;
  }

  public boolean calcul()
  {
    try {
      boolean suite = false;
      // Each later step runs only while Montant is non-zero, and the exact-sum steps run only
      // while nothing has been imputed yet.
      impute_egal(true);
      if (this.Montant != 0.0D) {
        if (this.Montant == this.Montant_initial) {
          // somme_egal returns true when no sum matched, which is what allows the second attempt
          // against Montant.
          suite = somme_egal(true, this.Montant_regl);
          if ((this.Montant != 0.0D) && (this.Montant == this.Montant_initial) && suite) {
            somme_egal(true, this.Montant);
          }
        }
        if (this.Montant != 0.0D) {
          trouve_diff(true);

          if ((this.Montant != 0.0D) && 
            (this.Montant == this.Montant_initial)) {
            // Same sequence repeated for rows whose mode differs from Mode_Reg.
            impute_egal(false);
            if ((this.Montant != 0.0D) && (this.Montant == this.Montant_initial)) {
              suite = somme_egal(false, this.Montant_regl);
              if ((this.Montant != 0.0D) && (this.Montant == this.Montant_initial) && suite) {
                somme_egal(false, this.Montant);
              }
            }
          }

          if (this.Montant != 0.0D) {
            trouve_diff(false);
          }
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return true;
  }

  public boolean impute_egal(boolean meme_mode) {
    try {
      // ech matches Montant_regl and ech_avo matches Montant; index 1 holds the date and is empty
      // when nothing matched.
      String[] ech = trouve_egal(meme_mode, this.Montant_regl);
      String[] ech_avo = trouve_egal(meme_mode, this.Montant);

      // If exactly one of them matched, that one is used; if neither matched, nothing happens.
      if ((ech[1].equals("")) || (ech_avo[1].equals("")))
      {
        if ((!ech[1].equals("")) || (!ech_avo[1].equals("")))
        {
          if (ech_avo[1].equals("")) {
            // Imputing Montant_regl leaves the difference to allocate: Montant 100 with
            // Montant_regl 40 leaves 60.
            this.tab.put(ech[0], new Double(this.Montant_regl).toString());
            this.Montant -= this.Montant_regl;
            this.Montant = this.arrondi.round(this.Montant);
            this.Montant_regl = 0.0D;
            this.liste_fini.add(ech[0]);
          }
          else {
            this.tab.put(ech_avo[0], new Double(this.Montant).toString());
            this.Montant = 0.0D;
            this.Montant_regl = 0.0D;
            this.liste_fini.add(ech_avo[0]);
          }
        }
      }
      else if (new Long(ech[1]).longValue() <= 
        new Long(ech_avo[1]).longValue()) 
      {
        this.tab.put(ech[0], new Double(this.Montant_regl).toString());
        this.Montant -= this.Montant_regl;
        this.Montant = this.arrondi.round(this.Montant);
        this.Montant_regl = 0.0D;
        this.liste_fini.add(ech[0]);
      }
      else
      {
        this.tab.put(ech_avo[0], new Double(this.Montant).toString());
        this.Montant = 0.0D;
        this.Montant_regl = 0.0D;
        this.liste_fini.add(ech_avo[0]);
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return true;
  }

  public String[] trouve_egal(boolean meme_mode, double mont)
  {
    String[] ech = new String[2];
    ech[0] = "";
    ech[1] = "";
    boolean trouve = false;
    int i = 0;
    try
    {
      // Stops at the first row in liste order whose mode passes the filter and whose remaining
      // amount equals mont exactly as a double. Rows already in liste_fini are not skipped.
      for (Iterator it = this.liste.keySet().iterator(); (it.hasNext()) && (!trouve); )
      {
        String[] elem = this.liste.get(it.next());
        double Restant = Double.parseDouble(elem[2]);
        String Mode = elem[3];
        String Id = elem[0];
        String date = elem[4];
        boolean egal;
        if (meme_mode)
          egal = this.Mode_Reg.equals(Mode);
        else {
          egal = !this.Mode_Reg.equals(Mode);
        }

        // A zero target never matches, so {"", ""} is returned.
        if (egal && (Restant == mont) && (mont != 0.0D)) {
          trouve = true;
          ech[0] = Id;
          ech[1] = date;
        }
        i++;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return ech;
  }

  public boolean somme_egal(boolean meme_mode, double mont)
  {
    boolean suite = true;
    try {
      if (meme_mode) {
        for (int i = 0; i < this.listesomme.size(); i++) {
          double val = 
            new Double(this.listesomme.get(i)[2]).doubleValue();
          String Mode = this.listesomme.get(i)[1];
          String Id = this.listesomme.get(i)[0];
          // Mixed-mode sums carry "" here, so they fall to the other-mode branch unless Mode_Reg
          // is itself empty.
          if (this.Mode_Reg.equals(Mode)) {
            if ((val != mont) || (mont == 0.0D) || (this.Montant == 0.0D))
            {
              continue;
            }
            suite = false;
            int nombre = 1;
            // The id count is the number of separators plus one.
            for (int j = 0; j < Id.length(); j++) {
              if (Id.charAt(j) != ';') continue; nombre++;
            }

            String[] Ech = Id.split(";");
            for (int k = 0; k < nombre; k++) {
              Integer value = 
                new Integer(Ech[k]);
              double Restant = Double.parseDouble(this.liste.get(value)[2]);
              // Each id in the sum receives its full remaining amount. With Montant 100,
              // Montant_regl 80 and sum 30;50, Montant goes to 70 then 20, and Montant_regl to 50
              // then 0.
              this.tab.put(Ech[k], this.liste.get(value)[2]);
              this.liste_fini.add(Ech[k]);
              this.Montant -= Restant;
              this.Montant = this.arrondi.round(this.Montant);
              if (Restant <= this.Montant_regl) {
                this.Montant_regl -= Restant;
                this.Montant_regl = this.arrondi.round(this.Montant_regl);
              }
              else
              {
                this.Montant_regl = 0.0D;
              }
            }
            // Only the first matching sum is applied.
            break;
          }
        }

      }
      else
      {
        for (int i = 0; i < this.listesomme.size(); i++) {
          double val = 
            new Double(this.listesomme.get(i)[2]).doubleValue();
          String Mode = this.listesomme.get(i)[1];
          String Id = this.listesomme.get(i)[0];
          // Mirror of the branch above, for sums whose recorded mode differs from Mode_Reg.
          if (this.Mode_Reg.equals(Mode)) 
            continue;
          if ((val != mont) || (mont == 0.0D) || (this.Montant == 0.0D))
          {
            continue;
          }
          suite = false;
          int nombre = 1;
          for (int j = 0; j < Id.length(); j++) {
            if (Id.charAt(j) != ';') continue; nombre++;
          }

          String[] Ech = Id.split(";");
          for (int k = 0; k < nombre; k++) {
            Integer value = 
              new Integer(Ech[k]);
            double Restant = Double.parseDouble(this.liste.get(value)[2]);
            this.tab.put(Ech[k], this.liste.get(value)[2]);
            this.liste_fini.add(Ech[k]);
            this.Montant -= Restant;
            this.Montant = this.arrondi.round(this.Montant);
            if (Restant <= this.Montant_regl) {
              this.Montant_regl -= Restant;
              this.Montant_regl = this.arrondi.round(this.Montant_regl);
            }
            else
            {
              this.Montant_regl = 0.0D;
            }
          }
          break;
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // True means no sum matched.
    return suite;
  }

  public boolean trouve_diff(boolean meme_mode)
  {
    try
    {
      // Walks liste in order and fills greedily, and unlike the exact steps it continues past the
      // first row.
      for (Iterator it = this.liste.keySet().iterator(); it.hasNext(); )
      {
        String[] elem = this.liste.get(it.next());
        double Restant = Double.parseDouble(elem[2]);
        String Type = elem[1];
        String Mode = elem[3];
        String Id = elem[0];
        boolean egal;
        if (meme_mode)
          egal = this.Mode_Reg.equals(Mode);
        else {
          egal = !this.Mode_Reg.equals(Mode);
        }
        if (!egal)
          continue;
        if (this.liste_fini.contains(Id))
          continue;
        // When the whole remaining amount fits, the row is settled. With Montant 45 and rows 30
        // then 50, the first row takes 30.0 and leaves 15. Once Montant is zero, only rows whose
        // remaining amount is zero or below still pass this test.
        if (Restant <= this.Montant) {
          this.tab.put(Id, new Double(Restant).toString());
          this.liste_fini.add(Id);
          this.Montant -= Restant;
          this.Montant = this.arrondi.round(this.Montant);
          if (Restant <= this.Montant_regl) {
            this.Montant_regl -= Restant;
            this.Montant_regl = this.arrondi.round(this.Montant_regl);
          }
          else
          {
            this.Montant_regl = 0.0D;
          }

        }
        else if ((this.Montant != 0.0D) && (Type.equals("Echeance") || !meme_mode))
        {
          this.tab.put(Id, new Double(this.Montant).toString());
          this.Montant_regl = 0.0D;
          this.Montant = 0.0D;
        }
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return true;
  }

  /**
   * Returns null for an id that liste did not load.
   */
  public String getMontant_Impute(String ech_Id) {
    return this.tab.get(ech_Id);
  }
}
