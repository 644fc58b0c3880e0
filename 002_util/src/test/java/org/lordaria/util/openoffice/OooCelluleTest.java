/*
 * Checks the OpenDocument XML that OooCellule and OooStyleCellule produce for text cells with
 * escaping, float cells, merged cells, and a style's border and vertical alignment.
 */
package org.lordaria.util.openoffice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OooCelluleTest {

    @Test
    void celluleTexteEchappeeNombreEtFusion()
    {
        OooStyleCellule style = new OooStyleCellule("ce2");

        // é is written as the reference &#233;, and &, < and > become entities, so the text cannot
        // break the XML.
        assertEquals("<table:table-cell table:style-name=\"ce2\"><text:p>D&#233;bit &amp; &lt;cr&#233;dit&gt;</text:p></table:table-cell>",
                new OooCellule("Débit & <crédit>", style).toStringOoo());
        assertEquals("<table:table-cell table:style-name=\"ce2\" table:value-type=\"float\" table:value=\"-12.5\"><text:p>-12.5</text:p></table:table-cell>",
                new OooCellule(-12.5, style).toStringOoo());

        OooCellule titre = new OooCellule("Balance", style);
        // A merge of one row by three columns is followed by two covered cells for the columns it
        // hides.
        titre.setFusion(1, 3);
        assertEquals("<table:table-cell table:style-name=\"ce2\" table:number-rows-spanned=\"1\" table:number-columns-spanned=\"3\">"
                + "<text:p>Balance</text:p></table:table-cell><table:covered-table-cell/><table:covered-table-cell/>",
                titre.toStringOoo());
    }

    @Test
    void styleBordureEtCentrageVertical()
    {
        OooStyleCellule style = new OooStyleCellule("ce3");
        style.setBordure(true);
        style.setCouleurBordure("#ff0000");
        style.setEpaisseurBordure(0.05f);
        style.setAlignementVertical(OooStyleCellule.V_MILIEU);

        // The border is written as width in cm, solid, then the colour, and V_MILIEU is written as
        // middle.
        assertEquals(" fo:border=\"0.05cm solid #ff0000\" fo:vertical-align=\"middle\"", style.getPropriete());
    }
}
