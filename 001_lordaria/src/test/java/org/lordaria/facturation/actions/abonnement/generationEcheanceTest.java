/*
 * Checks generationEcheance, which fills ECHEANCE_ABONNEMENT with one due row per period of a
 * subscription. bases creates three monthly subscriptions that differ only in that 2 has
 * OptionRachat set and 3 has a remise of 10. echeances runs the action for one id with extra
 * parameters, then reads each row back as number, start, end, generation date, due date, HT, TTC
 * and type, with dates as day/month.
 */
package org.lordaria.facturation.actions.abonnement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lancer;
import static org.lordaria.BasesDeTest.lignes;

import java.util.Arrays;
import java.util.List;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;
import org.lordaria.util.tools.DateTime;

class generationEcheanceTest {

    private static Session s;

    /** Monthly subscriptions from 30 January 2025 to 29 April 2025, one article at 100 HT and 20 %. */
    @BeforeAll
    static void bases() throws Exception
    {
        s = BasesDeTest.creer("lt9_abo");
        long debut = new DateTime(30, 1, 2025).getDateInMillis(), fin = new DateTime(29, 4, 2025).getDateInMillis();
        executer(s, "insert into @.TAUX_TVA (Code_TVA, Taux_TVA, Normal, Code_Pays) values (1, 20, 1, 'FR')");
        for (int id = 1; id <= 3; id++)
        {
            // With Delais_reglement 10 and Delai_gen_facture 5, the expected rows give a due date
            // 10 days after each start and a generation date 5 days before it. A start on the 30th
            // is generated on the 25th and due on the 9th of the next month.
            executer(s, "insert into @.ABONNEMENT (Abonnement_Id, Date_debut_abonnement, Date_fin_abonnement, Periodicite,"
                    + " Type_periodicite, Delais_reglement, Type_facturation, Delai_gen_facture, Type_reglement, OptionRachat, Remise,"
                    + " Code_Pays_Liv) values (" + id + ", " + debut + ", " + fin + ", 1, 3, 10, 1, 5, 1, " + (id == 2 ? 1 : 0)
                    + ", " + (id == 3 ? 10 : 0) + ", 'FR')",
                    "insert into @.ARTICLE_ABONNEMENT (Abonnement_Id, Quantite, prix, Taux_TVA) values (" + id + ", 1, 100, 20)");
        }
    }

    private static List<String> echeances(int id, String... parametres) throws Exception
    {
        // The subscription id is added after the given parameters.
        String[] p = Arrays.copyOf(parametres, parametres.length + 1);
        p[parametres.length] = "Abonnement_Id=" + id;
        lancer(s, generationEcheance.class, p);
        // Dates are stored in milliseconds, hence the division by 1000 for from_unixtime.
        return lignes(s, "select NumEcheance, from_unixtime(Date_Debut/1000, '%d/%m'), from_unixtime(Date_Fin/1000, '%d/%m'),"
                + " from_unixtime(Date_generation/1000, '%d/%m'), from_unixtime(Date_Echeance/1000, '%d/%m'), Total_HT, MontantTTC, Type"
                + " from @.ECHEANCE_ABONNEMENT where Abonnement_Id=" + id + " order by NumEcheance");
    }

    @Test
    void genereUneEcheanceParMoisSansDeriverEnFevrier() throws Exception
    {
        // Starts keep to the 30th where the month allows. The second period starts on the 28th,
        // the last day of the short month, and the third starts on the 31st rather than drifting
        // to the 28th. Each period ends the day before the next start, and the last one ends on
        // the subscription end.
        assertEquals(List.of("1|30/01|27/02|25/01|09/02|100|120|N", "2|28/02|30/03|23/02|10/03|100|120|N",
                "3|31/03|29/04|26/03|10/04|100|120|N"), echeances(1, "type=normal", "totalHT=100", "MontantTTC=120"));
    }

    @Test
    void ajouteLeRachatOuRecalculeLesTotauxALaReconduction() throws Exception
    {
        // With rachat, a fourth row of type R falls on the day after the end, starting and ending
        // that same day, and carries valeurHT and valeurTTC instead of the totals.
        assertEquals("4|30/04|30/04|25/04|10/05|50|60|R", echeances(2, "type=avecRachat", "totalHT=100",
                "MontantTTC=120", "valeurHT=50", "valeurTTC=60").get(3));

        // With a row 3 already present for subscription 3, the generated rows are numbered from 4.
        executer(s, "insert into @.ECHEANCE_ABONNEMENT (Abonnement_Id, NumEcheance) values (3, 3)");
        // Totals are recomputed from the article with the remise of 10 %: 100 - 10 = 90 HT, and 90
        // × 1.2 = 108 TTC.
        assertEquals("4|30/01|27/02|25/01|09/02|90|108|N", echeances(3, "type=reconduction").get(1));
    }
}
