/*
 * Holds one inventory line as a mutable bean with an article reference, label, unit, recorded
 * stock, counted stock and valuation, each set through its own setter. The fields are protected
 * and no getters are declared, so only code in the same package or a subclass can read them.
 */
package org.lordaria.facturation.actions.inventaire;

public class LigneInventaire
{
    protected String refArticle = "";
    protected String designation = "";
    protected String unite = "U";
    protected double stockInfo = 0.0;
    protected double stockPhysique = 0.0;
    protected double valorisation = 0.0;

    public void setRefArticle(String refArticle)
    {
        this.refArticle = refArticle;
    }

    public void setDesignation(String designation)
    {
        this.designation = designation;
    }

    public void setUnite(String unite)
    {
        this.unite = unite;
    }

    public void setStockInfo(double stockInfo)
    {
        this.stockInfo = stockInfo;
    }

    public void setStockPhysique(double stockPhysique)
    {
        this.stockPhysique = stockPhysique;
    }

    public void setValorisation(double valorisation)
    {
        this.valorisation = valorisation;
    }
}
