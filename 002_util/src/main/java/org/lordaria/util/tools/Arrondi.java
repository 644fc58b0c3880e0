package org.lordaria.util.tools;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Arrondi d'un montant au nombre de decimales donne, la moitie s'arrondissant en s'eloignant de
 * zero (2.345 donne 2.35, -2.345 donne -2.35).
 */
public class Arrondi
{
    private int decimales;

    public Arrondi(int decimales)
    {
        this.decimales = decimales;
    }

    /**
     * Le nombre est lu par son ecriture decimale la plus courte, si bien que 0.29*100
     * (28.999999999999996) donne exactement 29.0.
     */
    public double round(double nombre)
    {
        return BigDecimal.valueOf(nombre).setScale(decimales, RoundingMode.HALF_UP).doubleValue();
    }
}
