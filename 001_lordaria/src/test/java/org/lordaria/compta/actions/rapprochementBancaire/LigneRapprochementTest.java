package org.lordaria.compta.actions.rapprochementBancaire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.lordaria.BasesDeTest.*;
import static org.lordaria.compta.EcrituresDeTest.*;

import java.sql.Connection;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;

class LigneRapprochementTest {

    static final String EXO = "lt4_rappro_exo", DOSSIER = "lt4_rappro_dossier";

    @Test
    void enregistreLaLigneEtPointeLOperation() throws Exception
    {
        Session s = BasesDeTest.creer("lt4_rappro");
        try (Connection con = s.getConnection(null))
        {
            compte(con, DOSSIER, "51200000", "G", EXO);
            compte(con, DOSSIER, "70600000", "G", EXO);
            int ecr = passer(con, EXO, DOSSIER, "BQ", periode("1010"), 3, "51200000", "70600000", 100);
            int op = (int) nombre(con, "select Op_Id from " + EXO + ".OPERATION where Num_Ecriture=? and Num_Ligne=0", ecr);
            // Row 4 is inserted first, and setLigRappro(4) below points the line at it; the
            // assertions then read that same row.
            executer(con, "insert into " + DOSSIER + ".LIGNE_RAPPROCHEMENT (Ligne_Rappro_Id, Nom_Base) values (4, ?)", EXO);

            // The second argument, 1, is read back as Pointage in both tables.
            LigneRapprochement ligne = new LigneRapprochement(op, 1);
            ligne.setRapproId(7);
            ligne.setLigRappro(4);
            ligne.updLigne_save(con, DOSSIER);
            ligne.updatePointage(con, EXO);

            String lue = " from " + DOSSIER + ".LIGNE_RAPPROCHEMENT where Ligne_Rappro_Id=4";
            assertEquals(op, nombre(con, "select Op_Id" + lue));
            assertEquals(7, nombre(con, "select Rappro_Id" + lue));
            assertEquals(1, nombre(con, "select Pointage" + lue));
            assertEquals(1, nombre(con, "select Pointage from " + EXO + ".OPERATION where Op_Id=?", op));
        }
    }
}
