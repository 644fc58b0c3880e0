/*
 * Builds the ODF XML for a table-cell style. Each setter clamps or validates its input, falling
 * back to a default or bound when the value is rejected. getPropriete writes only the properties
 * that differ from the constructor defaults, plus the alignment. toStringOoo wraps that text in a
 * style:style element and adds a number data style for the two numeric formats. Setters can be
 * called in any order, since only the state at output time counts.
 */
package org.lordaria.util.openoffice;

public class OooStyleCellule extends OooStyle 
{

// possibilités alignement à gauche à droite, centré en haut , en bas ou au milieu., en haut à gauche, en bas à droite etc.

    public static final int H_CENTRE=0;
    public static final int H_GAUCHE=1;
    public static final int H_DROITE=2;
    /**
     * Vertical codes share one number range with the horizontal ones (0 to 5), so each alignment
     * setter must reject the other axis's codes.
     */
    public static final int V_BAS=3;
    public static final int V_HAUT=4;
    public static final int V_MILIEU=5;
    /**
     * NOIR and BLANC are the defaults that getPropriete leaves out. The comparison ignores case,
     * so "#FFFFFF" is also left out.
     */
    public static final String NOIR="#000000";
    public static final String BLANC = "#ffffff";
    /**
     * Lower bound used by setEpaisseurBordure, in the cm unit written into fo:border.
     */
    public static final float EPAISSEUR_DEFAUT=0.035f;
    /**
     * Format codes continue after the alignment codes; only 6 and 7 change the XML written by
     * toStringOoo.
     */
    public static final int FORMAT_NOMBRE_ENTIER = 6;
    public static final int FORMAT_NOMBRE_FLOAT = 7;
    public static final int FORMAT_STRING = 8;

    /**
     * Defaults give ' fo:vertical-align="bottom"' and no text-align attribute.
     */
    private int alignH = H_GAUCHE;
    private int alignV = V_BAS ;
    private int taillePolice;
    private String couleurFond = BLANC ;
    private String couleurPolice = NOIR ;
    /**
     * Written only when estBordure is true, together with epaisseurBordure.
     */
    private String couleurBordure ;
    private boolean estItalique ;
    private boolean estGras ;
    private boolean estSouligne ;
    private boolean estBordure ;
    private float epaisseurBordure ;
    private int formatTexte ;

    public OooStyleCellule(String leNomStyle) // par défaut, aligné à gauche en bas, texte noir, fond blanc et taille 10.
    {
        super(leNomStyle);
        this.taillePolice = 10 ;
        this.estItalique = false ;
        this.estGras = false ;
        this.estSouligne = false ;
        this.estBordure = false ;
        this.epaisseurBordure = EPAISSEUR_DEFAUT ;
        this.couleurBordure = NOIR ;
        this.formatTexte = FORMAT_STRING ;
    }

    /**
     * A code other than the three formats leaves the current format unchanged and only prints a
     * message. The color and alignment setters instead reset to their default.
     */
    public void setFormatNombre(int format)
    {
        if ( ( format == FORMAT_NOMBRE_ENTIER ) || ( format == FORMAT_NOMBRE_FLOAT ) || ( format == FORMAT_STRING ) )
        {
          this.formatTexte = format;
          System.out.println("J'ai mis le format au texte");
        }
        else System.out.println("Je n'ai pas mis le format au texte " + format);
    }

    @Override
    public String getFamilleStyle()
    {
        return "table-cell" ;
    }

    @Override
    public String getPropriete()
    {
        String resultat = "";
        if(!this.couleurFond.equalsIgnoreCase(BLANC)) resultat += " fo:background-color=\""+this.couleurFond+"\"";
        if(!this.couleurPolice.equalsIgnoreCase(NOIR)) resultat += " fo:color=\""+this.couleurPolice+"\"";
        // Compared with the constructor default of 10: setTaillePolice(12) adds '
        // fo:font-size="12pt"', while 10 adds nothing.
        if(this.taillePolice != 10) resultat += " fo:font-size=\""+this.taillePolice+"pt\"";
        if(this.estGras) resultat += " fo:font-weight=\"bold\"";
        if(this.estItalique) resultat += " fo:font-style=\"italic\"";
        if(this.estSouligne) resultat += " style:text-underline=\"single\"";
        // With the defaults this gives ' fo:border="0.035cm solid #000000"', using the float's
        // decimal text.
        if(this.estBordure) resultat += " fo:border=\""+this.epaisseurBordure+"cm solid "+this.couleurBordure+"\"";
        // Alignment comes last and is never empty, because alignV always holds one of the three
        // vertical codes.
        resultat += this.alignToString();
        return resultat;
    }

    public void setItalique(boolean italique)
    {
        this.estItalique = italique;
    }

    public void setBordure(boolean bordure)
    {
        this.estBordure = bordure;
    }

    public void setCouleurBordure(String hexaCouleur)
    {
        // The whole string must be '#' followed by exactly six hex digits. "#fff" or "ff0000"
        // resets to NOIR rather than keeping the previous color. A null argument throws
        // NullPointerException.
        if (! hexaCouleur.matches("#[0-9a-fA-F]{6}") )
        {
            this.couleurBordure = NOIR ;
        }
        else
        {
            this.couleurBordure = hexaCouleur ;
        }
    }

    public void setEpaisseurBordure(float epaisseur)
    {
        // Clamped to the range 0.035 to 1: 2.5 gives 1, and 0.01 gives 0.035.
        if ( epaisseur > 1 ) this.epaisseurBordure = 1 ;
        else if ( epaisseur < EPAISSEUR_DEFAUT ) this.epaisseurBordure = EPAISSEUR_DEFAUT ;
        else this.epaisseurBordure = epaisseur ;
    }

    public void setSouligne(boolean souligne)
    {
        this.estSouligne = souligne;
    }

    public void setGras(boolean gras)
    {
        this.estGras = gras;
    }

    public void setTaillePolice( int taille )
    {
        // Clamped to the range 2 to 999: 0 gives 2, and 1500 gives 999.
        if ( taille < 2 )
        {
            this.taillePolice = 2;
        }
        else if ( taille > 999 )
        {
            this.taillePolice = 999 ;
        }
        else
        {
            this.taillePolice = taille ;
        }
    }

    public void setCouleurFond(String hexaCouleur)
    {

        // Same check as the border color, but the fallback is BLANC, so a bad value removes the
        // background attribute from the output.
        if (! hexaCouleur.matches("#[0-9a-fA-F]{6}") )
        {
            // hexa incorrect. On peut faire mieux
            this.couleurFond = BLANC ;
        }
        else
        {
            this.couleurFond = hexaCouleur ;
        }
    }

    public void setCouleurPolice(String hexaCouleur)
    {
        if (! hexaCouleur.matches("#[0-9a-fA-F]{6}") )
        {
            // hexa incorrect. On peut faire mieux.
            this.couleurPolice = NOIR ;
        }
        else
        {
            this.couleurPolice = hexaCouleur ;
        }
    }

    public void setAlignementHorizontal(int H_align)
    {
        // Any other value, including the vertical codes 3 to 5, resets to H_GAUCHE.
        if ((H_align == H_CENTRE) || (H_align == H_GAUCHE) || (H_align== H_DROITE) )
        {

            this.alignH = H_align;
        }
        else
        {
            this.alignH = H_GAUCHE ;
        }
    }

    public void setAlignementVertical(int V_align)
    {
        // Any other value, including the horizontal codes 0 to 2, resets to V_BAS.
        if ((V_align == V_BAS) || (V_align == V_HAUT) || (V_align == V_MILIEU) )
        {
            this.alignV = V_align;
        }
        else
        {
            this.alignV = V_BAS;
        }
    }

    /**
     * The two axes are validated independently, so a bad horizontal code does not block the
     * vertical one.
     */
    public void setAlignement(int H_align, int V_align)
    {
        setAlignementHorizontal(H_align);
        setAlignementVertical(V_align);
    }

    @Override
    public String toStringOoo()
    {
        String resultat = "" ;
        String format = "";
        // FORMAT_STRING keeps format empty, so only the integer and float formats add the parent
        // and data style names.
        if ( this.formatTexte == FORMAT_NOMBRE_ENTIER  ) format = " style:parent-style-name=\"Default\" style:data-style-name=\"N3\" ";
        if ( this.formatTexte == FORMAT_NOMBRE_FLOAT  ) format = " style:parent-style-name=\"Default\" style:data-style-name=\"N5\" ";
        resultat += "<style:style style:name=\""+this.getNomStyle()+"\" style:family=\""+this.getFamilleStyle()+"\" "+ format +" >";
        // getPropriete supplies its own leading spaces and always contains at least the vertical
        // alignment.
        resultat += "<style:properties "+this.getPropriete()+" />";
        resultat += "</style:style>" ;
        return resultat ;

    }

    /**
     * H_GAUCHE adds no attribute; the other five values are written.
     */
    private String alignToString()
    {
        String reponse = "" ;
        // Vertical is written before horizontal: V_MILIEU with H_DROITE gives '
        // fo:vertical-align="middle" fo:text-align="right"'.
        switch(this.alignV)
        {
            case V_HAUT : reponse += " fo:vertical-align=\"top\"";break;
            case V_BAS  : reponse += " fo:vertical-align=\"bottom\""; break ;
            case V_MILIEU : reponse += " fo:vertical-align=\"middle\""; break ;
        }
        switch(this.alignH)
        {
            case H_DROITE : reponse += " fo:text-align=\"right\"";break;
            case H_CENTRE  : reponse += " fo:text-align=\"center\""; break ;
            case H_GAUCHE  : break ;

        }
        return reponse;
    }

}
