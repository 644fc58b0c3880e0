/*
 * Holds one imported operation line: dates in epoch milliseconds, account number, debit and credit
 * as integer hundredths (divided by 100 when inserted), piece number, letter and the source line
 * used in error messages. All fields are set at construction except lettre, which checkLettrage
 * may clear, and type, which defaults to an empty string.
 */
package org.lordaria.compta.actions.transferts;

public class OperationOxf {
    private long dateOp;
    private String libelle;
    private String numeroCompte;
    /**
     * Integer hundredths, so 1250 means 12.50; checkLettrage compares their sums exactly.
     */
    private int montantD;
    private int montantC;
    private String numPiece;
    private long dateEcheance;
    private String lettre;
    /**
     * Source line of the operation, passed to elog.addError so errors point at the import file.
     */
    private int lineFrom;
    private String type = "";

    public OperationOxf(int lineFrom, long dateOp, String libelle, String numeroCompte, int montantD, int montantC, String numPiece, long dateEcheance, String lettre)
    {
        this.dateOp = dateOp;
        this.libelle = libelle;
        this.numeroCompte = numeroCompte;
        this.montantD = montantD;
        this.montantC = montantC;
        this.numPiece = numPiece;
        this.dateEcheance = dateEcheance;
        this.lettre = lettre;
        this.lineFrom = lineFrom;
    }

    public long getDateOp() {
        return this.dateOp;
    }

    public String getLibelle() {
        return this.libelle;
    }

    public String getNumeroCompte() {
        return this.numeroCompte;
    }

    public int getMontantD() {
        return this.montantD;
    }

    public int getMontantC() {
        return this.montantC;
    }

    public String getNumPiece() {
        return this.numPiece;
    }

    public long getDateEcheance() {
        return this.dateEcheance;
    }

    public String getLettre() {
        return this.lettre;
    }

    public int getLineFrom() {
        return this.lineFrom;
    }

    public String getType() {
        return this.type;
    }

    public void setLettre(String lettre) {
        this.lettre = lettre;
    }

    public void setType(String type) {
        this.type = type;
    }
}
