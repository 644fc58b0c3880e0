/*
 * Deletes from a fiscal-year database the entries of one journal, selected by period and one of
 * three modes as in a copy. The source fiscal year is resolved to its database name through
 * EXERCICE, and a CollectionEcritures built with the "s" marker returns the entry numbers.
 * isEcrituresLettrees is asked once about the whole list. Only when it answers false is each entry
 * loaded, each operation line queued with addASupprimer, and the entry removed with supprimer.
 * Otherwise nothing is deleted and status ecritureslettrees is returned.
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

public class SupJournaux extends Action
{
    public SupJournaux() {}
    
    public boolean serverSide() {
        return true;
    }
    
    /**
     * Every path returns true. The outcome is in the status parameter: "1", "ecritureslettrees" or
     * "fail".
     */
    public boolean service(final Session s, final ServletRequest r, final Object info) throws Exception {
        final Connection con = s.getConnection(null);
        try {
            final SimpleDateFormat formatDate = new SimpleDateFormat("hh'h'mm dd/MM/yyyy");
            final String dateCourante = formatDate.format(new Date(System.currentTimeMillis()));
            int numDebut = 0;
            int numFin = 0;
            int datedebut = 0;
            int datefin = 0;
            int date1 = 0;
            int date2 = 0;
            int h = 0;
            final Long datedeb = null;
            final Long datef = null;
            List<Integer> listenumecr = null;
            String baseini = "";
            final String dossier = s.getCookie().get("Dossier_Id");
            final String baseDossier = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
            int i = 0;
            final String base_ini = r.getParameter("exercice_initial");
            // If several EXERCICE rows match, the last Nom_Base wins. With no row, baseini keeps
            // its initial value.
            final String query_ex = "select Nom_Base from EXERCICE where Dossier_Id=? and Num_Exercice=?";
            final PreparedStatement stt = con.prepareStatement(query_ex);
            stt.setString(1, dossier);
            stt.setString(2, base_ini);
            ResultSet rset = stt.executeQuery();
            while (rset.next()) {
                baseini = rset.getString("Nom_Base");
            }
            final String Journalsrc = r.getParameter("journal_initial");
            final long periodeinitiale = DateTime.parseDate(r.getParameter("periode_initiale"), "MMyy");
            // The interval start period only reaches the collection when interval is above zero.
            final long periodeinitiale_int = DateTime.parseDate(r.getParameter("periode_initiale_intervalle"), "MMyy");
            final int interval = new Integer(r.getParameter("interval"));
            final String choix = r.getParameter("choix");
            // Bounds are put in order, so num1=40 and num2=12 select entries 12 to 40. Mode C
            // orders date1 and date2 the same way.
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
            final CollectionEcritures ecritures = new CollectionEcritures(baseini, s, baseDossier, "s");
            if (interval > 0) {
                ecritures.setPeriode_interv(periodeinitiale_int);
            }
            // If choix is none of A, B or C, listenumecr is still null when it reaches
            // isEcrituresLettrees.
            if (choix.equals("A")) {
                listenumecr = ecritures.getEcritures(Journalsrc, periodeinitiale);
            }
            else if(choix.equals("B")) {
                listenumecr = ecritures.getEcritures(Journalsrc, periodeinitiale, numDebut, numFin);
            }
            else if(choix.equals("C")) {
                listenumecr = ecritures.getEcrituresOp(Journalsrc, periodeinitiale, datedebut, datefin);
            }
            // entries with lettered operations are not deleted
            if (!ecritures.isEcrituresLettrees(listenumecr)) {
                final Iterator it = listenumecr.iterator();
                while (it.hasNext()) {
                    Integer ecr = 0;
                    ecr = (Integer) it.next();
                    final Ecriture loadecr = Ecriture.loadEcriture(ecr, con, baseini);
                    final Hashtable operations = loadecr.getOperations();
                    final Enumeration listeop = operations.elements();
                    while (listeop.hasMoreElements()) {
                        final Operation op = (Operation) listeop.nextElement();
                        // Every operation line of the entry is queued before supprimer is called
                        // once for that entry against baseini.
                        final int numligne = op.getNumLigne();
                        loadecr.addASupprimer(numligne);
                        // h counts queued operation lines across all entries, and i counts entries
                        // deleted.
                        ++h;
                    }
                    loadecr.supprimer(con, baseini, baseDossier);
                    ++i;
                }
                r.addParameter("status", "1");
                r.addParameter("nbreecriture", "" + i);
                r.addParameter("nbreoperation", "" + h);
                r.addParameter("interval", "" + interval);
                // nontransfererLR reports getNbreLigneRappro from the collection, read after the
                // deletions.
                r.addParameter("nontransfererLR", "" + ecritures.getNbreLigneRappro());
                System.out.println(dateCourante + " suppression du journal  : " + Journalsrc + " periode initiale  : " + periodeinitiale + " interval " + interval + " numdebut - numfin : " + numDebut + "-" + numFin + " datedebut - datefin : " + datedebut + "-" + datefin);
            }
            else {
                // In the blocked case, the count parameters are set to empty strings instead of
                // numbers.
                r.addParameter("status", "ecritureslettrees");
                r.addParameter("nbreecriture", "");
                r.addParameter("nbreoperation", "");
                r.addParameter("interval", "");
            }
        }
        catch (Exception e) {
            // A failure after some deletions have run still reports only fail. This method issues
            // no commit or rollback of its own.
            r.addParameter("status", "fail");
            e.printStackTrace();
            return true;
        }
        finally {
            s.closeConnection(con, null);
        }
        return true;
    }
}
