/*
 * Models an accounting entry held in ECRITURE together with its lines held in OPERATION, kept in
 * memory in a table keyed by line number, and writes it back to the database. loadEcriture fills
 * an entry from its stored row and lines. Callers then add, insert or queue lines for removal, and
 * insertDB checks balance and required fields before choosing newEcriture for an entry with
 * Num_Ecriture 0 or updateEcriture otherwise. Each line writes itself through Operation.insertDB
 * or deleteDB, which also move the account totals, while majAvancement keeps the per-journal,
 * per-date line count in NB_OP_JOURNAUX in step. Lines removed by the caller wait in aSupprimer
 * until the next update or deletion.
 */
package org.lordaria.compta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/* Classe servant de représentation pour une écriture, c'est à dire à partir de la base une Numéro d'écriture unique
   et le code du journal dans lequel se trouve l'écriture, mais également une liste d'opération qui modélise les lignes de 
   l'écriture. On peut ajouter des opérations à l'écriture et, lors de l'insertion dans la base, mettre à jour les
   montants au crédit et au débit de chaque compte en calculant le delta avec les opérations déjà insérées.*/
public class Ecriture
{
  private String codeJournal;
  private long dateEcriture;
  /**
   * Database key of the entry; 0 means not yet stored, which makes insertDB create it instead of
   * updating it.
   */
  private int numEcriture;
  /**
   * Sequence number of the entry within its journal and date, set to the highest stored Numero
   * plus one when saved; 0 until then.
   */
  private int numero;
  /**
   * Lines keyed by their line number; the Hashtable's own order is not line order, so getOpIds
   * gives the keys sorted.
   */
  private Hashtable<Integer,Operation> operations = new Hashtable<Integer,Operation>(3);
  /**
   * Lines taken out by addASupprimer, deleted from the database and emptied on the next update or
   * supprimerOperations.
   */
  private List<Operation> aSupprimer = new ArrayList<Operation>();
  /**
   * Set by setEnCours and cleared after a successful save.
   */
  private boolean encours = false;
  /**
   * Set when the date or journal is changed through its setter, so updateEcriture reads the stored
   * values to see whether the entry moved; these flags stay set after a save.
   */
  private boolean modifDateEcriture = false;
  private boolean modifCodeJournal = false;
  
  public Ecriture()
  {
    // An empty journal code and a date of 0 make insertDB refuse to save until both are set.
    dateEcriture=0;
    codeJournal="";
    numEcriture=0;
    numero=0;
  }
  
  public Ecriture(String codeJournal, long dateEcriture)
  {
    // An entry built here has Num_Ecriture 0, so insertDB will create it as new.
    this.codeJournal=codeJournal;
    this.dateEcriture=dateEcriture;
    numEcriture=0;
    numero = 0;
  }
  
  public Ecriture(String codeJournal, long dateEcriture, int numEcriture)
  {
    this.codeJournal=codeJournal;
    this.dateEcriture=dateEcriture;
    this.numEcriture=numEcriture;
    numero = 0;
  }
  
  public Ecriture(String codeJournal, long dateEcriture, int numEcriture, int numero)
  {
    this.codeJournal=codeJournal;
    this.dateEcriture=dateEcriture;
    this.numEcriture=numEcriture;
    this.numero = numero;
  }
  
  /**
   * Reads the ECRITURE row with the given key and its OPERATION rows in Num_Ligne order, and
   * returns null when no row matches. Each line goes through addOp, so it is keyed by its stored
   * Num_Ligne, or gets a free number if that is 0.
   */
  public static Ecriture loadEcriture(int numEcriture, Connection con, String base) throws SQLException
  {
    Ecriture ecr = null;
    Statement stt = con.createStatement();
    String reqEcriture = "select * from "+base+".ECRITURE where Num_Ecriture="+numEcriture;
    ResultSet rset = stt.executeQuery(reqEcriture);
    if (rset.next())
    {
      ecr = new Ecriture( rset.getString("Code_Journal"), rset.getLong("Date_Ecriture"), numEcriture, rset.getInt("Numero"));
      Statement stt2 = con.createStatement();
      String reqOperations = "select * from "+base+".OPERATION where Num_Ecriture="+numEcriture+" order by Num_Ligne";
      ResultSet rsOp = stt2.executeQuery(reqOperations);
      while (rsOp.next())
      {
        Operation op = new Operation(rsOp.getInt("Op_Id"), rsOp.getInt("Num_Ligne"), rsOp.getString("Numero_Compte"), 
            rsOp.getDouble("Montant_D"), rsOp.getDouble("Montant_C"), rsOp.getString("Libelle"),
            rsOp.getString("Num_Piece"), rsOp.getString("Contrepartie"), rsOp.getString("Type"),
            rsOp.getString("Raccourci"), rsOp.getString("Lettre"), rsOp.getLong("Date_Op"),
            rsOp.getLong("Date_Echeance"), rsOp.getInt("Pointage"));
        ecr.addOp(op);
      }
      rsOp.close();
      stt2.close();
    }
    rset.close();
    stt.close();
    return ecr;
  }
  
  public String getCodeJournal()
  {
    return codeJournal;
  }
  
  public long getDateEcriture()
  {
    return dateEcriture;
  }
  
  public boolean getEnCours()
  {
    return encours;
  }
  
  public int getNumEcriture()
  {
    return numEcriture;
  }
  
  public int getNumero()
  {
    return numero;
  }
  
  public Hashtable getOperations()
  {
    // Returns the table itself, so changes made through it change the entry.
    return operations;
  }
  
  public int getSize()
  {
    return operations.size();
  }
  
  public SortedSet getOpIds()
  {
    // Sorted copy of the line numbers, for walking the lines in order; later changes to the entry
    // do not show in it.
    return new TreeSet<Integer>(operations.keySet());
  }
  
  public Operation getOp(int index)
  {
    // Returns null when no line has this number.
    return operations.get(new Integer(index));
  }
  
  public void setEnCours()
  {
    encours = true;
  }
  
  public void setDateEcriture(long dateEcriture)
  {
    this.dateEcriture = dateEcriture;
    modifDateEcriture = true;
  }
  
  public void setCodeJournal(String codeJournal)
  {
   this.codeJournal = codeJournal;
   modifCodeJournal = true;
  }
  
  public void setNumEcriture(int numEcriture)
  {
    this.numEcriture = numEcriture;
  }
  
  public void addOp(Operation operation)
  {
    if (operation.getNumLigne()==0)
    {
      int i = operations.size();
      while (operations.containsKey(new Integer(i)))
      {
        i++;
      }
      operation.setNumLigne(i);
    }
    operations.put(new Integer(operation.getNumLigne()),operation);
  }
  
  public void insertOpAt(Operation operation, int index)
  {
    int i = operations.size();
    while (operations.containsKey(new Integer(i)))
    {
      i++;
    }
    while (i>index)
    {
      Operation opaux = getOp(i-1);
      opaux.setNumLigne(i);
      operations.put(new Integer(i),opaux);
      i--;
    }
    operations.put(new Integer(index),operation);
  }
  
  public void addASupprimer(int index)
  {
    Integer cle = new Integer(index);
    Operation op = operations.remove(cle);
    aSupprimer.add(op);
    int i=index;
    while (operations.containsKey(new Integer(i+1)))
    {
      Operation opaux = operations.remove(new Integer(i+1));
      opaux.setNumLigne(i);
      operations.put(new Integer(i),opaux);
      i++;
    }
  }
  
  /* Isole les tests sur l'écriture pour faciliter le test avant enregistrement. Le méthode teste si la ligne 
     d'écriture est équilibrée, c'à d que la somme au débit est égale à la somme au crédit. Elle contrôle
     également si une des lignes d'opération est vide. Dans ces cas, la ligne est déclarée instable.*/  
  public boolean isStable()
  {
    Enumeration listeop = operations.elements();
    // Totals are summed in hundredths as ints, so the comparison is exact; the compound additions
    // narrow the double getters back to int. An entry with no lines has both totals at 0 and
    // counts as stable.
    int total_debit = 0;
    int total_credit = 0;
    while (listeop.hasMoreElements())
    {
      Operation op = (Operation)listeop.nextElement();
      if (op.isIncomplete()) return false;
      total_debit += op.getMontantCentD();
      total_credit += op.getMontantCentC();
    }
    return (total_debit==total_credit);
  }
  
  public double totalDebit()
  {
    Enumeration listeop = operations.elements();
    // Sums in hundredths and divides by 100 at the end, so a total of 12345 gives 123.45.
    int total_debit = 0;
    while (listeop.hasMoreElements())
    {
      Operation op = (Operation)listeop.nextElement();
      total_debit += op.getMontantCentD();
    }
    double totd = new Integer(total_debit).doubleValue();
    return totd/100;
  }
  
  public double totalCredit()
  {
    Enumeration listeop = operations.elements();
    // Same as totalDebit, on the credit side.
    int total_credit = 0;
    while (listeop.hasMoreElements())
    {
      Operation op = (Operation)listeop.nextElement();
      total_credit += op.getMontantCentC();
    }
    double totc = new Integer(total_credit).doubleValue();
    return totc/100;
  }
  
  public void insertDB(Connection c, String base, String baseDossier) throws SQLException
  {
    // Checks run in order: balance and complete lines, then journal code, then date. A failing
    // check only prints a message and writes nothing; passing all, the entry is created when it
    // has no key yet and updated otherwise.
    if (!isStable())
    {
      System.out.println("Ecriture d\ufffds\ufffdquilibr\ufffde");
    }
    else if (codeJournal.equals(""))
    {
      System.out.println("Journal non renseign\ufffd");
    }
    else if (dateEcriture==0)
    {
      System.out.println("Date non renseign\ufffde");
    }
    else if (numEcriture==0)
    {
      newEcriture(c,base,baseDossier);
    }
    else
    {
      updateEcriture(c,base,baseDossier);
    }
  }
  
  private void newEcriture(Connection con, String base, String baseDossier) throws SQLException
  {
    try
    {
      // Numero is one more than the highest Numero already stored for the same journal and date:
      // with 1 and 2 stored it gets 3, with none it gets 1.
      String attNum = "select coalesce(max(Numero),0)+1 from "+base+".ECRITURE where Code_Journal=?"
                      +" and Date_Ecriture="+dateEcriture;
      PreparedStatement psNum = con.prepareStatement(attNum);
      psNum.setString(1,codeJournal);
      ResultSet rsNum = psNum.executeQuery();
      rsNum.next();
      numero = rsNum.getInt(1);
      psNum.close();
      String newEcriture = "insert into "+base+".ECRITURE"
                              +" (Code_Journal, Date_Ecriture, Vide, Numero) values (?,"+dateEcriture+","
                              +" 0,"+numero+")";
      PreparedStatement stt = con.prepareStatement(newEcriture, Statement.RETURN_GENERATED_KEYS);
      stt.setString(1,codeJournal);
      stt.executeUpdate();
      // The generated Num_Ecriture must be read before the lines are inserted, because each line
      // row refers to it.
      ResultSet rsId = stt.getGeneratedKeys();
      rsId.next();
      numEcriture = rsId.getInt(1);
      stt.close();
      Enumeration listeop = operations.elements();
      while (listeop.hasMoreElements())
      {
        Operation op = (Operation)listeop.nextElement();
        op.insertDB(con,base,baseDossier,numEcriture);
      }
      // insertDB has already checked that every line is complete, so every line was inserted and
      // the journal count rises by the number of lines held.
      majAvancement(con, base, codeJournal, dateEcriture, operations.size());
      encours = false;
    }
    catch (SQLException sqle)
    {
      sqle.printStackTrace();
      throw sqle;
    }
  }
  
  private void updateEcriture(Connection con, String base, String baseDossier) throws SQLException
  {
    try
    {
      // Nothing is written when the entry is not stable.
      if (isStable())
      {
        // A stored entry moved to another journal or date leaves the count of the one it had.
        String ancJournal = codeJournal;
        long ancDate = dateEcriture;
        // The stored journal and date are read only when a setter changed one; otherwise the
        // current values stand for the old ones and the entry counts as not moved.
        if (modifCodeJournal || modifDateEcriture)
        {
          PreparedStatement sttAnc = con.prepareStatement("select Code_Journal, Date_Ecriture from "+base+".ECRITURE where Num_Ecriture=?");
          sttAnc.setInt(1,numEcriture);
          ResultSet rsAnc = sttAnc.executeQuery();
          if (rsAnc.next())
          {
            ancJournal = rsAnc.getString("Code_Journal");
            ancDate = rsAnc.getLong("Date_Ecriture");
          }
          sttAnc.close();
        }
        boolean deplacee = !ancJournal.equals(codeJournal) || ancDate!=dateEcriture;
        // An entry without a Numero, or moved, gets the next one for its journal and date, as in
        // newEcriture.
        if (numero==0 || deplacee)
        {
          String attNum = "select coalesce(max(Numero),0)+1 from "+base+".ECRITURE where Code_Journal=?"
                          +" and Date_Ecriture="+dateEcriture;
          PreparedStatement psNum = con.prepareStatement(attNum);
          psNum.setString(1,codeJournal);
          ResultSet rsNum = psNum.executeQuery();
          rsNum.next();
          numero = rsNum.getInt(1);
          psNum.close();
        }
        String majEcriture = "update "+base+".ECRITURE set"
                  +" Code_Journal=?,Date_Ecriture="+dateEcriture+",Vide=0, Numero="+numero+" where Num_Ecriture="+numEcriture;
        PreparedStatement stt = con.prepareStatement(majEcriture);
        stt.setString(1,codeJournal);
        stt.executeUpdate();
        stt.close();
        // nbop goes down one for each queued line that was stored and up one for each new line
        // held; a queued line that was never stored is only dropped. With one stored line deleted
        // and two new lines, nbop ends at 1.
        int nbop = 0;
        Iterator iASupprimer = aSupprimer.iterator();
        while (iASupprimer.hasNext())
        {
          Operation op = (Operation)iASupprimer.next();
          if (!op.isNew())
          {
            nbop--;
            op.deleteDB(con,base,baseDossier);
          }
          iASupprimer.remove();
        }
        Enumeration listeop = operations.elements();
        while (listeop.hasMoreElements())
        {
          Operation op = (Operation)listeop.nextElement();
          if (op.isNew()) nbop++;
          op.insertDB(con,base,baseDossier,numEcriture);
        }
        // A moved entry takes all its stored lines off its old journal and date, and its new
        // journal and date count all the lines held.
        if (deplacee)
        {
          // nbop minus the held count is minus the number of lines stored before this save: with 4
          // lines held, 2 of them new, and 1 deleted, 1 - 4 gives -3 for the 3 lines the old
          // journal and date had.
          majAvancement(con, base, ancJournal, ancDate, nbop-operations.size());
          nbop = operations.size();
        }
        majAvancement(con, base, codeJournal, dateEcriture, nbop);
        encours=false;
      }
    }
    catch (SQLException sqle)
    {
      sqle.printStackTrace();
      throw sqle;
    }
  }
  
  private void majAvancement(Connection con, String base, String codeJournal, long dateEcriture, int nbop) throws SQLException
  {
    try
    {
      // Adds nbop to Nb_Op of the row for this journal and period, or inserts a row starting at
      // nbop when none exists. nbop may be negative; the parentheses keep a value such as -3 valid
      // as Nb_Op+(-3). The period is the entry date as given.
      String reqAvancement = "select * from "+base+".NB_OP_JOURNAUX where Code_Journal=? and Periode='"+dateEcriture+"'";
      PreparedStatement stt = con.prepareStatement(reqAvancement);
      stt.setString(1,codeJournal);
      ResultSet rset = stt.executeQuery();
      String majAvancement = "";
      if (rset.next())
      {
        majAvancement = "update "+base+".NB_OP_JOURNAUX set Nb_Op=Nb_Op+("+nbop+") where Code_Journal=?"
            +" and Periode='"+dateEcriture+"'";
      }
      else
      {
        majAvancement = "insert into "+base+".NB_OP_JOURNAUX(Code_Journal, Periode, Nb_Op) values"
            +" (?,"+dateEcriture+","+nbop+")";
      }
      stt.close();
      PreparedStatement psMaj = con.prepareStatement(majAvancement);
      psMaj.setString(1,codeJournal);
      psMaj.executeUpdate();
      psMaj.close();
    }  
    catch (SQLException sqle)
    {
      sqle.printStackTrace();
      throw sqle;
    }
  }

  public void supprimer(Connection con, String base, String baseDossier) throws SQLException
  {
    try
    {
      // Lines go first, so their account totals and the journal count are reversed before the
      // ECRITURE row is deleted.
      supprimerOperations(con, base, baseDossier);
      String supEcriture = "delete from "+base+".ECRITURE where Num_Ecriture="+numEcriture;
      Statement stt = con.createStatement();
      stt.executeUpdate(supEcriture);
      stt.close();
    }
    catch (SQLException sqle)
    {
      sqle.printStackTrace();
      throw sqle;
    }
  }
  
  public void supprimerOperations(Connection con, String base, String baseDossier) throws SQLException
  {
    // Deletes the queued lines and then every held line, empties both, and lowers the journal
    // count by the number that were stored; lines never stored only leave memory.
    int nbop = 0;
    Iterator iASupprimer = aSupprimer.iterator();
    while (iASupprimer.hasNext())
    {
      Operation op = (Operation)iASupprimer.next();
      if (!op.isNew())
      {
        nbop--;
        op.deleteDB(con,base,baseDossier);
      }
      iASupprimer.remove();
    }
    Enumeration listeop = operations.keys();
    while (listeop.hasMoreElements())
    {
      Integer id = (Integer)listeop.nextElement();
      Operation op = operations.remove(id);
      if (!op.isNew())
      {
        nbop--;
        op.deleteDB(con,base,baseDossier);
      }
    }
    majAvancement(con,base,codeJournal,dateEcriture,nbop);
  }
  
  public void printEcriture()
  {
    System.out.println("Ecriture\n");
    // Lines print in the Hashtable's order, not by line number.
    Enumeration listeop = operations.elements();
    while (listeop.hasMoreElements())
    {
      Operation op = (Operation)listeop.nextElement();
      op.printOperation();
    }
  }
 
}
