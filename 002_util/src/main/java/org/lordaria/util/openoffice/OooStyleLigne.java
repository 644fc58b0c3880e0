/*
 * Table-row style holding a row height in cm, either passed to the constructor or defaulted to
 * 0.427.
 */
package org.lordaria.util.openoffice;

public class OooStyleLigne extends OooStyle
{
  private float     hauteur ;
  private final float   HAUTEUR_DEFAUT = 0.427f ;

  public OooStyleLigne(String lenom, float lahauteur)
  {
    super(lenom);

        // A height under 0.1 falls back to the default rather than to 0.1, so 0.05 gives a row
        // height of 0.427cm.
        if (lahauteur < 0.1 )
        {
            this.hauteur = this.HAUTEUR_DEFAUT;
        }
        else
        {
            this.hauteur = lahauteur;
        }

    }

  public OooStyleLigne(String lenom)
  {
      super(lenom);
      this.hauteur = this.HAUTEUR_DEFAUT;
  }

  @Override
    public String getFamilleStyle()
    {
        return "table-row";
    }

    @Override
    public String getPropriete()
    {
            return "fo:break-before=\"auto\" style:row-height=\""+this.hauteur
                    + "cm\"";
    }

}
