package org.lordaria.facturation.actions.idep;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.experlog.openeas.api.Lanceur;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;
import org.lordaria.util.tools.DateTime;

class GenExportIdepTest {

    @Test
    void expeditionDUneFactureDirecte() throws Exception
    {
        Session s = BasesDeTest.creer("lt10i");
        try (Connection con = s.getConnection(null); Statement stt = con.createStatement())
        {
            stt.execute("insert into DOSSIER (Dossier_Id, Code_Postal) values (1, '75001')");
            stt.execute("insert into PARAM_DOSSIER (Dossier_Id, Nature_Transaction_Expe) values (1, '11')");
            stt.execute("insert into PAYS (Code_Pays, Zone_UE) values ('DE', 1)");
            stt.execute("insert into NOMENCLATURE_NC8 (Code_NC8, Libelle) values ('84713000', 'Ordinateurs')");
            stt.execute("insert into lt10i_dossier.OPTION_TAXATION (Code_Pays) values ('DE')");
            stt.execute("insert into lt10i_dossier.FICHE_ARTICLE (Article_Id, Poids_Net, Mesure_Poids, Code_NC8) values ('P1', 500, 'G', '84713000')");
            stt.execute("insert into lt10i_dossier.FACTURE (Facture_Id, Num_Entier, Numero, Date_Facture, Directe, Assujetti_TVA, Code_Pays_Liv, Num_TVA_Intra)"
                    + " values (1, 'F1', 1, " + DateTime.parseDate("2026:03:15", "yyyy:MM:dd") + ", 1, 1, 'DE', 'DE123')");
            stt.execute("insert into lt10i_dossier.ARTICLE_FACTURE (Facture_Id, Type_Ligne, Reference, Prix, Quantite) values (1, 'S', 'P1', 100, 2)");
        }
        Properties reglages = BasesDeTest.reglages("lt10i_central");
        s.getCookie().forEach((nom, valeur) -> reglages.setProperty("cookie." + nom, valeur));

        ServletRequest requete = Lanceur.lancer(reglages, new String[] {GenExportIdep.class.getName(),
                "Date_Debut=2026:01:01", "Date_Fin=2026:12:31", "Date_Reedition=0", "Type_Export=E"});

        List<String> lignes = Files.readAllLines(Path.of(System.getProperty("lordaria.absdir"), "iobuffer", requete.getAjouts().get("FichierExport")));
        assertEquals(2, lignes.size());
        assertEquals("DE\t200,0\t84713000\t\tOrdinateurs\t1,0\t200,0\t0,0\tDE\tDE123\tF1\tEUR\t200,0\t200,0", lignes.get(1));
    }
}
