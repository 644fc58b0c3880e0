/*
 * Exercises the helpers that host pages call on the lt9_pages bases: document numbering from the
 * month's documents, stock entries and exits with weighted-average valuation, coverage of pending
 * web orders down to kit components, and due-date rules. The session is created once in bases, so
 * the rows inserted by one test stay for the others.
 */
package org.lordaria.facturation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lignes;

import java.util.List;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;
import org.lordaria.util.tools.DateTime;

/**
 * The public calls that host pages make, with the id of their session.
 */
class PagesHoteTest {

    /**
     * Shared by every test and never recreated.
     */
    private static Session s;

    @BeforeAll
    static void bases() throws Exception
    {
        s = BasesDeTest.creer("lt9_pages");
    }

    @Test
    void numeroteLesDocumentsDuMois() throws Exception
    {
        // Every document carries this same timestamp, so all of them fall in the month being
        // numbered.
        long mars = new DateTime(15, 3, 2025).getDateInMillis();
        executer(s, "insert into PARAM_DOSSIER (Dossier_Id, Prefixe_Facture, Prefixe_Avoir) values (1, 'FA', 'AV')",
                "insert into @.FACTURE (Facture_Id, Numero, Num_Unique, Date_Facture) values (1, 1, 41, " + mars + "), (2, 0, 0, " + mars + ")",
                "insert into @.AVOIR (Avoir_Id, Numero, Num_Unique, Date_Avoir) values (1, 1, 57, " + mars + ")",
                "insert into @.AFFAIRE (Affaire_Id, Numero, Date_Creation) values (1, 4, " + mars + ")");

        // Numbers are laid out as prefix, two-digit year, two-digit month, then four digits. FA
        // and AV come from PARAM_DOSSIER.
        GenDocNumber numeros = new GenDocNumber(mars, "lt9_pages");
        assertEquals("FA25030003", numeros.getNumeroFacture());
        assertEquals("AV25030003", numeros.getNumeroAvoir());
        assertEquals("AC25030005", numeros.getNumeroAffaire());
        assertEquals("BL25030001", numeros.getNumeroBL());
        // 58 is one above 57, the highest Num_Unique inserted, which belongs to the credit note.
        assertEquals(58, numeros.getNumUnique());
    }

    @Test
    void mouvementeEtValoriseLeStock() throws Exception
    {
        // A is a plain article, and KIT is composed (F) of 3 A.
        executer(s, "insert into @.FICHE_ARTICLE (Article_Id, Composition) values ('A', ''), ('KIT', 'F')",
                "insert into @.COMPOSANT_ARTICLE values ('KIT', 'A', 3)", "insert into @.STOCKS_ARTICLE (Article_Id) values ('A'), ('KIT')");

        StockManager stock = new StockManager("lt9_pages");
        // Entries of 10 at 5 and 30 at 7 give a weighted average of (50 + 210) / 40 = 6.5.
        stock.incEntrees("A", 10, "BR1", "", 5, 0);
        stock.incEntrees("A", 30, "BR2", "", 7, 0);
        // Two KIT sold are booked as 6 exits of component A, and one KIT ordered counts 3 against
        // A. The KIT row stays at 0.
        stock.incSorties("KIT", 2, "BL1", "");
        stock.incComClients("KIT", 1);
        // an entry without a price is valued at the weighted average cost
        stock.incEntrees("A", 6, "BR3", "");

        // A's entries are 10 + 30 + 6 = 46.
        assertEquals(List.of("A|46|6|3", "KIT|0|0|0"), lignes(s, "select Article_Id, Entrees, Sorties, Com_Clients from @.STOCKS_ARTICLE"));
        assertEquals(List.of("6.5|40"), lignes(s, "select Valorisation, Quantite from @.STOCK_ANOUVEAU s join @.FICHE_ARTICLE f"
                + " on s.Article_Id=f.Fiche_Article_Id where f.Article_Id='A'"));
        // The BR3 entry is recorded at the average of 6.5. The BL1 exit is 6 units of A with a
        // price of 0.
        assertEquals(List.of("S|6|0", "E|6|6.5"), lignes(s, "select Type_Mvt, Quantite, Prix_HT from @.MVT_STOCK where Num_Piece in ('BL1', 'BR3')"));
    }

    @Test
    void couvreLesCommandesWebEnCoursJusquAuxComposantsDesKits() throws Exception
    {
        // K2 holds 2 K1, K1 holds 3 P: one K2 ordered needs 6 P
        executer(s, "insert into @.FICHE_ARTICLE (Article_Id, Composition) values ('P', ''), ('K1', 'F'), ('K2', 'F')",
                "insert into @.COMPOSANT_ARTICLE values ('K1', 'P', 3), ('K2', 'K1', 2)",
                "insert into @.STOCKS_ARTICLE (Article_Id, Stock_Init) values ('P', 4), ('K2', 0)",
                "insert into @.COMMANDE_WEB (Com_Web_Id, Statut_Commande) values (7, 'C')",
                "insert into @.ARTICLE_COMMANDE_WEB (Com_Web_Id, Article_Id, Type_Ligne, Quantite) values (7, 'K2', 'S', 1), (7, 'X', 'I', 2)");

        CalculStock couverture = new CalculStock("lt9_pages", 0);
        // 4 is P's initial stock, 6 is the P need of one K2 through K1, and 2 is the quantity of
        // the line of type I.
        assertEquals(4, couverture.stock(7));
        assertEquals(6, couverture.total(7));
        assertEquals(2, couverture.horsstock(7));
    }

    @Test
    void calculeLesEcheances()
    {
        // Type N adds 10 days, so the 25th moves to the 4th of the next month. In the next case,
        // type F adds 45 days and the expected date is the last day of the month reached.
        assertEquals(new DateTime(4, 2, 2025).getDateInMillis(),
                new CalcDateEcheance("N", 10, 0).getEcheance(new DateTime(25, 1, 2025).getDateInMillis()));
        assertEquals(new DateTime(31, 12, 2024).getDateInMillis(),
                new CalcDateEcheance("F", 45, 0).getEcheance(new DateTime(15, 11, 2024).getDateInMillis()));
        // Type L with 0 and 31 gives the last day of the month after the invoice, a 28th here.
        assertEquals(new DateTime(28, 2, 2025).getDateInMillis(),
                new CalcDateEcheance("L", 0, 31).getEcheance(new DateTime(15, 1, 2025).getDateInMillis()));
    }
}
