/*
 * Table style whose property text is fixed as table:display="true"; only the name differs between
 * instances.
 */
package org.lordaria.util.openoffice;

public class OooStyleFeuille extends OooStyle
{

    public OooStyleFeuille(String lenom)
    {
        super(lenom);
    }


    @Override
    public String getFamilleStyle()
    {
        return "table";
    }

    @Override
    public String getPropriete()
    {
        return "table:display=\"true\"";
    }
}
