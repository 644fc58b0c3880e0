/*
 * Table-column style whose only variable property is the column width, written in cm after
 * fo:break-before="auto".
 */
package org.lordaria.util.openoffice;

public class OooStyleColonne extends OooStyle
{
    private float   largeur;
    private final float LARGEUR_DEFAUT = 2.267f ;

    public OooStyleColonne(String lenom)
    {
        super(lenom);
        this.largeur = this.LARGEUR_DEFAUT;
    }

    public void setLargeur(float laLargeur)                                      // valeur en cm
    {
        // A width under 0.5 falls back to 2.267, not to 0.5, so 0.3 gives 2.267cm. There is no
        // upper bound.
        if ( laLargeur < 0.5 ) this.largeur = LARGEUR_DEFAUT;
        else  this.largeur = laLargeur;

    }

    @Override
    public String getFamilleStyle()
    {
        return "table-column";
    }

    @Override
    public String getPropriete()
    {
            return "fo:break-before=\"auto\" style:column-width=\""+this.largeur
                    + "cm\"";
    }

}
