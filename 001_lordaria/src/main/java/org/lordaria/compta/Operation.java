/*
 * Holds one line of an accounting entry, an account with a debit and a credit amount kept in
 * hundredths as ints plus descriptive fields, and writes it to the OPERATION table. insertDB
 * inserts a line with no key (opId 0) and keeps the generated key, or updates a line already
 * stored; deleteDB removes a stored line. Each write also moves Total_Debit, Total_Credit and
 * Solde in SOLDE_COMPTE by the change it makes, reading the stored amounts first and applying them
 * negated. Ecriture keeps the journal line counts.
 */
package org.lordaria.compta;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.lordaria.util.tools.Arrondi;

/* Classe de base pour la modélisation d'une opération. Une opération est une ligne de l'écriture,
   au débit ou au crédit d'un compte.*/
public class Operation
{
  private long dateOp;
  private int numLigne;
  private String numeroCompte;
  /**
   * Debit and credit are held in hundredths of the unit so that sums of lines are exact integer
   * sums.
   */
  private int montantD;
  private int montantC;
  private String libelle;
  private String numPiece;
  private String contrepartie;
  private String type;
  private String raccourci;
  private long dateEcheance;
  private String lettre;
  /**
   * Database key; 0 means the line is not stored yet.
   */
  private int opId;
  private int pointage;
  private Arrondi rd = new Arrondi(2);

  public Operation()
  {
    // Every number starts at 0 and every text field empty, so a fresh line is new and incomplete
    // until a date, an account and an amount are set.
    opId = 0;
    numLigne = 0;
    numeroCompte = "";
    montantD = 0;
    montantC = 0;
    libelle = "";
    numPiece = "";
    contrepartie = "";
    type = "";
    raccourci = "";
    lettre = "";
    dateOp = 0;
    dateEcheance = 0;
    pointage = 0;
  }
  
  public Operation(int opId, int numLigne, String numeroCompte, double montantD, double montantC,  
            String libelle, String numPiece, String contrepartie, String type, String raccourci, 
            String lettre, long dateOp, long dateEcheance, int pointage)
  {
    this.opId = opId;
    this.numLigne = numLigne;
    this.numeroCompte = numeroCompte;
    // Amounts arrive in units, are multiplied by 100, passed through rd.round and cast to int, so
    // a debit of 12.34 is held near 1234.
    this.montantD = (int)rd.round(montantD*100);
    this.montantC = (int)rd.round(montantC*100);
    this.libelle = libelle;
    this.numPiece = numPiece;
    this.contrepartie = contrepartie;
    this.type = type;
    this.raccourci = raccourci;
    this.lettre = lettre;
    this.dateOp = dateOp;
    this.dateEcheance = dateEcheance;
    this.pointage = pointage;
  }
  
  public boolean isNew()
  {
    return (opId==0);
  }
  
  public boolean isIncomplete()
  {
    // A line with no date, no account, or neither amount is incomplete; such a line makes
    // Ecriture.isStable fail and newOperation skip it.
    if (dateOp==0L) return true;
    if (numeroCompte.equals("")) return true;
    if (montantD==0 && montantC==0) return true;
    return false;
  }

  public String getContrepartie()
  {
    return contrepartie;
  }
  
  public long getDateEcheance()
  {
    return dateEcheance;
  }
  
  public long getDateOp()
  {
    return dateOp;
  }
  
  public String getLettre()
  {
    return lettre;
  }
  
  public String getLibelle()
  {
    return libelle;
  }
  
  public double getMontantD()
  {
    // Converts hundredths back to units, so 1234 gives 12.34 after rd.round.
    return rd.round(montantD/100.0);
  }
  
  public double getMontantC()
  {
    return rd.round(montantC/100.0);
  }
  
  public double getMontantCentD()
  {
    // Returns the raw hundredths, widened to double.
    return montantD;
  }
  
  public double getMontantCentC()
  {
    return montantC;
  }
  
  public String getNumeroCompte()
  {
    return numeroCompte;
  }
  
  public int getNumLigne()
  {
    return numLigne;
  }
  
  public String getNumPiece()
  {
    return numPiece;
  }
  
  public long getOpId()
  {
    return opId;
  }
  
  public String getRaccourci()
  {
    return raccourci;
  }
  
  public String getType()
  {
    return type;
  }
  
  public int getPointage()
  {
    return pointage;
  }
  
  public void setOpId(int OpId)
  {
    this.opId = OpId;
  }
  
  public void setContrepartie(String contrepartie)
  {
    this.contrepartie = contrepartie;
  }
  
  public void setDateEcheance(long dateEcheance)
  {
    this.dateEcheance = dateEcheance;
  }
  
  public void setDateOp(long dateOp)
  {
    this.dateOp = dateOp;
  }
  
  public void setLettre(String lettre)
  {
    this.lettre = lettre;
  }
  
  public void setLibelle(String libelle)
  {
    this.libelle = libelle;
  }
  
  public void setMontantD(int montantD)
  {
    // The int overload takes hundredths and the double one takes units, so setMontantD(5) stores 5
    // hundredths while setMontantD(5.0) stores 500.
    this.montantD = montantD;
  }
  
  public void setMontantD(double montantD)
  {
    this.montantD = (int)rd.round(montantD*100);
  }
  
  public void setMontantC(int montantC)
  {
    this.montantC = montantC;
  }
  
  public void setMontantC(double montantC)
  {
    this.montantC = (int)rd.round(montantC*100);
  }
  
  public void setNumeroCompte(String numeroCompte)
  {
    this.numeroCompte = numeroCompte;
  }
  
  public void setNumLigne(int numLigne)
  {
    this.numLigne = numLigne;
  }
  
  public void setNumPiece(String numPiece)
  {
    this.numPiece = numPiece;
  }
  
  public void setRaccourci(String raccourci)
  {
    this.raccourci = raccourci;
  }
  
  public void setType(String type)
  {
    this.type = type;
  }
  
  public void deleteDB(Connection con, String base, String baseDossier) throws SQLException
  {
    // A line never stored has no row to delete and no totals to reverse.
    if (!isNew())
    {
      deleteOperation(con,base,baseDossier);
    }
  }
  
  public void insertDB(Connection con, String base, String baseDossier, int numEcriture) throws SQLException
  {
    // Chooses insert or update by whether the line has a key; the update also rewrites Num_Ligne,
    // so a line moved within its entry is saved under its new number.
    if (isNew())
    {
      newOperation(con,base,baseDossier,numEcriture);
    }
    else
    {
      updateOperation(con,base,baseDossier);
    }
  }
  
  private void newOperation(Connection con, String base, String baseDossier, int numEcriture) throws SQLException
  {
    try
    {
      // An incomplete line is skipped without error and stays new.
      if (!isIncomplete())
      {
        //Calcul des paramètres
        double debit = getMontantD();
        double credit = getMontantC();
        //Insertion dans la table OPERATION
        String newOperation = "insert into "+base+".OPERATION (Num_Ecriture, Num_Ligne, Numero_Compte, Montant_D, Montant_C," 
                                +"Libelle, Num_Piece, Contrepartie, Type, Raccourci, Lettre, Date_Op, Date_Echeance) "
                                +"values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        PreparedStatement psNewOp =
          con.prepareStatement(newOperation, Statement.RETURN_GENERATED_KEYS);

        psNewOp.setInt(1,numEcriture);
        psNewOp.setInt(2,numLigne);
        psNewOp.setString(3,numeroCompte);
        psNewOp.setDouble(4,debit);
        psNewOp.setDouble(5,credit);
        psNewOp.setString(6,libelle);
        psNewOp.setString(7,numPiece);
        psNewOp.setString(8,contrepartie);
        psNewOp.setString(9,type);
        psNewOp.setString(10,raccourci);
        psNewOp.setString(11,lettre);
        psNewOp.setLong(12,dateOp);
        psNewOp.setLong(13,dateEcheance);
        psNewOp.executeUpdate();
        ResultSet rsId = psNewOp.getGeneratedKeys();
        rsId.next();
        // The generated key becomes opId, so the next save updates this row instead of inserting
        // again.
        opId = rsId.getInt(1);
        psNewOp.close();
        // A new line adds its full debit and credit to its account.
        updateCompte(con, base, baseDossier, debit, credit, numeroCompte);
      }
    }
    catch (SQLException sqle)
    {
      sqle.printStackTrace();
      throw sqle;
    }
  }
  
  private void updateOperation(Connection con, String base, String baseDossier) throws SQLException
  {
    try
    {
      String anc_numeroCompte = "";
      double anc_debit = 0.0;
      double anc_credit = 0.0;
      // The stored account and amounts are read first and negated, so the totals can be moved by
      // the difference. When no stored row is found, the old account stays empty and the old
      // amounts 0.
      String reqOperation = "select Numero_Compte, Montant_D, Montant_C from "+base+".OPERATION where Op_Id="+opId;
      Statement stt = con.createStatement();
      ResultSet rset = stt.executeQuery(reqOperation);
      if (rset.next())
      {
        anc_numeroCompte = rset.getString("Numero_Compte");
        anc_debit = 0.0-rset.getDouble("Montant_D");
        anc_credit = 0.0-rset.getDouble("Montant_C");
      }
      stt.close();
      //Calcul des paramètres
      double debit = getMontantD();
      double credit = getMontantC();
      //Mise à jour de la table OPERATION
      String majOperation = "update "+base+".OPERATION set "
                              +"Num_Ligne=?, Numero_Compte=?, Montant_D=?, Montant_C=?, Libelle=?, Num_Piece=?,"
                              +"Contrepartie=?, Type=?, Raccourci=?, Lettre=?, Date_Op=?, Date_Echeance=? "
                              +"where Op_Id=?";
      PreparedStatement psMajOp = con.prepareStatement(majOperation);
      psMajOp.setInt(1,numLigne);
      psMajOp.setString(2,numeroCompte);
      psMajOp.setDouble(3,debit);
      psMajOp.setDouble(4,credit);
      psMajOp.setString(5,libelle);
      psMajOp.setString(6,numPiece);
      psMajOp.setString(7,contrepartie);
      psMajOp.setString(8,type);
      psMajOp.setString(9,raccourci);
      psMajOp.setString(10,lettre);
      psMajOp.setLong(11,dateOp);
      psMajOp.setLong(12,dateEcheance);
      psMajOp.setInt(13,opId);
      psMajOp.executeUpdate();
      psMajOp.close();
      // New amounts go onto the new account, old ones come off the old account. A debit of 100.00
      // changed to 150.00 on the same account gives +150 then -100, net +50; if the account
      // changed, each account moves by its full amount.
      updateCompte(con, base, baseDossier, debit, credit, numeroCompte);
      updateCompte(con, base, baseDossier, anc_debit, anc_credit, anc_numeroCompte);
    }
    catch (SQLException sqle)
    {
      sqle.printStackTrace();
      throw sqle;
    }
  }
  
  private void deleteOperation(Connection con, String base, String baseDossier) throws SQLException
  {
    try
    {
      String numeroCompte = "";
      double debit = 0.0;
      double credit = 0.0;
      // The stored row, not the fields in memory, decides what is taken off the totals.
      String reqOperation = "select Numero_Compte, Montant_D, Montant_C from "+base+".OPERATION where Op_Id="+opId;
      Statement stt = con.createStatement();
      ResultSet rset = stt.executeQuery(reqOperation);
      if (rset.next())
      {
        numeroCompte = rset.getString("Numero_Compte");
        debit = 0.0-rset.getDouble("Montant_D");
        credit = 0.0-rset.getDouble("Montant_C");
      }
      //Suppression de la ligne OPERATION de la base
      String supOperation = "delete from "+base+".OPERATION where Op_Id="+opId;
      stt.executeUpdate(supOperation);
      stt.close();
      // The negated amounts take the stored debit and credit off the account.
      updateCompte(con, base, baseDossier, debit, credit, numeroCompte);
    }
    catch (SQLException sqle)
    {
      sqle.printStackTrace();
      throw sqle;
    }
  }
  
  private void updateCompte(Connection con, String base, String baseDossier, double debit, double credit, String numeroCompte) throws SQLException
  {
    // Solde moves by credit minus debit.
    double solde = credit - debit;
    String majDebit = "Total_Debit=Total_Debit";
    // Each SET clause takes its sign from the value, since joining a negative double to a string
    // already writes its minus: 12.5 gives Total_Debit=Total_Debit+12.5 and -12.5 gives
    // Total_Debit=Total_Debit-12.5.
    if (debit>=0) 
    { 
      majDebit += "+"+debit;
    }
    else
    {
      majDebit += debit;
    }
    String majCredit = "Total_Credit=Total_Credit";
    if (credit>=0)
    {
      majCredit += "+"+credit;
    }
    else
    {
      majCredit += credit;
    }
    String majSolde = "Solde=Solde";
    if (solde>=0)
    {
      majSolde += "+"+solde;
    }
    else
    {
      majSolde += solde;
    }
    try
    {
      //Calcul du compte général associé
      String sqlReq = "select Numero_Compte, Type_Compte from "+baseDossier+".COMPTE where Numero_Compte=?";
      PreparedStatement stt = con.prepareStatement(sqlReq);
      stt.setString(1,numeroCompte);
      String comptegen = "";
      ResultSet rset = stt.executeQuery();
      if (rset.next())
      {
        comptegen = rset.getString("Type_Compte");
      }
      stt.close();
      //Mise à jour des montants des comptes dans la table SOLDE_COMPTE
      String majCompte = "update "+base+".SOLDE_COMPTE set "
                          +majCredit+","+majDebit+","+majSolde+" where Numero_Compte=?";
      // Type C and type F each add one fixed account number to the WHERE clause, so that row moves
      // by the same amounts in the same statement.
      if (comptegen.equals("C"))
      {
        majCompte += " or Numero_Compte='41100000'";
      }
      else if (comptegen.equals("F"))
      {
        majCompte += " or Numero_Compte='40100000'";
      }
      PreparedStatement psMaj = con.prepareStatement(majCompte);
      psMaj.setString(1,numeroCompte);
      psMaj.executeUpdate();
      psMaj.close();
    }
    catch (SQLException sqle)
    {
      sqle.printStackTrace();
      throw sqle;
    }
  }
  
  public void printOperation()
  {
    System.out.println("Numero compte =\t"+numeroCompte);
    System.out.println("Libelle =\t"+libelle);
    // Amounts print in hundredths, as held.
    System.out.println("Montant D =\t"+montantD);
    System.out.println("Montant_C =\t"+montantC);
  }
}
