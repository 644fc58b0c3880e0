/*
 * Runs listing Actions that write tab-separated files and compares chosen rows with the expected
 * text. bases() fills one shared base once with a client affair and its order, a supplier order
 * and a web shop site. liste() runs an Action whose Fichier is lt9.txt and returns that file's
 * lines, so each call reads what the last Action wrote. Sort, state and date filters are passed as
 * empty or fixed values.
 */
package org.lordaria.facturation.actions.listing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lancer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;
import org.lordaria.util.tools.DateTime;

class ListingsTest {

    private static Session s;
    /**
     * Millisecond timestamp used for every date inserted, which the listings print as 03/03/2025.
     */
    private static final long LE_3_MARS = new DateTime(3, 3, 2025).getDateInMillis();

    @BeforeAll
    static void bases() throws Exception
    {
        s = BasesDeTest.creer("lt9_liste");
        executer(s, "insert into CIVILITE values (1, 'M.')",
                "insert into @.SITE (Site_Id, Denomination) values (1, 'Boutique')",
                "insert into @.AFFAIRE (Affaire_Id, Num_Entier, Nom_Affaire, Date_Creation, Client_Id, Raison_Sociale, Etat)"
                        + " values (1, 'AC2503', 'Chantier', " + LE_3_MARS + ", 'CL1', 'Dupont', 'V')",
                "insert into @.COM_CLIENT (Com_Id, Affaire_Id, Ref_Com, Total_HT) values (1, 1, 'RC1', 150.5)",
                "insert into @.FICHE_FOURNISSEUR (Fournisseur_Id, Raison_Sociale) values ('F1', 'Acme')",
                "insert into @.COMMANDE (Commande_Id, Num_Entier, Intitule, Date_Commande, Fournisseur_Id, Etat, Total_HT)"
                        + " values (1, 'C2503', 'Vis', " + LE_3_MARS + ", 'F1', 'P', 80)");
    }

    private static List<String> liste(Class<? extends Action> action, String... parametres) throws Exception
    {
        lancer(s, action, parametres);
        // Valid only when the Action was given Fichier=lt9.txt, since the path is fixed here.
        return Files.readAllLines(Path.of(System.getProperty("lordaria.absdir"), "iobuffer/lt9.txt"));
    }

    @Test
    void listeLesAffairesEtLesCommandesFournisseurs() throws Exception
    {
        // Row 1 follows the first line; the affair's Etat V prints as "Validée", and its order's
        // Total_HT of 150.5 prints as 150,5.
        assertEquals("AC2503\tChantier\t03/03/2025\t\tCL1\tDupont\tValidée\tRC1\t\t\t150,5", liste(ListeAffaires.class,
                "Fichier=lt9.txt", "Tri1=a.Num_Entier", "Tri2=", "Tri3=", "Etat=", "Debut_Delai=", "Fin_Delai=").get(1));
        // The supplier order in state P prints as "Préparation", and Date_Debut 2025:03:01 takes
        // in its 3 March date.
        assertEquals("C2503\t\"Vis\"\t03/03/2025\tF1\t\"Acme\"\tPréparation\t80", liste(ListeCommandes.class,
                "Fichier=lt9.txt", "Tri1=c.Num_Entier desc", "Tri2=", "Tri3=", "Etat=P", "Date_Debut=2025:03:01", "Date_Fin=").get(1));
    }

    @Test
    void listeLesCommandesWebAvecLeurSiteEtLeurCouvertureDeStock() throws Exception
    {
        // W1 asks for 5 of article A against a stock of 3, while W2 has a validated delivery note.
        // W2 is one millisecond later, so the two orders have distinct dates yet both print as
        // 03/03/2025 00:00.
        executer(s, "insert into @.COMMANDE_WEB (Com_Web_Id, Com_Site_Id, Site_Id, Date_Commande, Statut_Commande, Civ_Inter, Nom_Inter,"
                + " Total_HT) values (1, 'W1', 1, " + LE_3_MARS + ", 'C', 1, 'Martin', 10.5), (2, 'W2', 1, " + (LE_3_MARS + 1)
                + ", 'E', 1, 'Durand', 20)",
                "insert into @.STOCKS_ARTICLE (Article_Id, Stock_Init) values ('A', 3)",
                "insert into @.ARTICLE_COMMANDE_WEB (Com_Web_Id, Article_Id, Type_Ligne, Quantite) values (1, 'A', 'S', 5)",
                "insert into @.BON_LIVRAISON (Bon_Id, Com_Web_Id, Etat, Date_Liv) values (1, 2, 'V', " + LE_3_MARS + ")");
        String[] filtres = {"Fichier=lt9.txt", "article_id=", "facture_id=", "num_com_site=", "login=", "montant_TTC=", "nom_cli=",
                "date_debut=", "date_fin=", "site_id=T", "mode_p=T", "statut_c=T", "statut_p=T", "bloque=T"};

        // the order in progress that stock does not cover is a restocking; the sent one is complete
        assertEquals(List.of("03/03/2025 00:00\tW1\tBoutique\t\tM. Martin\tRéassort\tNon envoyé\t'\t\t\tNon payée\t10,5\t0,0",
                "03/03/2025 00:00\tW2\tBoutique\t\tM. Durand\tEnvoyée\tComplet - 03/03/2025\t'\t\t\tNon payée\t20,0\t0,0"),
                liste(ListeCommandesWeb.class, filtres).subList(1, 3));
    }
}
