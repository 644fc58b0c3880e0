/*
 * Runs CalculCaracsWeb.calculPrix and then calculStock on six web articles of site 1, covering the
 * price rules F, M (twice), MP, PA and PV. Every article has purchase price 40, tariff 80 changed
 * at 5, web price 99 and stock 20 moved at 1000. Each article's resulting price, price date, web
 * stock and stock date are compared in one string.
 */
package org.lordaria.webmanager.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.valeur;

import java.sql.Connection;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

class CalculCaracsWebTest {

    private static final String BASE = "lt11_dossier";

    @Test
    void calculeLesPrixEtLesStocksWebDesArticlesModifies() throws Exception
    {
        Session s = BasesDeTest.creer("lt11");
        try (Connection con = s.getConnection(null))
        {
            // purchase price 40, tariff 80, changed at 5; web price 99 before; stock 20, moved at 1000.
            // Article_Id, Calcul_Prix, Valeur_Prix, Date_Prix_Ref, Calcul_Stock, Valeur_Stock, Date_Stock_Ref
            String[] articles = {"'F', 'F', 0, 0, '', 0, 0", "'M', 'M', 10, 0, 'T', -3, 0", "'M2', 'M', 10, 5, '', 0, 0",
                    "'MP', 'MP', 20, 0, 'P', 50, 0", "'PA', 'PA', 1.5, 0, '', 0, 0", "'PV', 'PV', 1.5, 0, 'P', 50, 1000"};
            for (String a : articles)
            {
                // The first field, with its quotes, such as 'M2', is reused as the id literal in
                // the other inserts.
                String id = a.substring(0, a.indexOf(','));
                // The trailing 1 and 99 fill Site_Id and Prix_Web.
                executer(s, "insert into @.FICHE_ARTICLE_WEB (Article_Id, Calcul_Prix, Valeur_Prix, Date_Prix_Ref, Calcul_Stock,"
                        + " Valeur_Stock, Date_Stock_Ref, Site_Id, Prix_Web) values (" + a + ", 1, 99)",
                        "insert into @.FICHE_ARTICLE (Article_Id, Prix_Achat, Tarif_1, Date_Maj) values (" + id + ", 40, 80, 5)",
                        "insert into @.STOCKS_ARTICLE (Article_Id, Stock_Init, Entrees, Sorties) values (" + id + ", 10, 15, 5)",
                        "insert into @.MVT_STOCK (Article_Id, Date_Mvt) values (" + id + ", 1000)");
            }

            // Expected prices: F stays 99. M2 also stays 99, since its reference date already
            // equals Date_Maj 5. M and MP give 50. PA and PV at 1.5 give 60 and 120, which are 1.5
            // times 40 and 1.5 times 80.
            CalculCaracsWeb.calculPrix(con, BASE, "1");
            // Expected stocks: M with buffer -3 gives 17 and MP at 50 percent gives 10, both dated
            // 1000. PV, already dated 1000, stays 0, as do the articles with no stock rule.
            CalculCaracsWeb.calculStock(con, BASE, "1");

            assertEquals("F 99 5 0 0, M 50 5 17 1000, M2 99 5 0 0, MP 50 5 10 1000, PA 60 5 0 0, PV 120 5 0 1000", valeur(s, "select"
                    + " group_concat(concat_ws(' ', Article_Id, Prix_Web, Date_Prix_Ref, Stock_Web, Date_Stock_Ref) order by Article_Id"
                    + " separator ', ') from @.FICHE_ARTICLE_WEB"));
        }
    }
}
