/*
 * Covers three activity-tracking pieces: nouveauBudget numbering budgets, sauveQuestionnaire
 * storing answers and seasonal coefficients, and dateCookie reading a month and year from text.
 * Each database test creates its own lt4_suivi bases, so budget ids start at 1.
 */
package org.lordaria.compta.actions.suiviActivite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lordaria.BasesDeTest.lancer;
import static org.lordaria.BasesDeTest.lignes;
import static org.lordaria.BasesDeTest.nombre;

import java.sql.Connection;
import java.util.List;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

class SuiviActiviteTest {

    static final String DOSSIER = "lt4_suivi_dossier";

    @Test
    void nouveauBudgetPrendLeNumeroSuivant() throws Exception
    {
        Session s = BasesDeTest.creer("lt4_suivi");
        // Start and end month and year for the budget, then the same four values for its reference
        // period, one year earlier.
        String[] periodes = {"MD=1", "AD=2011", "MF=12", "AF=2011", "MDref=1", "ADref=2010", "MFref=12", "AFref=2010"};

        // lancer returns the action's output map. Each run takes the next id, 1 and then 2.
        assertEquals("1", lancer(s, nouveauBudget.class, periodes).get("idBudget"));
        assertEquals("2", lancer(s, nouveauBudget.class, periodes).get("idBudget"));
        try (Connection con = s.getConnection(null))
        {
            // The reference start year from ADref is stored on the budget row.
            assertEquals(2010, nombre(con, "select An_Debut_Ref from " + DOSSIER + ".BUDGET where Id_Budget=2"));
        }
    }

    @Test
    void sauveQuestionnaireEtCoefficientsSaisonniers() throws Exception
    {
        Session s = BasesDeTest.creer("lt4_suivi");

        // First save, with C=y and twelve coefficients in L, one per month.
        lancer(s, sauveQuestionnaire.class, "D=Commerce", "mc=30", "mbp=10", "I=n", "C=y",
                "L=1,1,1,1,1,1,0.5,0.5,1,1,1.2,1.8");
        // The second save, with C=n and an empty L, is the only PARAMETRES row left afterwards.
        // The twelve coefficients of the first save stay in COEF_SAISONS.
        lancer(s, sauveQuestionnaire.class, "D=Service", "mc=40", "mbp=10", "I=n", "C=n", "L=");

        assertEquals(List.of("Service|n"), lignes(s, "select Domaine, Coef_Saisons from @.PARAMETRES"));
        try (Connection con = s.getConnection(null))
        {
            assertEquals(12, nombre(con, "select count(*) from " + DOSSIER + ".COEF_SAISONS"));
            // Month 12 holds the twelfth value of L, 1.8, so values are stored in month order.
            assertEquals(1.8, nombre(con, "select Coefficient from " + DOSSIER + ".COEF_SAISONS where Mois=12"));
        }
    }

    @Test
    void dateCookieLitMoisEtAnnee()
    {
        // The text is split on its comma, month first and then year.
        dateCookie date = new dateCookie("3,2011");
        assertEquals(3, date.getMois());
        assertEquals(2011, date.getAnnee());
        // A slash is not a separator, so no year is read and getAnnee gives 0.
        assertEquals(0, new dateCookie("3/2011").getAnnee());
    }
}
