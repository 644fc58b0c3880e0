/*
 * Checks ColisageBL, which splits a delivery note's line into parcels of the article's Colisage
 * size and weighs each parcel from Poids_Brut. colis sets the line quantity, reruns the action on
 * note 1 and returns each parcel's content and weight. Successive calls therefore show how a rerun
 * adjusts the parcels already made.
 */
package org.lordaria.facturation.actions.colisage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lancer;
import static org.lordaria.BasesDeTest.lignes;

import java.util.List;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

class ColisageBLTest {

    private static List<String> colis(Session s, double quantite) throws Exception
    {
        executer(s, "update @.ARTICLE_BON_LIVRAISON set Quantite=" + quantite);
        lancer(s, ColisageBL.class, "Bon_Id=1");
        // Sorted by quantity, so a partial parcel comes first.
        return lignes(s, "select cc.Quantite, c.Poids from @.COLIS c join @.CONTENU_COLIS cc on c.Colis_Id=cc.Colis_Id"
                + " where c.Bon_Id=1 order by cc.Quantite");
    }

    @Test
    void colisLeBonParColisageEtPeseChaqueColis() throws Exception
    {
        Session s = BasesDeTest.creer("lt9_colis");
        executer(s, "insert into @.FICHE_ARTICLE (Article_Id, Colisage, Poids_Brut) values ('VIS', 10, 2)",
                "insert into @.ARTICLE_COM_CLIENT (Ligne_Id, Type_Ligne, Reference) values (7, 'S', 'VIS')",
                "insert into @.ARTICLE_BON_LIVRAISON (Bon_Id, Ref_Ligne) values (1, 7)");

        // For 25 with a Colisage of 10: two full parcels and one of 5. A parcel weighs quantity ×
        // 2, so 10 and 20.
        assertEquals(List.of("5|10", "10|20", "10|20"), colis(s, 25));
        // the parcel of 5 is topped up to 8: eight articles of 2 kg
        assertEquals(List.of("8|16", "10|20", "10|20"), colis(s, 28));
        // 16 taken off: the content of 8 goes with its parcel, a content of 10 keeps 2
        assertEquals(List.of("2|4", "10|20"), colis(s, 12));
    }
}
