/*
 * Per-session cache of accounting entries for one exercise database and one dossier database, both
 * read from the session cookies. Loaded entries are kept by entry number in ecritures. The empty
 * placeholder being filled for a journal and date is kept in ecrencours. getEcritures lists a page
 * of entry numbers and adds a placeholder when the page has room, and getEcriture loads an entry
 * and its operations into the cache. valider, supprEcriture and resetEcriture act only on entries
 * already cached. Each method takes its own connection from the session.
 */
package org.lordaria.compta.persist;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.experlog.openeas.api.Session;
import org.lordaria.compta.Ecriture;
import org.lordaria.compta.Operation;
import org.lordaria.util.tools.StringUtils;

/** Factory pour une ensemble d'ecritures correspondant a 
 * une session utilisateur et une base de donnee.
 * 
 */

public class EcrituresSet
{  
    /** Liste des ecritures creees. */
    private Hashtable<Integer, Ecriture> ecritures;
    
    /** Liste des ecritures en cours. */
    private Hashtable<String, Ecriture> ecrencours;

    /** Base de donnees sur l'exercice courant. */
    private String base;
    
    /** Base de donnees sur le dossier. */
    private String baseDossier;
    
    /**
     * The session found by name in the constructor; connections and cookies come from it.
     */
    private Session s;

    /**
     * Created through EcrituresManager. The cookies BaseExo and BaseDossier are passed through
     * identifiantSql because the names are pasted into SQL.
     */
    protected EcrituresSet(String session) throws SQLException
    {
        ecritures = new Hashtable<Integer, Ecriture>();
        ecrencours = new Hashtable<String, Ecriture>();
        s = Session.findClient(session);
        this.base = StringUtils.identifiantSql(s.getCookie().get("BaseExo")); 
        this.baseDossier = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
    }
    
    /**
     * Works only on an entry already loaded into the cache by getEcriture.
     */
    public void valider(int index) throws SQLException
    {
	Ecriture ecr = getEcritureTemp(index);
	insertDB(ecr);	
    }

    /**
     * Insertion d'une ecriture remplie dans la base
     */
    public void insertDB(Ecriture ecr) throws SQLException
    {
	try {
	    // An entry that is not stable is left unwritten, without any error.
	    if (ecr.isStable()) {
		Connection con = s.getConnection(null);
		try {
		ecr.insertDB(con, base, baseDossier);
		} finally {
		s.closeConnection(con, null);
		}
	    }		
	} catch (Exception e) {
	    e.printStackTrace();
	    throw e;
	}
    }
    
    /**
     * Recupere l'ecriture temporaire dans la Hashtable
     */
    public Ecriture getEcritureTemp(int index)
    {
	// Null when the entry has not been loaded into the cache.
	Ecriture retour = null;
	Integer id = new Integer(index);
	if (ecritures.containsKey(id))
	    retour = ecritures.get(id);
	return retour;
    }
    
    /**
     * Pour recuperer une liste de numeros d'ecritures
     */
    public List getEcritures(int page,
			     String codeJournal,
			     long dateEcriture, 
			     int writeable)
    {
	List<Integer> resultat = new ArrayList<Integer>();
	String requeteSql;
	try {
	    requeteSql = "select Num_Ecriture, Type_Journal";
	    requeteSql += " from " + base + ".ECRITURE e,"+
		baseDossier + ".JOURNAL j ";
	    requeteSql += "where Vide=0 and e.Code_Journal=j.Code_Journal ";
	    requeteSql += "and j.Code_Journal=? ";
	    requeteSql += "and Date_Ecriture="+dateEcriture+" order by Num_Ecriture";
	    // Pages count from 1 with 10 rows each: page 1 uses offset 0, and page 3 uses offset 20
	    // with lastRecord 30.
	    int lastRecord = page * 10;
	    int premRecord = lastRecord - 10;
	    requeteSql += " limit 10 offset " + premRecord;

	    // The caller asks for writing with writeable==1; a single AN entry on the page then turns
	    // writing off for the whole page.
	    boolean isWriteable = (writeable == 1);
	    Connection con=s.getConnection(null);
	    PreparedStatement stt=con.prepareStatement(requeteSql);
	    stt.setString(1, codeJournal);
	    ResultSet rset=stt.executeQuery();
	    while (rset.next()) {
		int numecr=rset.getInt("Num_Ecriture");
		resultat.add(new Integer(numecr));
		String typeJournal = rset.getString("Type_Journal");
		// Ecriture A-Nouveaux non modifiable.
		isWriteable = isWriteable && !typeJournal.equals("AN");
	    }	    
	    // A placeholder is added only when the stored count ends before this page does. With 25
	    // entries, page 3 (25<30) gets one after its 5 rows, and page 2 (25<20 false) gets none.
	    int nbecr = getNbEcritures(con, codeJournal, dateEcriture);
	    if (isWriteable && (nbecr < lastRecord)) {
		String cle = codeJournal + (new Long(dateEcriture)).toString();
		// An existing in-progress placeholder for the same journal and date is reused, so viewing
		// the page again creates no extra empty entries.
		Ecriture encours = getEcrEnCours(cle);		
		if (encours == null) {
		    int numecrvide = creerEcritureVide(codeJournal, dateEcriture);
		    encours = getEcriture(numecrvide);
		    // While this flag is set, getEcrEnCours returns the entry for its key.
		    encours.setEnCours();
		    ecrencours.put(cle, encours);		    
		    resultat.add(new Integer(numecrvide));		    
		} else {
		    resultat.add(new Integer(encours.getNumEcriture()));		    
		}
	    }
	    s.closeConnection(con,null);
	} catch (Exception e) {
	    // Errors are printed, and whatever list was built so far is returned.
	    e.printStackTrace();
	}
	return resultat;
    }
    
    /**
     * Pour recuperer l'ecriture associee a la cle et qui est
     * encore en cours d'ecriture
     */
    private Ecriture getEcrEnCours(String cle)
    {
	Ecriture retour = null;
	if (ecrencours.containsKey(cle)) {
	    Ecriture aux= ecrencours.get(cle);
	    // An entry whose in-progress flag is cleared is ignored, even though it stays in the map.
	    if (aux.getEnCours()) {		
		retour = aux;
	    }	    
	}
	return retour;
    }
    
    /**
     * Pour compter le nombre d'ecritures stables d'un code journal
     * et d'une date d'ecriture
     */
    private int getNbEcritures(Connection con, 
			       String codeJournal, 
			       long dateEcriture) throws SQLException
    {
	int nbEcr = 0;
	// Only non-empty entries are counted, so placeholders do not shift the paging.
	String reqNbEcr = "select count(*) from " + base + ".ECRITURE";
	reqNbEcr += " where Vide=0 ";
	reqNbEcr += "and Code_Journal=? ";
	reqNbEcr += "and Date_Ecriture="+dateEcriture;
	
	PreparedStatement stt = con.prepareStatement(reqNbEcr);
	stt.setString(1, codeJournal);
	ResultSet rset = stt.executeQuery();
	if (rset.next()) {
	    nbEcr = rset.getInt(1);
	}
	return nbEcr;
    }

    /**
     * Pour enregistrer les donnees de l'ecriture vide (sauf num d'ecriture automatique)
     */
    private int creerEcritureVide(String codeJournal, long dateEcriture)
    {
	
	int retour = 0;
	try {
	    Connection con=s.getConnection(null);
	    
	    // creation d'une ecriture avec Vide=1
	    String newEcriture="insert into " + base + ".ECRITURE (Code_Journal,Date_Ecriture,Vide) ";
	    // Vide=1 marks the row as an empty placeholder; the database assigns the entry number, and
	    // it is read back from the generated keys.
	    newEcriture+="values (?,"+dateEcriture+", 1)";

	    PreparedStatement stt = con.prepareStatement(newEcriture, Statement.RETURN_GENERATED_KEYS);
	    stt.setString(1, codeJournal);
	    stt.executeUpdate();
	    ResultSet rset = stt.getGeneratedKeys();
	    if (rset.next()) {
		retour = rset.getInt(1);
	    }
	    stt.close();
	    s.closeConnection(con,null);	    
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// 0 when no key came back or an exception was caught.
	return retour;
    }


    /**
     * Recupere l'objet Ecriture associe dans la base au numero index 
     * et remplit les operations associees.
     * @param index numero de l'ecriture
     * @return l'objet Ecriture
     */
    public Ecriture getEcriture(int index) throws Exception
    {
        Ecriture ecriture = null;
	
        Integer id = new Integer(index);
	// An entry that is not cached, or is cached and stable, is reloaded from the database and
	// replaces the cache entry. A cached entry that is not stable is returned as it is, keeping
	// its unsaved changes.
	boolean stable = true;
	
	if (ecritures.containsKey(id)) {
	    ecriture = ecritures.get(id);
	    stable = ecriture.isStable();
	}
	
	if (stable) {
            Connection con = s.getConnection(null);
	    // Remplissage de l'ecriture
	    String reqEcriture = "select * from " + base + ".ECRITURE";
	    reqEcriture += " where Num_Ecriture="+index;
	    Statement stt = con.createStatement();
	    ResultSet rset = stt.executeQuery(reqEcriture);
	    if (rset.next()) {
		long dateEcriture = rset.getLong("Date_Ecriture");
		String codeJournal = rset.getString("Code_Journal");
		int numero = rset.getInt("Numero");		
		ecriture = new Ecriture(codeJournal, dateEcriture, index, numero);		
		// A placeholder gets one blank operation so that there is a line to fill.
		if (rset.getInt("Vide") == 1) {
		    Operation op = new Operation();
		    ecriture.addOp(op);
		}
		ecritures.put(id, ecriture);
		
	    }
	    remplissage(con, ecriture);
	    s.closeConnection(con,null);
	}
        return ecriture;
    }
    
    private void remplissage(Connection con, Ecriture ecr) throws SQLException
    {
	String reqOps = "select * from " + base + ".OPERATION";
	reqOps += " where Num_Ecriture="+ecr.getNumEcriture()+" order by Num_Ligne";
	PreparedStatement psMajOp=con.prepareStatement("update " + base + 
						       ".OPERATION set Num_Ligne=? where Op_Id=?");
	Statement stt = con.createStatement();
	ResultSet rset = stt.executeQuery(reqOps);
	int numLigne = 0;
	while (rset.next()) {
	    int opId = rset.getInt("Op_Id");
	    psMajOp.setInt(1, numLigne);
	    psMajOp.setInt(2, opId);
	    psMajOp.executeUpdate();
	    Operation op = new Operation(opId, numLigne,
					 rset.getString("Numero_Compte"),
					 rset.getDouble("Montant_D"), 
					 rset.getDouble("Montant_C"),
					 rset.getString("Libelle"),
					 rset.getString("Num_Piece"),
					 rset.getString("Contrepartie"),
					 rset.getString("Type"),
					 rset.getString("Raccourci"),
					 rset.getString("Lettre"), 
					 rset.getLong("Date_Op"),  
					 rset.getLong("Date_Echeance"),  
					 rset.getInt("Pointage"));
	    ecr.addOp(op);	    
	    numLigne++;
	}
    }
    
    /**
     * Creation d'une nouvelle ecriture avec un objet Ecriture.
     * @param codeJournal code du journal
     * @param dateEcriture date de l'ecriture
     * @return l'objet Ecriture créé
     */
    public Ecriture creerEcriture(String codeJournal, long dateEcriture) throws Exception
    {
	// The new row has Vide=1, so the loaded entry comes with one blank operation.
	int numecr = creerEcritureVide(codeJournal, dateEcriture);
	return getEcriture(numecr);
    }

    /**
     * Only a cached entry is removed from the cache and deleted from the database; an unknown
     * index does nothing.
     */
    public void supprEcriture(int index)
    {
	try {
	    Connection con=s.getConnection(null);	    
	    Integer id = new Integer(index);
	    if (ecritures.containsKey(id)) {
		Ecriture ecr = ecritures.remove(id);
		ecr.supprimer(con, base, baseDossier);
	    }
            s.closeConnection(con,null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }	
    }
    
    /**
     * The entry's operations are deleted, and one blank operation is added in memory; the entry
     * stays in the cache.
     */
    public void resetEcriture(int index)
    {
	try {
	    Connection con=s.getConnection(null);	    
	    Integer id = new Integer(index);
	    if (ecritures.containsKey(id)) {
		Ecriture ecr = ecritures.get(id);
		ecr.supprimerOperations(con, base, baseDossier);	
		Operation op = new Operation();
		ecr.addOp(op);
	    }
            s.closeConnection(con,null);
        }	
        catch(Exception e) {
            e.printStackTrace();
        }
    }    
}
