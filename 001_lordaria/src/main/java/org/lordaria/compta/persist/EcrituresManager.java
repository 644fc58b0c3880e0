package org.lordaria.compta.persist;

import java.sql.SQLException;
import java.util.Hashtable;

/** Factory singleton d'une liste d'objets de type EcrituresSet.
 *
 */
public class EcrituresManager 
{   
    private static EcrituresManager ecrituresManager;

    private Hashtable<String, EcrituresSet> listeES;

    private EcrituresManager() 
    {
        listeES = new Hashtable<String,EcrituresSet>();
    }

  /** 
   * Recuperation de l'unique instance de la classe.
   * @return l'instance d'EcrituresManager
   */
    public static EcrituresManager getInstance() 
    {
        if (ecrituresManager == null) {
            ecrituresManager = new EcrituresManager();
        }
        return ecrituresManager;
    }

    /**
     * Retourne l'objet EcrituresSet correspondant à la session et à la base de donnee.
     * @param session nom de la session
     * @param base base de donnee associe
     * @return objet de type EcrituresSet
     */
    public EcrituresSet getEcrituresSet(String session, String base) throws SQLException
    {  	
        String idUnique = session + base;
        EcrituresSet ecrituresSet;
	if (listeES.containsKey(idUnique)) {
	    ecrituresSet = listeES.get(idUnique);	    
	} else {
	    ecrituresSet = new EcrituresSet(session);
	    listeES.put(idUnique, ecrituresSet);
	}	
	return ecrituresSet;
    }
    
}
