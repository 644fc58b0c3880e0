package org.lordaria.webmanager.utils;

import java.util.Vector;

/**
 * Contient un rapport d'exportation.
 */
public class Rapport {

	Vector<Object[]> listeErreurs = new Vector<Object[]>();

	public Rapport(){

	}

	/**
	 * Ajoute une information de non success.
	 */
	public void ajouterLigne(String codeErreur,String source,String commentaire){
		// Each line is {code, source, comment}. The code stays a String, and MultiRapports parses
		// it with Integer.parseInt, so it must be numeric.
		Object[] erreur = new Object[3];
		erreur[0]=codeErreur ;
		erreur[1]=source ;
		erreur[2]=commentaire ;
		listeErreurs.add(erreur);
	}

	/**
	 * La fonction de recuperation du rapport
	 */
	public Object[] getRapport(){
		// Returns a new array on each call; the lines inside it are shared, not copied.
		Object[] tableau = new Object[listeErreurs.size()];
		for(int i=0;i<listeErreurs.size();i++){
			tableau[i]=listeErreurs.elementAt(i);
		}
		return tableau ;
	}

}
