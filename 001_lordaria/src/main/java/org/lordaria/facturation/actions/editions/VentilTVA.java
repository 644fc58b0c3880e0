/*
 * Accumulates the tax-exclusive, tax and tax-inclusive totals for one VAT rate. Each constructor
 * zeroes them and adds a first amount, and add takes further amounts at that rate.
 */
package org.lordaria.facturation.actions.editions;

import org.lordaria.util.tools.Arrondi;

// Classe pour stocker les données liées à la ventilation de la TVA par taux
public class VentilTVA
{
    protected double tauxTVA;
    protected double montantHT;
    protected double montantTVA;
    protected double montantTTC;
    protected boolean npr;

    private Arrondi arrondi = new Arrondi(2);


    public VentilTVA(double tauxTVA, double montantBase, boolean ttc)
    {
        this.montantHT = 0;
        this.montantTVA = 0;
        this.montantTTC = 0;
        this.npr = false;
        this.tauxTVA = tauxTVA;

        this.add(montantBase, ttc, 0);
    }

    public VentilTVA(double tauxTVA, double montantBase, boolean ttc, double tauxEscompte)
    {
        this.montantHT = 0;
        this.montantTVA = 0;
        this.montantTTC = 0;
        this.npr = false;
        this.tauxTVA = tauxTVA;

        this.add(montantBase, ttc, tauxEscompte);
    }

    public void add(double montantBase, boolean ttc)
    {
        this.add(montantBase, ttc, 0);
    }

    public void add(double montantBase, boolean ttc, double tauxEscompte)
    {
        // The tax is extracted from a tax-inclusive base. At rate 20, a base of 120 gives tva =
        // 120 × 0.2 / 1.2 = 20 and adds 100 to HT. A discount rate reduces only TTC: at 2%, TTC
        // grows by 117.6.
        if (ttc)
        {
            montantTTC = arrondi.round(montantTTC + montantBase * (1 - tauxEscompte/100));

            double tva = arrondi.round(montantBase * (tauxTVA/100) / (1 + tauxTVA/100));

            montantTVA = arrondi.round(montantTVA + tva);
            montantHT = arrondi.round(montantHT + montantBase - tva);
        }
        else
        {
            // Tax is added on top of an exclusive base; the discount cuts only the TTC share.
            montantHT = arrondi.round(montantHT + montantBase);

            double tva = arrondi.round(montantBase * (tauxTVA/100));

            montantTVA = arrondi.round(montantTVA + tva);
            montantTTC = arrondi.round(montantTTC + (montantBase + tva) * (1 - tauxEscompte/100));
        }
    }

    public void setNPR(boolean npr)
    {
        this.npr = npr;
    }
}
