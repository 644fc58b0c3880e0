/*
 * Checks the trial balance that GenererBalanceOpenoffice writes to a spreadsheet. The bases
 * fixture runs before every test and gives each a fresh set of accounts and their debit and credit
 * totals, so a test that changes balances does not affect the others. Each test calls balance,
 * which runs the action, unzips the generated .sxc and turns the rows of its first table into
 * lists of cell texts, then asserts on chosen rows. In the account editions the first account is
 * at index 2, so row indexes count two rows before it.
 */
package org.lordaria.compta.actions.etats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lordaria.BasesDeTest.executer;
import static org.lordaria.BasesDeTest.lancer;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class GenererBalanceOpenofficeTest {

    /**
     * Recreated before each test by bases, then used both for the extra SQL of a test and by
     * balance to run the action.
     */
    private Session session;

    @BeforeEach
    void bases() throws Exception
    {
        // Creates the test bases under the lt5 prefix; the inserts below target its lt5_dossier
        // and lt5_exo schemas.
        session = BasesDeTest.creer("lt5");
        // Account 60200000 has equal debit and credit, so its balance is zero. 0CLIENT1 is of type
        // C, so the Type=G default of balance leaves it out. Over the five G accounts, debits and
        // credits both sum to 1350.
        executer(session, "insert into lt5_dossier.COMPTE (Numero_Compte, Intitule, Type_Compte) values ('10100000', 'Capital émis', 'G'), "
                + "('51200000', 'Banque', 'G'), ('60100000', 'Achats', 'G'), ('60200000', 'Soldé', 'G'), ('70100000', 'Ventes', 'G'), ('0CLIENT1', 'Client', 'C')",
                "insert into lt5_exo.SOLDE_COMPTE (Numero_Compte, Total_Debit, Total_Credit) values ('10100000', 0, 1000), "
                + "('51200000', 1000, 0), ('60100000', 300, 0), ('60200000', 50, 50), ('70100000', 0, 300), ('0CLIENT1', 10, 0)");
    }

    /**
     * Runs the Action (the other parameters, name=value, replace the defaults), then reads back the
     * rows of the first sheet of the .sxc, as cell texts.
     */
    private List<List<String>> balance(String edition, String... autres) throws Exception
    {
        // fichierSxc gives the output name that the path below opens, so the two must match. The
        // parameters in autres are appended after these.
        List<String> parametres = new ArrayList<String>(List.of("Type=G", "Periode=ec", "Edition=" + edition, "Ed_Cpte=N", "fichierSxc=lt5_balance"));
        parametres.addAll(List.of(autres));
        lancer(session, GenererBalanceOpenoffice.class, parametres.toArray(new String[0]));

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Stops the parser from loading any external DTD that content.xml declares, so parsing
        // does not need that file.
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        List<List<String>> lignes = new ArrayList<List<String>>();
        // The action writes into the openoffice folder under the directory given by the
        // lordaria.absdir system property.
        try (ZipFile sxc = new ZipFile(System.getProperty("lordaria.absdir") + "/openoffice/lt5_balance.sxc"))
        {
            // Only the first table:table element is read. Its rows and cells come in document
            // order, with a cell's text content as its value, so an empty cell gives an empty
            // string.
            Element feuille = (Element) dbf.newDocumentBuilder().parse(sxc.getInputStream(sxc.getEntry("content.xml")))
                    .getElementsByTagName("table:table").item(0);
            NodeList rangs = feuille.getElementsByTagName("table:table-row");
            for (int i = 0; i < rangs.getLength(); i++)
            {
                NodeList cellules = ((Element) rangs.item(i)).getElementsByTagName("table:table-cell");
                List<String> ligne = new ArrayList<String>();
                for (int j = 0; j < cellules.getLength(); j++)
                    ligne.add(cellules.item(j).getTextContent());
                lignes.add(ligne);
            }
        }
        return lignes;
    }

    @Test
    void balanceDetaillee() throws Exception
    {
        // In the detailed edition D, the balance column is debit minus credit: for 10100000 that
        // is 0 - 1000 = -1000.
        List<List<String>> lignes = balance("D");
        assertEquals(List.of("10100000", "Capital émis", "0.0", "1000.0", "-1000.0"), lignes.get(2));
        // soldes nuls retirés
        assertEquals(List.of("70100000", "Ventes", "0.0", "300.0", "-300.0"), lignes.get(5));
        // The zero-balance 60200000 is left out of the total as well as the rows, so each column
        // gives 1350 - 50 = 1300, and the balance is 0.
        assertEquals(List.of("Total:", "", "1300.0", "1300.0", "0.0"), lignes.get(7));
    }

    @Test
    void totauxParClasse() throws Exception
    {
        // In edition T, the rows have four cells: label, debit, credit and balance, with no name
        // column. contains is used, so the position of these rows is not fixed.
        List<List<String>> lignes = balance("T");
        assertTrue(lignes.contains(List.of("Total classe 5", "1000.0", "0.0", "1000.0")), lignes.toString());
        // Class 60 totals 300 and 0, the 60100000 figures alone; with the zero-balance 60200000 it
        // would be 350 and 50.
        assertTrue(lignes.contains(List.of("Total classe 60", "300.0", "0.0", "300.0")), lignes.toString());
        assertTrue(lignes.contains(List.of("Total classe 7", "0.0", "300.0", "-300.0")), lignes.toString());
    }

    @Test
    void totauxSansLePremierCompteSolde() throws Exception
    {
        // 10100000 now has 1000 on both sides and a zero balance, and the new 10600000 holds a
        // credit of 200.
        executer(session, "update lt5_exo.SOLDE_COMPTE set Total_Debit=1000 where Numero_Compte='10100000'",
                "insert into lt5_dossier.COMPTE (Numero_Compte, Intitule, Type_Compte) values ('10600000', 'Réserves', 'G')",
                "insert into lt5_exo.SOLDE_COMPTE (Numero_Compte, Total_Debit, Total_Credit) values ('10600000', 0, 200)");
        List<List<String>> lignes = balance("T");
        // The class 1 total is only the 200 of 10600000, so an account with a zero balance is
        // dropped from its class total, even when it comes first in the class.
        assertTrue(lignes.contains(List.of("Total classe 1", "0.0", "200.0", "-200.0")), lignes.toString());
    }

    @Test
    void bornesDesComptesIncluses() throws Exception
    {
        // Edition P with a range whose bounds are two existing accounts: the first row is the
        // lower bound itself, so the bounds are included.
        List<List<String>> lignes = balance("P", "Cpte_Debut=51200000", "Cpte_Fin=70100000");
        assertEquals(List.of("51200000", "Banque", "1000.0", "0.0", "1000.0"), lignes.get(2));
        // The total debit is 1000 + 300 = 1300 (51200000 and 60100000), the credit is 300
        // (70100000), and the balance is 1000. The zero-balance 60200000 lies in the range but
        // adds nothing.
        assertEquals(List.of("Total:", "", "1300.0", "300.0", "1000.0"), lignes.get(6));
    }

    @Test
    void totauxSansCompteDonnentUnTableauVide() throws Exception
    {
        // Type=F is passed after the default Type=G. No account of type F exists, so the sheet
        // keeps only two rows.
        assertEquals(2, balance("T", "Type=F").size());
    }
}
