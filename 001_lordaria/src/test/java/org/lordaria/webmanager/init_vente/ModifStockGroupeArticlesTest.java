/*
 * Tests that the ModifStockGroupeArticles action sets the web stock rule of one article or of a
 * filtered group. It also tests that CalculCaracsWeb.calculStock keeps a buffer rule when it
 * recomputes after a new stock movement. modifier builds the action's arguments with every filter
 * at [toutes], then appends the test's own. stocksWeb flattens FICHE_ARTICLE_WEB into one
 * comparable string. Both helpers use the static session s, which the test sets first.
 */
package org.lordaria.webmanager.init_vente;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lancer;
import static org.lordaria.BasesDeTest.valeur;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;
import org.lordaria.webmanager.utils.CalculCaracsWeb;

class ModifStockGroupeArticlesTest {

    private static final String BASE = "lt11_dossier";
    private static Session s;

    /** Runs the Action with no filter, then the given parameters. */
    private static void modifier(String... parametres) throws Exception
    {
        // The test's parameters are appended after these defaults, so a name such as famille or
        // valeur appears twice, with the test's value last.
        List<String> args = new ArrayList<String>(List.of("base=" + BASE, "site_id=1",
                "marque=[toutes]", "sous_famille=[toutes]", "famille=[toutes]", "couleur=[toutes]", "collection=[toutes]",
                "taille=[toutes]", "designation=[toutes]", "reference=", "valeur="));
        args.addAll(List.of(parametres));
        lancer(s, ModifStockGroupeArticles.class, args.toArray(new String[0]));
    }

    /** Article_Id Stock_Web Calcul_Stock Valeur_Stock Date_Stock_Ref, per web article. */
    private static String stocksWeb() throws Exception
    {
        // concat_ws keeps an empty Calcul_Stock with its separators, hence the double space in "B1
        // 0  0 0".
        return valeur(s, "select group_concat(concat_ws(' ', Article_Id, Stock_Web, Calcul_Stock, Valeur_Stock, Date_Stock_Ref)"
                + " order by Article_Id separator ', ') from @.FICHE_ARTICLE_WEB");
    }

    @Test
    void regleLeStockWebDUnArticleOuDUnGroupe() throws Exception
    {
        s = BasesDeTest.creer("lt11");
        try (Connection con = s.getConnection(null))
        {
            // stock 10+15-5=20 each; families A and B
            for (String article : new String[] {"A1", "A2", "B1"})
            {
                executer(s, "insert into @.FICHE_ARTICLE (Article_Id, Famille) values ('" + article + "', '" + article.charAt(0) + "')",
                        "insert into @.STOCKS_ARTICLE (Article_Id, Stock_Init, Entrees, Sorties) values ('" + article + "', 10, 15, 5)",
                        "insert into @.FICHE_ARTICLE_WEB (Article_Id, Site_Id) values ('" + article + "', 1)",
                        "insert into @.MVT_STOCK (Article_Id, Date_Mvt) values ('" + article + "', 1000)");
            }

            // Family A at 50 percent gives A1 and A2 a web stock of 10 out of 20, rule P, and date
            // 1000 from their movement. B1, of family B, is left untouched.
            modifier("id_article=", "famille=A", "typeCalcul=PC_LORDARIA", "valeur=50");
            assertEquals("A1 10 P 50 1000, A2 10 P 50 1000, B1 0  0 0", stocksWeb());
            // A buffer of 3 is stored as -3 and gives 20 - 3 = 17. MEME on B1 is expected as P
            // 100, the full 20.
            modifier("id_article=A1", "typeCalcul=TAMPON", "valeur=3");
            modifier("id_article=B1", "typeCalcul=MEME");
            assertEquals("A1 17 T -3 1000, A2 10 P 50 1000, B1 20 P 100 1000", stocksWeb());

            // the buffer holds when the periodic job recomputes after a new movement
            executer(s, "insert into @.MVT_STOCK (Article_Id, Date_Mvt) values ('A1', 2000)");
            // A1 got a movement at 2000, so only its Date_Stock_Ref moves, while its 17 T -3
            // stays. A2 and B1 keep date 1000.
            CalculCaracsWeb.calculStock(con, BASE, "1");
            assertEquals("A1 17 T -3 2000, A2 10 P 50 1000, B1 20 P 100 1000", stocksWeb());
        }
    }
}
