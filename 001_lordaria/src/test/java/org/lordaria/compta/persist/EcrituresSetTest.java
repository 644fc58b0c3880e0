/*
 * Walks one entry through the EcrituresSet that EcrituresManager holds for the lt4_saisie
 * exercise. The test fetches a page with its blank entry, fills the blank line and adds a
 * counterpart, validates, then empties and deletes the entry. It reads the database after each
 * step: valider posts the lines and updates the balance, resetEcriture removes the lines and their
 * effect on the balance, and supprEcriture removes the entry row.
 */
package org.lordaria.compta.persist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.lordaria.BasesDeTest.*;
import static org.lordaria.compta.EcrituresDeTest.*;

import java.sql.Connection;
import java.util.List;

import org.experlog.openeas.api.Session;
import org.junit.jupiter.api.Test;
import org.lordaria.BasesDeTest;
import org.lordaria.compta.Ecriture;
import org.lordaria.compta.Operation;

class EcrituresSetTest {

    static final String EXO = "lt4_saisie_exo", DOSSIER = "lt4_saisie_dossier";

    @Test
    void saisitValideVideEtSupprimeUneEcriture() throws Exception
    {
        Session s = BasesDeTest.creer("lt4_saisie");
        try (Connection con = s.getConnection(null))
        {
            executer(con, "insert into " + DOSSIER + ".JOURNAL (Code_Journal, Type_Journal) values ('VE','VE')");
            compte(con, DOSSIER, "53000000", "G", EXO);
            compte(con, DOSSIER, "70600000", "G", EXO);
            // This period selects the page and is also the date of both lines.
            long oct = periode("1010");
            // The set is looked up on the singleton manager by base name and exercise schema.
            EcrituresSet saisie = EcrituresManager.getInstance().getEcrituresSet("lt4_saisie", EXO);

            // the page's last entry is a blank one, with one empty line
            List page = saisie.getEcritures(1, "VE", oct, 1);
            // Here the page holds only the blank entry, so index 0 gives its number.
            int num = (Integer) page.get(0);
            Ecriture ecr = saisie.getEcriture(num);
            Operation ligne = ecr.getOp(0);
            ligne.setNumeroCompte("53000000");
            ligne.setMontantD(100.0);
            ligne.setDateOp(oct);
            Operation contrepartie = new Operation();
            contrepartie.setNumeroCompte("70600000");
            contrepartie.setMontantC(100.0);
            contrepartie.setDateOp(oct);
            // A debit of 100 on 53000000 and a credit of 100 on 70600000 make the entry balance
            // before valider.
            ecr.addOp(contrepartie);
            saisie.valider(num);

            // Validation clears Vide and gives the entry one row with a Numero.
            assertEquals(1, nombre(con, "select Numero from " + EXO + ".ECRITURE where Vide=0 and Num_Ecriture=?", num));
            // Solde is credit minus debit, so the debit of 100 reads -100.
            assertEquals(-100, solde(con, EXO, "53000000"));
            page = saisie.getEcritures(1, "VE", oct, 1);
            // The page now holds the validated entry plus a new blank one.
            assertEquals(2, page.size());
            assertEquals(2, saisie.getEcriture(num).getSize());

            // The lines and their amounts go, but the ECRITURE row stays until supprEcriture.
            saisie.resetEcriture(num);
            assertEquals(0, solde(con, EXO, "53000000"));
            assertEquals(0, nombre(con, "select count(*) from " + EXO + ".OPERATION"));
            saisie.supprEcriture(num);
            assertEquals(0, nombre(con, "select count(*) from " + EXO + ".ECRITURE where Num_Ecriture=?", num));
            // an entry no longer held is not saved, and the page is told
            assertThrows(Exception.class, () -> saisie.valider(num));
            // A new entry for another period starts with one line.
            assertEquals(1, saisie.creerEcriture("VE", periode("1110")).getSize());
        }
    }
}
