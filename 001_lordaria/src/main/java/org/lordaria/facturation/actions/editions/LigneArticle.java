/*
 * Holds one row of an article listing: identifying text, five pre-tax and five tax-included price
 * levels, the supplier reference and the purchase price. The setters store values as given, with
 * no rounding, checks or derivation, so a TTC price is never computed from its HT counterpart
 * here. There are no getters, so the values are reached only through the protected fields.
 */
package org.lordaria.facturation.actions.editions;

public class LigneArticle {
    /**
     * String fields stay null until set.
     */
    protected String refArticle;
    protected String designation;
    protected String marque;
    protected String famille;
    protected String sousFamille;
    /**
     * Price levels 1 to 5 pair by index with the tarif_n_TTC fields below; unset prices stay 0.0.
     */
    protected double tarif_1_HT;
    protected double tarif_2_HT;
    protected double tarif_3_HT;
    protected double tarif_4_HT;
    protected double tarif_5_HT;
    protected double tarif_1_TTC;
    protected double tarif_2_TTC;
    protected double tarif_3_TTC;
    protected double tarif_4_TTC;
    protected double tarif_5_TTC;
    protected String refFournisseur;
    /**
     * Stored apart from the selling prices; nothing here compares them.
     */
    protected double prixAchat;

    public void setRefArticle(String refArticle) {
        this.refArticle = refArticle;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public void setMarque(String marque) {
        this.marque = marque;
    }

    public void setFamille(String famille) {
        this.famille = famille;
    }

    public void setSousFamille(String sousFamille) {
        this.sousFamille = sousFamille;
    }

    public void setTarif1HT(double tarif_1_HT) {
        this.tarif_1_HT = tarif_1_HT;
    }

    public void setTarif2HT(double tarif_2_HT) {
        this.tarif_2_HT = tarif_2_HT;
    }

    public void setTarif3HT(double tarif_3_HT) {
        this.tarif_3_HT = tarif_3_HT;
    }

    public void setTarif4HT(double tarif_4_HT) {
        this.tarif_4_HT = tarif_4_HT;
    }

    public void setTarif5HT(double tarif_5_HT) {
        this.tarif_5_HT = tarif_5_HT;
    }

    public void setTarif1TTC(double tarif_1_TTC) {
        this.tarif_1_TTC = tarif_1_TTC;
    }

    public void setTarif2TTC(double tarif_2_TTC) {
        this.tarif_2_TTC = tarif_2_TTC;
    }

    public void setTarif3TTC(double tarif_3_TTC) {
        this.tarif_3_TTC = tarif_3_TTC;
    }

    public void setTarif4TTC(double tarif_4_TTC) {
        this.tarif_4_TTC = tarif_4_TTC;
    }

    public void setTarif5TTC(double tarif_5_TTC) {
        this.tarif_5_TTC = tarif_5_TTC;
    }

    public void setRefFournisseur(String refFournisseur) {
        this.refFournisseur = refFournisseur;
    }

    public void setPrixAchat(double prixAchat) {
        this.prixAchat = prixAchat;
    }
}
