/*
 * Checks the commission statements that VentesCommercial builds over March 2026 for four reps,
 * each seeded in bases() with its own rules, brackets, invoices and lines. releve() turns one
 * statement into a single string: the total, then each group's key, commission and per-invoice
 * detail. This lets each test compare one line of text. The tests cover the grouping filters, a
 * stepped bracket rule, a rule on cash received, and family rules where a sub-family rule does not
 * match.
 */
package org.lordaria.facturation.commerciaux;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lordaria.BasesDeTest.executer;

import java.util.Locale;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;
import org.lordaria.util.tools.DateTime;

/**
 * Commission statements on bases lt8v_*, for March 2026: rep 7 with a flat 10% rule on sales,
 * rep 8 with a stepped rule, rep 9 paid 10% on cash received (CAE), rep 10 with family and sub-family rules.
 */
class VentesCommercialTest {

    /**
     * DEBUT and FIN bound March 2026, FIN being one millisecond before 1 April. Every invoice and
     * payment is dated at MARS or one millisecond after, inside that range.
     */
    private static final long MARS = new DateTime(10, 3, 2026).getDateInMillis(), DEBUT = new DateTime(1, 3, 2026).getDateInMillis(),
            FIN = new DateTime(1, 4, 2026).getDateInMillis() - 1;

    @BeforeAll
    static void bases() throws Exception
    {
        Session s = BasesDeTest.creer("lt8v");
        // Bracket rows read (rule, from, to, rate): rule 1 pays a flat 10, while rule 2 pays 5
        // from 0 to 99.99 and 10 from 100 to 999.99. FA0 has Numero 0 and never shows in rep 7's
        // statements, so its 1000 HT adds nothing to the 32.00 total. FA5's due date receives 60
        // then 36.
        executer(s, "insert into @.REGLE_COMMISSION (Commission_Id, Commercial_Id, Type, Base_Calcul) values"
                + " (1, 7, 'G', 'CA'), (2, 8, 'G', 'CA'), (3, 9, 'G', 'CAE')",
            "insert into @.TRANCHE_COMMISSION values (1, 0, 0, 10), (2, 0, 99.99, 5), (2, 100, 999.99, 10), (3, 0, 0, 10)",
            "insert into @.FICHE_ARTICLE (Article_Id, Marque, Famille, Sous_Famille, Prix_Achat) values"
                + " ('ART1', 'MQA', 'FAM1', 'SF1', 5), ('ART2', 'MQB', 'FAM2', 'SF2', 50)",
            "insert into @.FACTURE (Facture_Id, Num_Entier, Numero, Date_Facture, Client_Id, Raison_Sociale, Util_R, Total_HT,"
                + " Montant_TTC) values (1, 'FA1', 1, " + MARS + ", 'C1', 'Dupont', 7, 120, 144),"
                + " (2, 'FA2', 2, " + MARS + ", 'C2', 'Martin', 7, 200, 240), (3, 'FA0', 0, " + MARS + ", 'C1', 'Dupont', 7, 1000, 1200),"
                + " (4, 'FA4', 4, " + MARS + ", 'C3', 'Durand', 8, 300, 360), (5, 'FA5', 5, " + MARS + ", 'C3', 'Durand', 9, 100, 120)",
            "insert into @.ARTICLE_FACTURE (Facture_Id, Type_Ligne, Reference, Quantite, Prix, Taux_TVA) values"
                + " (1, 'S', 'ART1', 2, 50, 20), (1, 'I', 'PORT', 1, 20, 20), (2, 'S', 'ART2', 1, 200, 20), (3, 'S', 'ART1', 1, 1000, 20),"
                + " (4, 'S', 'ART2', 1, 300, 20), (5, 'S', 'ART2', 1, 100, 20)",
            "insert into @.REGLE_COMMISSION (Commission_Id, Commercial_Id, Type, Base_Calcul, Famille, Sous_Famille) values"
                + " (4, 10, 'FA', 'CA', 'FAM1', 'SF9'), (5, 10, 'FA', 'CA', 'FAM1', 'T'), (6, 10, 'FA', 'CA', 'FAM2', 'SF2')",
            "insert into @.TRANCHE_COMMISSION values (4, 0, 0, 10), (5, 0, 0, 2), (6, 0, 0, 20)",
            "insert into @.FACTURE (Facture_Id, Num_Entier, Numero, Date_Facture, Client_Id, Raison_Sociale, Util_R, Total_HT,"
                + " Montant_TTC) values (6, 'FA6', 6, " + MARS + ", 'C1', 'Dupont', 10, 200, 240)",
            "insert into @.ARTICLE_FACTURE (Facture_Id, Type_Ligne, Reference, Quantite, Prix, Taux_TVA) values"
                + " (6, 'S', 'ART1', 1, 100, 20), (6, 'S', 'ART2', 1, 100, 20)",
            "insert into @.ECHEANCE_CLIENT (Echeance_Id, Provenance, Numero, Client_Id, Raison_Sociale) values (5, 'Facture', 'FA5', 'C3', 'Durand')",
            "insert into @.ECHEANCE_REGLEMENT_CLIENT (Reglement_Id, Echeance_Id, Montant, Date_Affectation) values"
                + " (1, 5, 60, " + MARS + "), (2, 5, 36, " + (MARS + 1) + ")");
    }

    /** The month's groups: "key commission (invoice commission ...)", the key made of the group's non-empty names. */
    static String releve(int commercial, String filtre)
    {
        // One run covers all of March. The next line expects a single period, which is why every
        // getter below reads index 0.
        VentesCommercial v = new VentesCommercial("lt8v", commercial, DEBUT, FIN, filtre);
        // Locale.ROOT keeps a point as the decimal mark, so the expected strings do not depend on
        // the machine's locale.
        StringBuilder res = new StringBuilder(String.format(Locale.ROOT, "%.2f:", v.getTotalCommission()));
        assertEquals(1, v.getNbVentesArticlesPeriodes());
        for (int g = 0; g < v.getNbVentes(0); g++)
        {
            // Empty names vanish from the key. With filter SF, the join gives ////FAM1/SF1, the
            // first replace makes /FAM1/SF1, and the second makes FAM1/SF1.
            String cle = String.join("/", v.getRefClient(0, g), v.getRefArticle(0, g), v.getMarque(0, g), v.getFamille(0, g),
                    v.getSousFamille(0, g)).replaceAll("/+", "/").replaceAll("^/|/$", "");
            res.append(String.format(Locale.ROOT, " %s %.2f (", cle, v.getTotalCommission(0, g)));
            for (int f = 0; f < v.getNbDetails(0, g); f++)
            {
                // The first detail of a group has no leading space, so a group reads (FA1 12.00
                // FA2 20.00).
                res.append(String.format(Locale.ROOT, f > 0 ? " %s %.2f" : "%s %.2f", v.getRefFacture(0, g, f), v.getCommission(0, g, f)));
            }
            res.append(")");
        }
        return res.toString();
    }

    @Test
    void releveParFiltre()
    {
        // Rep 7 earns 10% on 100 of ART1 and 200 of ART2, plus 10% on the 20 of PORT: 10 + 20 + 2
        // = 32. Under a brand, family or sub-family filter the PORT line lands in HORS STOCK;
        // under A it is grouped by its reference.
        assertEquals("32.00: MQA 10.00 (FA1 10.00) MQB 20.00 (FA2 20.00) HORS STOCK 2.00 (FA1 2.00)", releve(7, "MQ"));
        assertEquals("32.00: FAM1/SF1 10.00 (FA1 10.00) FAM2/SF2 20.00 (FA2 20.00) HORS STOCK 2.00 (FA1 2.00)", releve(7, "SF"));
        assertEquals("32.00: FAM1 10.00 (FA1 10.00) FAM2 20.00 (FA2 20.00) HORS STOCK 2.00 (FA1 2.00)", releve(7, "FA"));
        assertEquals("32.00: ART1 10.00 (FA1 10.00) ART2 20.00 (FA2 20.00) PORT 2.00 (FA1 2.00)", releve(7, "A"));
        // ND yields one group with an empty key, hence the two spaces after the colon. C groups by
        // client, with Dupont taking FA1's 10 + 2.
        assertEquals("32.00:  32.00 (FA1 12.00 FA2 20.00)", releve(7, "ND"));
        assertEquals("32.00: Dupont 12.00 (FA1 12.00) Martin 20.00 (FA2 20.00)", releve(7, "C"));
    }

    /** 5% on the first 100 (0 to 99.99), then 10% on the 200.01 above. */
    @Test
    void regleParTranches()
    {
        // On FA4's 300, 5% of the first 100 is 5 and 10% of the 200 above is 20, giving 25.
        assertEquals("25.00: MQB 25.00 (FA4 25.00)", releve(8, "MQ"));
    }

    /** Cash of 60 then 36 received on an invoice of 120 TTC for 100 HT counts 80 HT, for the client and for the invoice. */
    @Test
    void commissionSurEncaissements()
    {
        // 96 received out of 120 TTC is 0.8 of the invoice. 0.8 × 100 HT gives 80, and 10% of that
        // is 8.
        assertEquals("8.00: Durand 8.00 (FA5 8.00)", releve(9, "C"));
    }

    /** A rule for sub-family SF9 of FAM1 leaves ART1 (FAM1/SF1) to the rule of the whole family FAM1 (Sous_Famille T). */
    @Test
    void regleDeSousFamille()
    {
        // FA6 has 100 of ART1 and 100 of ART2. ART1 gets 2% from rule 5 and ART2 gets 20% from
        // rule 6 on FAM2/SF2, so 2 + 20 = 22.
        assertEquals("22.00: FAM1 2.00 (FA6 2.00) FAM2 20.00 (FA6 20.00)", releve(10, "FA"));
    }
}
