package org.lordaria.util.pdf;

/**
 * One column of a PdfWidths: a fixed size, or a weight bounded by a minimum and a maximum
 * (no maximum by default).
 */
public class LignePdfWidths
{
    int poids = 0;
    float tailleFixe = 0;
    float tailleMin = 0;
    float tailleMax = Float.MAX_VALUE;

    public void setPoids(int poids)
    {
        this.poids = poids;
    }

    public void setTailleFixe(float tailleFixe)
    {
        this.tailleFixe = tailleFixe;
    }

    public void setTailleMin(float tailleMin)
    {
        this.tailleMin = tailleMin;
    }

    public void setTailleMax(float tailleMax)
    {
        this.tailleMax = tailleMax;
    }
}
