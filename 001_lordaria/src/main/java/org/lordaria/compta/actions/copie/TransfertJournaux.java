/*
 * Moves journal entries: each selected entry is copied into the target journal, period and
 * fiscal-year database, then deleted from the source, all within one transaction. Selection,
 * re-dating, the day-of-month cap and reversal follow the same steps as the copy action, using a
 * CollectionEcritures built with "t". When the source and target fiscal years differ, an entry
 * with any lettered operation stays in place and is counted as not transferred. Autocommit is
 * switched off at the start and commit runs after the loop. Any exception triggers rollback and
 * status fail, and finally restores autocommit before closing the connection.
 */
package org.lordaria.compta.actions.copie;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.compta.CollectionEcritures;
import org.lordaria.compta.Ecriture;
import org.lordaria.compta.Operation;
import org.lordaria.util.tools.DateTime;
import org.lordaria.util.tools.StringUtils;

public class TransfertJournaux extends Action
{
    public TransfertJournaux() {}
    
    public boolean serverSide() {
        return true;
    }
    
    public boolean service(final Session s, final ServletRequest r, final Object info) throws Exception {
        final Connection con = s.getConnection(null);
        try {
            // With autocommit off, every insert and delete below belongs to one transaction. It is
            // committed after the loop or rolled back in the catch.
            con.setAutoCommit(false);
            final SimpleDateFormat formatDate = new SimpleDateFormat("hh'h'mm dd/MM/yyyy");
            final String dateCourante = formatDate.format(new Date(System.currentTimeMillis()));
            int numDebut = 0;
            int numFin = 0;
            int datedebut = 0;
            int datefin = 0;
            int date1 = 0;
            int date2 = 0;
            final Long datedeb = null;
            final Long datef = null;
            long changeperiode = 0L;
            long periodeini = 0L;
            long ecritureini = 0L;
            List<Integer> listenumecr = null;
            String baseini = "";
            String basedest = "";
            final String dossier = s.getCookie().get("Dossier_Id");
            final String baseDossier = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
            int i = 0;
            int j = 0;
            int h = 0;
            int f = 0;
            int nbe = 0;
            // pastransferer is a per-entry flag, reset for each entry: 1 means at least one
            // operation blocked the move, so the entry stays in the source.
            int pastransferer = 0;
            final String base_ini = r.getParameter("exercice_initial");
            final String base_dest = r.getParameter("exercice_cible");
            // The same query resolves both fiscal years. If several rows match, the last Nom_Base
            // is kept. With none, the name keeps its initial value.
            final String query_ex = "select Nom_Base from EXERCICE where Dossier_Id=? and Num_Exercice=?";
            final PreparedStatement stt = con.prepareStatement(query_ex);
            stt.setString(1, dossier);
            stt.setString(2, base_ini);
            ResultSet rset = stt.executeQuery();
            while(rset.next()) {
                baseini = rset.getString("Nom_Base");
            }
            final PreparedStatement stt2 = con.prepareStatement(query_ex);
            stt2.setString(1, dossier);
            stt2.setString(2, base_dest);
            rset = stt2.executeQuery();
            while (rset.next()) {
                basedest = rset.getString("Nom_Base");
            }
            final String Journalsrc = r.getParameter("journal_initial");
            final String journalcible = r.getParameter("journal_cible");
            // Periods use the month-year form "MMyy", for example "0324".
            final long periodeinitiale = DateTime.parseDate(r.getParameter("periode_initiale"), "MMyy");
            long periodecible = DateTime.parseDate(r.getParameter("periode_cible"), "MMyy");
            final long periodeinitiale_int = DateTime.parseDate(r.getParameter("periode_initiale_intervalle"), "MMyy");
            final int interval = new Integer(r.getParameter("interval"));
            final String extourne = r.getParameter("extourne");
            final String choix = r.getParameter("choix");
            // Bounds are ordered, so num1=40 and num2=12 select entries 12 to 40. Mode C orders
            // its dates the same way.
            if (choix.equals("B")) {
                final int num1 = new Integer(r.getParameter("num1"));
                final int num2 = new Integer(r.getParameter("num2"));
                if (num1 < num2) {
                    numDebut = num1;
                    numFin = num2;
                }
                else {
                    numDebut = num2;
                    numFin = num1;
                }
            }
            if (choix.equals("C")) {
                date1 = new Integer(r.getParameter("date1"));
                date2 = new Integer(r.getParameter("date2"));
                if (date1 < date2) {
                    datedebut = date1;
                    datefin = date2;
                }
                else {
                    datedebut = date2;
                    datefin = date1;
                }
            }
            final CollectionEcritures ecritures = new CollectionEcritures(baseini, s, baseDossier, "t");
            if (interval > 0) {
                ecritures.setPeriode_interv(periodeinitiale_int);
            }
            // If choix is none of A, B or C, listenumecr stays null and iterating it throws, which
            // leads to rollback and status fail.
            if (choix.equals("A")) {
                listenumecr = ecritures.getEcritures(Journalsrc, periodeinitiale);
            }
            else if (choix.equals("B")) {
                listenumecr = ecritures.getEcritures(Journalsrc, periodeinitiale, numDebut, numFin);
            }
            else if (choix.equals("C")) {
                listenumecr = ecritures.getEcrituresOp(Journalsrc, periodeinitiale, datedebut, datefin);
            }
            final Iterator it = listenumecr.iterator();
            // The source and target periods carry across entries and only move forward. With
            // source 01/24, target 04/24 and an entry dated 03/24, both advance twice and the
            // entry lands in 06/24.
            periodeini = periodeinitiale;
            while (it.hasNext()) {
                Integer ecr = 0;
                pastransferer = 0;
                j = 0;
                ecr = (Integer) it.next();
                final Ecriture loadecr = Ecriture.loadEcriture(ecr, con, baseini);
                loadecr.setCodeJournal(journalcible);
                if (interval > 0) {
                    final DateTime dtpci = new DateTime(periodeini);
                    final DateTime dtpc = new DateTime(periodecible);
                    ecritureini = loadecr.getDateEcriture();
                    if (periodeini == ecritureini) {
                        loadecr.setDateEcriture(periodecible);
                    }
                    else {
                        changeperiode = loadecr.getDateEcriture();
                        // advance source and target periods together until the entry's period is reached
                        while (periodeini < ecritureini) {
                            periodeini = dtpci.addMonth(1);
                            periodecible = dtpc.addMonth(1);
                        }
                        loadecr.setDateEcriture(periodecible);
                    }
                }
                else {
                    loadecr.setDateEcriture(periodecible);
                }
                final Hashtable operations = loadecr.getOperations();
                final Enumeration listeop = operations.elements();
                while (listeop.hasMoreElements()) {
                    final Operation op = (Operation) listeop.nextElement();
                    // a lettered operation blocks the transfer to another fiscal year
                    if (!op.getLettre().equals("") && !base_ini.equals(base_dest)) {
                        pastransferer = 1;
                        ++f;
                    }
                    else {
                        op.setOpId(0);
                        op.setDateEcheance(0L);
                        // Example: the 31st moved into an April period becomes the 30th, while the
                        // 15th stays the 15th.
                        final DateTime dt0 = new DateTime(op.getDateOp());
                        final int jour = dt0.getDay();
                        final DateTime dt1 = new DateTime(periodecible);
                        // keep the day of month, capped at the length of the target month
                        if (jour > dt1.currentMaxDay()) {
                            dt1.setDay(dt1.currentMaxDay());
                        }
                        else {
                            dt1.setDay(jour);
                        }
                        op.setDateOp(dt1.getDateInMillis());
                        op.setNumPiece("");
                        // reversal: swap debit and credit amounts
                        if (extourne.equals("Oui")) {
                            final double credit = op.getMontantC();
                            final double debit = op.getMontantD();
                            op.setMontantC(debit);
                            op.setMontantD(credit);
                        }
                    }
                }
                // The altered in-memory entry goes to basedest. The source entry is then reloaded
                // from baseini, so the deletion queues the stored operation lines rather than the
                // modified copies.
                if (pastransferer == 0) {
                    int Numecriture = 0;
                    Numecriture = loadecr.getNumEcriture();
                    loadecr.setNumEcriture(0);
                    loadecr.insertDB(con, basedest, baseDossier);
                    final Ecriture loadecr2 = Ecriture.loadEcriture(ecr, con, baseini);
                    final Hashtable operations2 = loadecr2.getOperations();
                    final Enumeration listeop2 = operations2.elements();
                    while (listeop2.hasMoreElements()) {
                        final Operation op2 = (Operation) listeop2.nextElement();
                        final int numligne = op2.getNumLigne();
                        loadecr2.addASupprimer(numligne);
                        // h counts source operation lines deleted, and only transferred entries
                        // add to it.
                        ++h;
                    }
                    loadecr2.supprimer(con, baseini, baseDossier);
                    ++i;
                }
                // nbe counts entries left in the source because of lettering.
                if (pastransferer == 1) {
                    ++nbe;
                }
            }
            // Nothing is final until this commit. Every transferred entry is inserted and deleted
            // together with the others.
            con.commit();
            r.addParameter("status", "1");
            r.addParameter("nbreecriture", "" + i);
            r.addParameter("nontransferer", "" + nbe);
            r.addParameter("nbreoperation", "" + h);
            r.addParameter("interval", "" + interval);
            // nontransfererLR reports getNbreLigneRappro from the collection, read after the loop.
            r.addParameter("nontransfererLR", "" + ecritures.getNbreLigneRappro());
            System.out.println(dateCourante + " transfert du journal  : " + Journalsrc + " vers journal " + journalcible + " periode initiale  : " + periodeinitiale + " periode cible  : " + periodecible + " interval " + interval + " numdebut - numfin : " + numDebut + "-" + numFin + " datedebut - datefin : " + datedebut + "-" + datefin);
        }
        catch (Exception e) {
            r.addParameter("status", "fail");
            e.printStackTrace();
            // The rollback undoes the inserts and deletions made on this connection since
            // autocommit was turned off.
            con.rollback();
            return true;
        }
        finally {
            // Autocommit is restored before closeConnection is called, on success and on failure
            // alike.
            con.setAutoCommit(true);
            s.closeConnection(con, null);
        }
        return true;
    }
}
