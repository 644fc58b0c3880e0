/*
 * Plain holder for one turnover statistics detail row: statistics code, article, invoice and
 * affaire references, quantity, and pre-tax and tax-included totals, filled through setters that
 * store values unchanged.
 */
package org.lordaria.facturation.actions.editions;

public class LigneDetailStatistiqueCA {
    /**
     * Every field starts as an empty string or zero, so a row with unset fields never holds null.
     */
    protected String code_stats="";
    protected String ref_article="";
    protected String designation="";
    protected  String ref_facture="";
    protected  String ref_affaire="";
    protected  double qte=0.00;
    protected  double total_ht=0.00;
    protected  double total_ttc=0.00;

    public void setCodeStats(String code_stats) {
        this.code_stats = code_stats;
    }
    public void setRefArticle(String ref_article) {
        this.ref_article = ref_article;
    }
    public void setDesignation(String designation) {
        this.designation = designation;
    }
    public void setRefFacture(String ref_facture) {
        this.ref_facture = ref_facture;
    }
    public void setRefAffaire(String ref_affaire) {
        this.ref_affaire = ref_affaire;
    }
    public void setQte(double qte) {
        this.qte = qte;
    }
    public void setTotal_HT(double total_ht) {
        this.total_ht = total_ht;
    }
    public void setTotal_TTC(double total_ttc) {
        this.total_ttc = total_ttc;
    }
}
