package org.lordaria.compta.actions.etats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

class GenPlanComptableTest {

    private static final String ABSDIR = System.getProperty("lordaria.absdir");
    private Session session;

    @BeforeEach
    void bases() throws Exception
    {
        session = BasesDeTest.creer("lt5");
        try (Connection con = session.getConnection(null); Statement stt = con.createStatement())
        {
            // un fax sans téléphone
            stt.execute("insert into DOSSIER (Dossier_Id, Raison_Sociale, Fax) values (1, 'Dossier Test', '0102030405')");
            stt.execute("insert into lt5_dossier.COMPTE (Numero_Compte, Intitule, Type_Compte) values "
                    + "('60100000', 'Achats', 'G'), ('70100000', 'Ventes', 'G'), ('0CLIENT1', 'Client Un', 'C')");
        }
    }

    private void generer(String sortie, String plan, String choix, String fichier) throws Exception
    {
        Map<String, String> parametres = new HashMap<String, String>();
        parametres.put("sortie", sortie);
        parametres.put("plan", plan);
        parametres.put("choix", choix);
        parametres.put("Fichier", fichier);
        new GenPlanComptable().service(session, new ServletRequest(parametres), null);
    }

    private static String texte(String fichier) throws Exception
    {
        return new PdfTextExtractor(new PdfReader(ABSDIR + "/pdf/" + fichier)).getTextFromPage(1);
    }

    @Test
    void planDuDossierEnPdf() throws Exception
    {
        generer("2", "2", "0", "lt5_plan.pdf");
        String texte = texte("lt5_plan.pdf");
        assertTrue(texte.contains("Fax: 0102030405"), texte);
        assertTrue(texte.contains("60100000") && texte.contains("Client Un"), texte);
    }

    @Test
    void planDuDossierEnCsv() throws Exception
    {
        generer("1", "2", "3", "lt5_plan.csv");
        List<String> lignes = Files.readAllLines(Path.of(ABSDIR, "iobuffer", "lt5_plan.csv"));
        assertEquals(List.of("Compte\tIntitulé\tType\tContrepartie", "60100000\t\"Achats\"\tG\t", "70100000\t\"Ventes\"\tG\t"), lignes);
    }

    @Test
    void planGeneralEnPdf() throws Exception
    {
        generer("2", "1", null, "lt5_pcg.pdf");
        String texte = texte("lt5_pcg.pdf");
        assertTrue(texte.contains("PLAN COMPTABLE GENERAL") && texte.contains("Comptes de capitaux")
                && texte.contains("Comptes de produits"), texte);
    }
}
