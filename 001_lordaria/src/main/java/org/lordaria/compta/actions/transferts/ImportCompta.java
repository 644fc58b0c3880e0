/*
 * Runs a complete accounting import inside its constructor. It opens a session connection, checks
 * that the import file lies inside the iobuffer directory, reads the fiscal year bounds from
 * EXERCICE, then calls the subclass's importer() to fill ecritures and comptes. Validation follows
 * (balanced entries, defined accounts, no direct use of the two collective accounts), and every
 * problem goes into the shared elog. Only a balanced import with zero errors is written, in one
 * transaction that may wipe the year, creates missing accounts and journals, inserts entries and
 * recomputes balances and counts. The finally block rolls back uncommitted work, closes the
 * connection and schedules the file for deletion.
 */
package org.lordaria.compta.actions.transferts;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.StringUtils;

/**
 * Subclasses only supply importer(); callers construct an instance, which performs the whole
 * import, and then read the outcome through getErrorLog().
 */
public abstract class ImportCompta {

    // Écritures à importer
    protected EcrituresOxf ecritures = new EcrituresOxf();

    //Table de comptes à importer / créer
    protected Hashtable<String, CompteOxf> comptes = new Hashtable<String, CompteOxf>();

    /**
     * Built once the fiscal year bounds are known and wired to elog, so errors it reports during
     * importer() count toward the zero-error condition that gates insertion.
     */
    protected CheckCompta cc;

    /**
     * Schema name of the fiscal year database, used as the EXERCICE lookup key and concatenated in
     * front of ECRITURE, OPERATION, SOLDE_COMPTE and NB_OP_JOURNAUX.
     */
    private String base;

    /**
     * Dossier-level schema holding COMPTE and JOURNAL, shared by every fiscal year base of the
     * same dossier.
     */
    private String baseDossier;

    /**
     * Path returned by cheminImport; importer() reads it and the finally block marks it for
     * deletion.
     */
    protected String fichier;

    protected Session session;

    protected Connection con;

    /**
     * Epoch milliseconds from EXERCICE; periodeDebutExercice is the start moved to day 1 of the
     * same month, keeping the time of day.
     */
    protected long debutExercice;
    protected long periodeDebutExercice;
    private long finExercice;
    protected String journal;
    /**
     * Selects every EXERCICE base of the same dossier when new accounts are propagated.
     */
    protected String dossierId;

    /**
     * Collects both infos and errors; getNbError() must be 0 for the insertion branch to run.
     */
    protected ErrorLog elog = new ErrorLog();

    /**
     * ecraser equal to "1" empties the fiscal year before inserting; any other value keeps
     * existing entries and adds the imported ones.
     */
    public ImportCompta(final String idSession, final String base, final String fichierImport, final String ecraser, final String journal) {
        try {
            // Récupérer la session
            session = Session.findClient(idSession);

            this.base = base;
            // Dossier schema comes from the session cookie and passes through
            // StringUtils.identifiantSql before being concatenated into SQL.
            this.baseDossier = StringUtils.identifiantSql(session.getCookie().get("BaseDossier"));

            this.journal = journal;

            con = session.getConnection(null);

            // cheminImport throws IOException for a name that resolves outside iobuffer; the catch
            // below records it and nothing is imported.
            this.fichier = cheminImport(session.getAppConfiguration().get("lordaria.absdir") + "/iobuffer/", fichierImport);

            this.dossierId = session.getCookie().get("Dossier_Id");

            PreparedStatement stt = con.prepareStatement("select Debut_Exercice, Fin_Exercice from EXERCICE where Nom_Base=?");
            stt.setString(1, base);
            ResultSet rset = stt.executeQuery();
            // Only the first row is read; if the base has no EXERCICE row, the getLong calls fail
            // with SQLException, which lands in elog.
            rset.next();

            debutExercice = rset.getLong("Debut_Exercice");
            finExercice = rset.getLong("Fin_Exercice");

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(debutExercice);
            // Only the day of month changes: a start on the 15th at 10:00 yields the 1st of that
            // month at 10:00.
            c.set(Calendar.DATE, 1);
            periodeDebutExercice = c.getTimeInMillis();

            rset.close();
            stt.close();

            cc = new CheckCompta(debutExercice, finExercice, periodeDebutExercice);
            cc.setErrorLog(elog);

            // Order matters: the checks read ecritures and comptes, so they can only run after
            // importer() has filled them.
            importer();
            checkComptesDefinis();
            checkNoMvtCF();

            session.trace("Erreurs : " + elog.size());
            session.trace("Nb Ecritures : " + ecritures.getSize());
            session.trace("Stabilit\ufffd des \ufffdcritures : " + ecritures.isStable());

            // Les écritures ne sont pas équilibrées
            if (!ecritures.isStable()) {
                this.elog.addError("Ecritures non \ufffdquilibr\ufffdes");
            }

            // Aucune erreur : insertion dans la base
            else if (this.elog.getNbError() == 0) {
                elog.addInfo(ecritures.getSize() + " \ufffdcritures import\ufffdes");
                elog.addInfo(ecritures.getNbOp() + " lignes d'\ufffdcritures import\ufffdes");

                session.trace("INSERTION");

                // Auto-commit is off so all writes below commit together; any exception skips
                // commit and the finally block rolls back.
                con.setAutoCommit(false);
                if (ecraser.equals("1")) {
                    ecraserExercice();
                }
                // Runs before insertEcritures so that letters cleared for unbalanced groups are
                // the ones stored.
                checkLettrage();
                // Accounts must exist in COMPTE before propagation copies them into each
                // SOLDE_COMPTE, and those rows must exist before refreshSoldes, which only updates
                // rows.
                creerComptesInexistants();
                propagerComptes();
                creerJournauxInexistants();
                insertEcritures();
                // Both refreshes aggregate the OPERATION table, so they run after the new
                // operations are inserted.
                refreshSoldes();
                refreshNbOp();
                con.commit();
            }
        }
        catch(Exception e){
            // Any failure, including SQL errors mid-transaction, is reduced to one error string in
            // elog.
            e.printStackTrace();
            this.elog.addError(e.toString());
        }
        finally {
            try {
                // After a successful commit auto-commit is still false, so this rollback has
                // nothing pending and only restores auto-commit; if the failure came before it was
                // switched off, the branch is skipped.
                if (!con.getAutoCommit()) {
                    con.rollback();
                    con.setAutoCommit(true);
                }
                session.closeConnection(con, null);
            }
            catch(SQLException s){
                session.trace("Impossible de fermer la connexion");
                s.printStackTrace();
            }
            try {
                if (fichier != null) {
                    File file = new File(fichier);
                    // The file is removed only when the JVM terminates, not at the end of this
                    // import.
                    file.deleteOnExit();
                }
            }
            catch(SecurityException t){
                session.trace("Impossible d'enregistrer le fichier \ufffd supprimer");
                t.printStackTrace();
            }
        }
    }

    /**
     * Called from the superclass constructor once session, con, fichier, fiscal year fields and cc
     * are set; subclass field initializers have not run yet at that point. It must fill ecritures
     * and comptes.
     */
    public abstract void importer() throws Exception;

    /**
     * Both paths are canonicalized, resolving ".." and links, and the target must start with the
     * directory path plus a separator. "a.xml" passes, "../a.xml" throws. The trailing separator
     * keeps a sibling such as "iobuffer2" from matching "iobuffer". The returned string is the
     * uncanonicalized concatenation.
     */
    private static String cheminImport(String repertoire, String nomFichier) throws IOException {
        File dossier = new File(repertoire).getCanonicalFile();
        File cible = new File(dossier, nomFichier).getCanonicalFile();
        String prefixe = dossier.getPath().endsWith(File.separator) ? dossier.getPath() : dossier.getPath() + File.separator;
        if (!cible.getPath().startsWith(prefixe)) {
            throw new IOException("Fichier d'import invalide : " + nomFichier);
        }
        return repertoire + nomFichier;
    }

    public ErrorLog getErrorLog() {
        return this.elog;
    }

    // #################################
    // ECRASEMENT EXERCICE
    // #################################
    // Efface dans la base les lignes d'opérations, d'écritures et les soldes des comptes
    private void ecraserExercice() throws SQLException{
        Statement stt = con.createStatement();

        stt.executeUpdate("delete from "+base+".OPERATION");
        stt.executeUpdate("delete from "+base+".ECRITURE");
        stt.executeUpdate("update "+base+".SOLDE_COMPTE set Total_Credit=0, Total_Debit=0, Solde=0");

        stt.close();
    }

    /**
     * Strips one pair of surrounding double quotes: "\"abc\"" gives "abc"; a lone quote is left as
     * is because of the length test, and inner doubled quotes are not unescaped.
     */
    protected String remplace(String elem) {
        if (elem.startsWith("\"") && elem.endsWith("\"") && elem.length() > 1) {
            elem = elem.substring(1, elem.length());
            elem = elem.substring(0, elem.length() - 1);
        }
        return elem;
    }

    /**
     * Turns a decimal comma into a dot, so "12,50" becomes "12.50".
     */
    protected String nombre(String elem) {
        return elem.replace(',', '.');
    }

    /**
     * State machine splitting a ';'-separated line with optional quoted fields, where a field only
     * ends at ';' or '\n'. It returns exactly nb fields, or a one-element array holding null when
     * the count differs, a quoted field is badly closed or contains a newline, or there are more
     * than nb fields. Example "a;;b\n" with nb=3 gives "a", "" and "b"; without the final newline
     * "b" is never stored.
     */
    protected String[] splitmanuel(String elem, int nb) {
        // 1 Start
        // 2 Début texte
        // 3 Fin texte
        // 4 SansTexte
        // 5 VideTexte
        // 6 Erreur
        int etat = 1;
        char EC = ' ';
        int Curseur = 0;
        int marqueur = 0;
        char separateur = ';';
        char Delim = '"';
        String[] spl = new String[nb];
        int k = 0;
        String MsgErreur = "";
        try {
            while (Curseur < elem.length()) {
                EC = elem.charAt(Curseur);
                switch (etat) {
                case 1://Start
                    if (EC == Delim)    {
                        etat = 2;//Début texte;
                        marqueur = Curseur+1;
                    }
                    else if ((EC == separateur) || (EC == '\n')) {
                        // The empty field is only recorded on the next character, so a separator
                        // that ends the line adds no empty field.
                        etat = 5;//VideTexte;
                    }
                    else    {
                        etat = 4;//SansTexte;
                        marqueur = Curseur;
                    }
                    break;
                case 2://Début texte;
                    if (EC == Delim) {
                        etat = 3;//Fin texte;
                    }
                    else if (EC == '\n')//EOL
                    {
                        //erreur
                        etat = 6;//Erreur;
                        MsgErreur = "Vous n'avez pas bien d\ufffdlimit\ufffd votre texte";
                    }
                    else {
                        etat = 2;//Début texte;
                    }
                    break;
                case 3://Fin texte
                    if (EC == Delim) {
                        etat = 2;//Début texte
                    }
                    else if ((EC == separateur) || (EC == '\n')) {
                        etat = 1;//Start
                        // Curseur-1 excludes the closing quote; a doubled quote inside the field
                        // returns to state 2 and stays doubled in the result.
                        spl[k] = elem.substring(marqueur,Curseur-1);
                        k++;
                    }
                    else {
                        //erreur
                        etat = 6;//Erreur;
                        MsgErreur = "Vous n'avez peut \ufffdtre pas bien d\ufffdlimit\ufffd votre texte\n";
                    }
                    break;
                case 4://SansTexte
                    if ((EC == separateur) || (EC == '\n')) {
                        etat = 1;//Start
                        spl[k] = elem.substring(marqueur,Curseur);
                        k++;
                    }
                    else {
                        etat = 4;//SansTexte
                    }
                    break;
                case 5://VideTexte
                    spl[k] = "";
                    k++;
                    etat = 1;//Start
                    // Decrementing here cancels the increment below, so the character after the
                    // empty field is read again in state 1.
                    Curseur--;
                    break;
                default:
                    // Case 6: Erreur
                    // On sort du switch, puis du while
                    Curseur = elem.length() - 1;
                    break;
                }
                Curseur++;
            }
            // Le nombre de champs lus doit correspondre au nombre attendu
            if (k == nb) {
                return spl;
            }
            else {
                return new String[1];
            }
        }
        catch(ArrayIndexOutOfBoundsException e) {
            return new String[1];
        }
    }

    /**
     * Groups every operation with a non-empty letter by lower-cased account and then upper-cased
     * letter, so "411a"/"A" and "411A"/"a" fall into the same group. getLettre() must not return
     * null.
     */
    private Hashtable<String,Hashtable<String,ArrayList<OperationOxf>>> getLetSet() {
        Hashtable<String,Hashtable<String,ArrayList<OperationOxf>>> compteSet = new Hashtable<String,Hashtable<String,ArrayList<OperationOxf>>>();

        for (int i = 0; i < ecritures.getSize(); i++) {
            EcritureOxf ecr = ecritures.getEcriture(i);
            for (int j = 0; j < ecr.getSize(); j++) {
                OperationOxf op = ecr.getOp(j);
                String compte = op.getNumeroCompte().toLowerCase();

                String lettre = op.getLettre().toUpperCase();

                if (lettre.length() > 0) {
                    // pour chaque compte, une liste d'opérations par lettre
                    if (!compteSet.containsKey(compte)) {
                        compteSet.put(compte, new Hashtable<String,ArrayList<OperationOxf>>());
                    }

                    Hashtable<String,ArrayList<OperationOxf>> lettreSet = compteSet.get(compte);

                    if (!lettreSet.containsKey(lettre)) {
                        lettreSet.put(lettre, new ArrayList<OperationOxf>());
                    }

                    ArrayList<OperationOxf> opList = lettreSet.get(lettre);
                    opList.add(op);
                }
            }
        }

        return compteSet;
    }

    /**
     * Sums each account and letter group in integer hundredths; when debit and credit differ, the
     * letter is cleared on every operation of the group. Example: D 1000 and C 1000 keep letter A;
     * D 1000 and C 900 both lose it. The operations are those held by ecritures, so
     * insertEcritures stores the cleared letters.
     */
    private void checkLettrage() {
        Hashtable<String,Hashtable<String,ArrayList<OperationOxf>>> compteSet = this.getLetSet();

        Enumeration<Hashtable<String,ArrayList<OperationOxf>>> ec = compteSet.elements();
        while (ec.hasMoreElements()) {
            Hashtable<String,ArrayList<OperationOxf>> lettreSet = ec.nextElement();
            Enumeration<ArrayList<OperationOxf>> el = lettreSet.elements();
            while (el.hasMoreElements()) {
                ArrayList<OperationOxf> opList = el.nextElement();

                int credit = 0;
                int debit = 0;

                for (int i = 0; i < opList.size(); i++) {
                    debit += opList.get(i).getMontantD();
                    credit += opList.get(i).getMontantC();
                }

                // Lettrage non équilibré : on le retire
                if (debit != credit) {
                    for (int i = 0; i < opList.size(); i++) {
                        opList.get(i).setLettre("");
                    }
                }
            }
        }
    }

    /**
     * With no account definitions at all, one global error is logged and the per-operation check
     * is skipped; otherwise each operation on an unknown account logs an error with its source
     * line.
     */
    private void checkComptesDefinis() {
        if (comptes.isEmpty()) {
            this.elog.addError("D\ufffdfinitions des comptes manquantes !");
        }
        else {
            for (int i = 0; i < ecritures.getSize(); i++) {
                EcritureOxf ecr = ecritures.getEcriture(i);
                for (int j = 0; j < ecr.getSize(); j++) {
                    String compte = ecr.getOp(j).getNumeroCompte();

                    if (!compteDefini(compte)) {
                        elog.addError(ecr.getOp(j).getLineFrom(), "Compte '" + compte + "' non d\ufffdfini");
                    }
                }
            }
        }
    }

    private boolean compteDefini(String compte) {
        return comptes.containsKey(compte.toLowerCase());
    }

    // #################
    // CheckNoMvtCF
    // #################
    //Teste si les comptes collectifs fournisseurs et clients ont des op dessus.
    //Si oui, une erreur est ajoutée pour chaque opération concernée
    private void checkNoMvtCF() {
        for (int i = 0; i < this.ecritures.getSize(); i++) {
            EcritureOxf ecr = ecritures.getEcriture(i);
            for (int j = 0; j < ecr.getSize(); j++) {
                String compte = ecr.getOp(j).getNumeroCompte();
                if (compte.equals("40100000"))
                    this.elog.addError(ecr.getOp(j).getLineFrom(), "Op\ufffdration sur compte collectif fournisseurs (40100000)");
                if (compte.equals("41100000"))
                    this.elog.addError(ecr.getOp(j).getLineFrom(), "Op\ufffdration sur compte collectif clients (41100000)");
            }
        }
    }

    // #######################
    // InsertEcritures
    // #######################
    // Insere les écritures et leurs opérations dans la base.
    private void insertEcritures() throws Exception{
        PreparedStatement psEcr = con.prepareStatement("insert into "+base+".ECRITURE (Code_Journal, Date_Ecriture, Vide, Numero) values (?,?,?,?)",
        Statement.RETURN_GENERATED_KEYS);
         PreparedStatement psOp = con.prepareStatement("insert into "+base+".OPERATION" +
        "(Num_Ecriture, Numero_Compte, Montant_D, Montant_C, Libelle, Num_Piece, Lettre, Date_Op, Date_Echeance, Num_Ligne, Type)" +
        "values (?,?,?,?,?,?,?,?,?,?,?)");
        // coalesce makes the first entry of a journal and date get number 1.
        PreparedStatement psNumero = con.prepareStatement("select coalesce(max(Numero),0)+1 from "+base+".ECRITURE where Code_Journal=? and Date_Ecriture=?");

        for (int i = 0; i < ecritures.getSize(); i++) {
            EcritureOxf ecriture = ecritures.getEcriture(i);

            // Calcul du numero d'écritures
            psNumero.setString(1,ecriture.getCodeJournal());
            psNumero.setLong(2,ecriture.getDateEcriture());
            ResultSet rsN = psNumero.executeQuery();
            rsN.next();

            //Insertion de l'écriture
            psEcr.setString(1, ecriture.getCodeJournal());
            psEcr.setLong(2, ecriture.getDateEcriture());
            psEcr.setInt(3,0);
            psEcr.setInt(4,rsN.getInt(1));

            psEcr.executeUpdate();
            ResultSet rset = psEcr.getGeneratedKeys();
            rset.next();
            int numEcriture = rset.getInt(1);

            for (int j = 0; j < ecriture.getSize(); j++) {
                OperationOxf op = ecriture.getOp(j);

                psOp.setInt(1, numEcriture);
                psOp.setString(2, op.getNumeroCompte());
                psOp.setDouble(3, op.getMontantD()/100.0);
                psOp.setDouble(4, op.getMontantC()/100.0);
                psOp.setString(5, op.getLibelle());
                psOp.setString(6, op.getNumPiece());
                psOp.setString(7, op.getLettre());
                psOp.setLong(8, op.getDateOp());
                psOp.setLong(9, op.getDateEcheance());
                psOp.setInt(10, j);
                psOp.setString(11, op.getType());

                psOp.executeUpdate();
            }
        }

        psEcr.close();
        psOp.close();
        psNumero.close();
    }

    // #############################
    // creerComptesInexistant
    // #############################
    // créé les comptes inexistants dans la base dossier
    private void creerComptesInexistants() throws Exception {
        PreparedStatement psCpte = con.prepareStatement("insert into " + baseDossier + ".COMPTE (Numero_Compte, Intitule, Type_Compte) values (?,?,?)");

        PreparedStatement psExCompte = con.prepareStatement("select Numero_Compte from " + baseDossier + ".COMPTE where Numero_Compte=?");

        // Ajout des comptes non existant
        int nbNewComptes = 0;
        Enumeration<CompteOxf> enumComptes = comptes.elements();
        while (enumComptes.hasMoreElements()) {
            CompteOxf compte = enumComptes.nextElement();

            psExCompte.setString(1,compte.getNumero());
            ResultSet rset = psExCompte.executeQuery();
            if (!rset.next()) {
                nbNewComptes++;
                psCpte.setString(1, compte.getNumero());
                psCpte.setString(2, compte.getIntitule());
                psCpte.setString(3, compte.getType());

                psCpte.executeUpdate();
            }
            rset.close();
        }

        psExCompte.close();
        psCpte.close();

        this.elog.addInfo(nbNewComptes + " nouveaux comptes cr\ufffd\ufffds");
    }
     // ############################
     // propagerComptes
     // ############################
    // Propage les nouveaux comptes dans les autres bases qui n'ont pas encore ces comptes
    private void propagerComptes() throws Exception {
        PreparedStatement stt = con.prepareStatement("select Nom_Base from EXERCICE where Dossier_Id=?");
        // A second statement is needed because rsNB stays open on stt while the per-base queries
        // run.
        Statement stt2 = con.createStatement();

        // Prendre toutes les bases d'exercices
        stt.setString(1, dossierId);
        ResultSet rsNB = stt.executeQuery();

      // Pour chaque base d'exercice, on va propager les comptes ne se trouvant pas encore dans la base:
        while (rsNB.next()) {
            // Prepared once per base because the schema name is part of the table name.
            PreparedStatement psCpte =
        con.prepareStatement("insert into " + rsNB.getString("Nom_Base") + ".SOLDE_COMPTE (Numero_Compte) values (?)");

            String reqNewComptes =
    "select distinct cr.Numero_Compte from " + baseDossier + ".COMPTE cr left join " + rsNB.getString("Nom_Base") + ".SOLDE_COMPTE c on cr.Numero_Compte=c.Numero_Compte where c.Numero_Compte is null";
            ResultSet rsNC = stt2.executeQuery(reqNewComptes);
            while (rsNC.next()) {
                psCpte.setString(1, rsNC.getString("Numero_Compte"));

                psCpte.executeUpdate();
            }

            psCpte.close();
        }
        stt.close();
        stt2.close();
    }

    // #############################
    // creerJournauxInexistants
    // #############################
    private void creerJournauxInexistants() throws Exception {
        PreparedStatement psJournal = con.prepareStatement
        ("insert into " + baseDossier + ".JOURNAL (Code_Journal, Intitule, Type_Journal) values (?,?, 'OD')");

        PreparedStatement psExCJ =
        con.prepareStatement("select Code_Journal from " + baseDossier + ".JOURNAL where Code_Journal=?");

        PreparedStatement psNbOp =
        con.prepareStatement("insert into " + base + ".NB_OP_JOURNAUX (Code_Journal, Periode) values (?,?)");

        ArrayList<Long> periodes = getPeriodes();
        for (int j = 0; j < ecritures.getSize(); j++) {
            String codeJournal = ecritures.getEcriture(j).getCodeJournal();

            psExCJ.setString(1,codeJournal);

            ResultSet rsECJ = psExCJ.executeQuery();
            if (!rsECJ.next()) {
                psJournal.setString(1, codeJournal);
                psJournal.setString(2, codeJournal);
                psJournal.executeUpdate();

                psNbOp.setString(1, codeJournal);
                for (int i = 0; i < periodes.size(); i++) {
                    psNbOp.setLong(2,periodes.get(i));
                    psNbOp.executeUpdate();
                }
            }
            rsECJ.close();
        }

         //Fermeture des statements
        psJournal.close();
        psNbOp.close();
        psExCJ.close();
    }

    // #############################
    // refreshSoldes
    // #############################
    private void refreshSoldes() throws Exception {
        PreparedStatement ps =
        con.prepareStatement("update " + base + ".SOLDE_COMPTE set Total_Credit=?, Total_Debit=?, Solde=? where Numero_Compte=?");

        String reqSoldes = "select Numero_Compte, sum(Montant_D) as Total_Debit, sum(Montant_C) as Total_Credit from " + base + ".OPERATION group by Numero_Compte";

        Statement stt = con.createStatement();
        ResultSet rset = stt.executeQuery(reqSoldes);

        while (rset.next()) {
            double credit = rset.getDouble("Total_Credit");
            double debit = rset.getDouble("Total_Debit");
            ps.setDouble(1,credit);
            ps.setDouble(2,debit);
            ps.setDouble(3,credit - debit);
            ps.setString(4,rset.getString("Numero_Compte"));

            ps.executeUpdate();
        }
        // Collectifs à recalculer
        String reqClients = "select sum(Montant_D) as Total_Debit, sum(Montant_C) as Total_Credit from " +
        base + ".OPERATION o, " + this.baseDossier + ".COMPTE c where c.Numero_Compte=o.Numero_Compte and c.Type_Compte='C'";
        rset = stt.executeQuery(reqClients);
        if (rset.next()) {
            double credit = rset.getDouble("Total_Credit");
            double debit = rset.getDouble("Total_Debit");
            ps.setDouble(1,credit);
            ps.setDouble(2,debit);
            ps.setDouble(3,credit - debit);
            ps.setString(4,"41100000");

            ps.executeUpdate();
            }

        String reqFournisseurs = "select sum(Montant_D) as Total_Debit, sum(Montant_C) as Total_Credit from " +
        base + ".OPERATION o, " + this.baseDossier + ".COMPTE c where c.Numero_Compte=o.Numero_Compte and c.Type_Compte='F'";
        rset = stt.executeQuery(reqFournisseurs);
        if (rset.next()) {
            double credit = rset.getDouble("Total_Credit");
            double debit = rset.getDouble("Total_Debit");
            ps.setDouble(1,credit);
            ps.setDouble(2,debit);
            ps.setDouble(3,credit - debit);
            ps.setString(4,"40100000");

            ps.executeUpdate();
        }
    }

    // #####################
    // refreshNbOp
    // #####################
    private void refreshNbOp() throws Exception{
        Statement stt = con.createStatement();
        //Effacer le nombre de ligne existant
        stt.executeUpdate("delete from "+base+".NB_OP_JOURNAUX");

        PreparedStatement ps = con.prepareStatement("insert into "+base+".NB_OP_JOURNAUX(Nb_Op,Code_Journal,Periode) values (?,?,?)");

        ResultSet rset = stt.executeQuery("select Code_Journal, Date_Ecriture, count(Op_Id) as NbOp from " + this.base +".OPERATION o, " + base +".ECRITURE e where o.Num_Ecriture=e.Num_Ecriture group by Date_Ecriture, Code_Journal");
        while (rset.next()) {
            ps.setInt(1,rset.getInt("NbOp"));
            ps.setString(2,rset.getString("Code_Journal"));
            ps.setLong(3,rset.getLong("Date_Ecriture"));
        ps.executeUpdate();
        }
        stt.close();
    }

    /**
     * Returns the first day at midnight, in the default time zone, of each month from the start
     * month through the end month inclusive; a year running from October to the following
     * September gives 12 values.
     */
    private ArrayList<Long> getPeriodes() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.setTimeInMillis(debutExercice);
        int moisCourant = calendar.get(Calendar.MONTH);
        int anneeCourante = calendar.get(Calendar.YEAR);

        calendar.clear();
        calendar.setTimeInMillis(finExercice);
        int moisFin = calendar.get(Calendar.MONTH);
        int anneeFin = calendar.get(Calendar.YEAR);

        ArrayList<Long> periodes = new ArrayList<Long>();

        while (anneeCourante < anneeFin || (anneeCourante == anneeFin && moisCourant <= moisFin)) {
            calendar.clear();
            // The calendar is set before the month advances, so the value added below is still the
            // current month.
            calendar.set(anneeCourante, moisCourant, 1, 0, 0, 0);

            if (moisCourant == Calendar.DECEMBER) {
                moisCourant = Calendar.JANUARY;
                anneeCourante++;
            }
            else {
                moisCourant++;
            }

            periodes.add(new Long(calendar.getTimeInMillis()));
        }

        return periodes;
    }

    /**
     * Right-pads with '0' to eight characters: "411" becomes "41100000"; strings of eight or more
     * characters are returned unchanged.
     */
    protected String completeWith0(String str){
        String str2 = str;
        int nb=8-str2.length();
        for (int i=0; i < nb; i++){
            str2+="0";
        }
        return str2;
    }
}
