/*
 * Checks ValiderModCommande on a web order with pending changes: the rows of
 * ARTICLE_COMMANDE_WEB_MOD with Date 0 replace the order lines. STOCKS_ARTICLE's client quantities
 * follow the new lines, and the replaced lines stay in the MOD table with a date. The order's
 * Modification flag is cleared, and each article touched is logged with the session's login.
 * Historique is then checked to log under that same login.
 */
package org.lordaria.facturation.actions.comweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lignes;

import java.util.List;
import java.util.Map;

import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

class ValiderModCommandeTest {

    @Test
    void appliqueLesModificationsEnAttenteEtLesHistorise() throws Exception
    {
        Session s = BasesDeTest.creer("lt9_comweb");
        // The Login cookie is the value the history rows record.
        s.getCookie().put("Login", "jdupont");
        s.getCookie().put("User", "Jean Dupont");
        // Pending rows: line A goes from 5 to 8, and B (Detail_Id 0) is new with TVA code 2. C has
        // no pending row, so it is dropped.
        executer(s, "insert into @.TAUX_TVA (Code_TVA, Taux_TVA) values (1, 20), (2, 5.5)",
                "insert into @.COMMANDE_WEB (Com_Web_Id, Statut_Commande, Modification) values (1, 'C', 1)",
                "insert into @.STOCKS_ARTICLE (Article_Id, Com_Clients) values ('A', 5), ('B', 0), ('C', 2)",
                "insert into @.ARTICLE_COMMANDE_WEB (Detail_Id, Com_Web_Id, Rank, Article_Id, Article_Web_Id, Type_Ligne, Quantite, Code_TVA, Taux_TVA)"
                        + " values (1, 1, 1, 'A', 'wA', 'S', 5, 1, 20), (2, 1, 2, 'C', 'wC', 'S', 2, 1, 20)",
                "insert into @.ARTICLE_COMMANDE_WEB_MOD (Date, Detail_Id, Com_Web_Id, Rank, Article_Id, Article_Web_Id, Type_Ligne, Quantite, Code_TVA)"
                        + " values (0, 1, 1, 1, 'A', 'wA', 'S', 8, 1), (0, 0, 1, 2, 'B', 'wB', 'S', 3, 2)");

        // service returns true here; the request carries only the order id.
        assertTrue(new ValiderModCommande().service(s, new ServletRequest(Map.of("Com_Web_Id", "1")), null));

        // Taux_TVA comes from the code: B takes 5.5 from code 2.
        assertEquals(List.of("A|wA|8|20", "B|wB|3|5.5"),
                lignes(s, "select Article_Id, Article_Web_Id, Quantite, Taux_TVA from @.ARTICLE_COMMANDE_WEB order by Rank"));
        // Client quantities follow: A goes from 5 to 8, B from 0 to 3, and the dropped C from 2 to
        // 0.
        assertEquals(List.of("A|8", "B|3", "C|0"), lignes(s, "select Article_Id, Com_Clients from @.STOCKS_ARTICLE order by 1"));
        // The replaced A line of 5 and the dropped C line of 2 are kept with a non-zero Date.
        assertEquals(List.of("A|5", "C|2"), lignes(s, "select Article_Id, Quantite from @.ARTICLE_COMMANDE_WEB_MOD where Date>0 order by 1"));
        assertEquals(List.of("0"), lignes(s, "select Modification from @.COMMANDE_WEB"));
        // One history row per article touched, including the dropped C.
        assertEquals(List.of("jdupont|A", "jdupont|B", "jdupont|C"),
                lignes(s, "select Login, Article_Id from @.HISTORIQUE_ARTICLE_COMMANDE_WEB order by 2"));

        // a host page logs through the session: the same login
        new Historique("lt9_comweb", 1).addHist(1, "A", "note");
        assertEquals(List.of("jdupont"), lignes(s, "select Login from @.HISTORIQUE_ARTICLE_COMMANDE_WEB where Libelle='note'"));
    }
}
