/*
 * Unit tests on hand-built Object[] rows. MultiRapports walks the rows of several added reports
 * one after another, including an empty report, and tells success from failure per row.
 * TraitementRapport flags a report holding any failed row. TraitementFamilles groups articles into
 * numbered families with distinct sub-families and doubles quotes in names.
 */
package org.lordaria.webmanager.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class RapportsEtFamillesTest {

    /**
     * Index 1 is what getSource returns; the success row and the failure row differ in their other
     * two fields.
     */
    private static final Object[] OK = {"12", "FA1", ""};
    private static final Object[] KO = {"112", "FA2", "refus"};

    @Test
    void litLesLignesDeRapportsDontUnVide()
    {
        MultiRapports rapports = new MultiRapports();
        rapports.addRapport(new Object[] {OK, KO});
        rapports.addRapport(new Object[0]);
        rapports.addRapport(new Object[] {OK});
        String lu = "";
        // next goes on through every added report; the empty report adds nothing, giving "+FA1
        // -FA2 +FA1 ".
        while (rapports.next())
        {
            lu += (rapports.aReussi() ? "+" : "-") + rapports.getSource() + " ";
        }
        assertEquals("+FA1 -FA2 +FA1 ", lu);

        // One failed row among successes is enough for yADesEchecs.
        assertTrue(new TraitementRapport(new Object[] {OK, KO}).yADesEchecs());
        assertFalse(new TraitementRapport(new Object[] {OK}).yADesEchecs());
    }

    @Test
    void regroupeLesArticlesParFamille()
    {
        // Four articles give two families in first-seen order: Robes is numbered 1, with Longues
        // once and then Courtes; Pulls is numbered 2.
        TraitementFamilles familles = new TraitementFamilles(new Object[] {article("Robes", "Longues"), article("Pulls", "Laine"),
                article("Robes", "Courtes"), article("Robes", "Longues")});

        assertEquals(2, familles.getNbFamilles());
        Famille robes = familles.getFamilleAt(0);
        assertEquals("1 Robes [Longues, Courtes]", robes.getNumero() + " " + robes.getNom() + " " + robes.getSousFamille());
        assertEquals(2, familles.getFamilleAt(1).getNumero());
        assertEquals(List.of("Laine"), familles.getFamilleAt(1).getSousFamille());

        // a name of 40 characters is kept whole, its quote encoded
        Famille ete = new TraitementFamilles(new Object[] {article("Chaussures et accessoires de sport d'été", "Sandales")}).getFamilleAt(0);
        assertEquals("Chaussures et accessoires de sport d''été", ete.getNom());
    }

    private static Object[] article(String famille, String sousFamille)
    {
        // The family is at index 3 and the sub-family at index 4; the other fields are filler.
        return new Object[] {"REF", "", "", famille, sousFamille};
    }
}
