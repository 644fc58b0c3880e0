/*
 * Chains several reports into a single cursor, where each report is an array of {code, source,
 * comment} rows in the layout that Rapport builds. addRapport appends a report and adds its length
 * to the total. next steps across reports and skips empty ones, and the getters read the current
 * row. Codes below 100 count as success, and getMessageUtilisateur turns a code and a source into
 * a user message.
 */
package org.lordaria.webmanager.utils;

import java.util.Vector;

/**
 * Contient un rapport d'exportation.
 */
public class MultiRapports {

        /**OK pour une connexion */
        public final int CONNEXION_SERVEUR_BASE_OK = 10 ;

        /**OK pour une connexion */
        public final int CONNEXION_BASE_OK = 11 ;

        public final int INSERT_OK = 12 ;

        public final int UPDATE_OK = 13 ;

        public final int DELETE_OK = 14 ;

        public final int SELECT_OK = 15 ;

        /**AUTRE OK*/
        public final int AUTRE_OK = 0 ;

        /**NOK pour une connexion */
        public final int CONNEXION_SERVEUR_BASE_KO = 110 ;

        /**NOK pour une connexion */
        public final int CONNEXION_BASE_KO = 111 ;

        public final int INSERT_KO = 112 ;

        public final int UPDATE_KO = 113 ;

        public final int DELETE_KO = 114 ;

        public final int SELECT_KO = 115 ;


        /**AUTRE NOK*/
        public final int AUTRE_KO = 200 ;

	//Tableau d'objet, chaque ligne décrit une information sur le mouvement
	Vector<Object[]> tousRapports = new Vector<Object[]>() ;
	/**
	 * tailleTotale is the sum of all report lengths. parcourantGlobal counts rows visited overall
	 * and parcourantRapport is the position inside rapportEnCours; both start at -1 before the
	 * first next.
	 */
	int tailleTotale = 0 ;
	int parcourantGlobal=-1;
	int parcourantRapport=-1;
	int indexRapportEnCours = 0;
	Object[] rapportEnCours ;

	public MultiRapports(){
	}

	/**
	 * Ajoute une information typée.
	 * @param lerapport  rapport en Tableau de struct
	 */

	public void addRapport(Object[] lerapport){
		tailleTotale += lerapport.length ;
		tousRapports.add(lerapport);
		// Each add resets the current report to the first one, so every report must be added
		// before next is called.
		rapportEnCours = tousRapports.elementAt(0);
	}


	public boolean next(){
		// With no rows at all, this returns false at once, before rapportEnCours, which is still
		// null when nothing was added, is read.
		if(tailleTotale==0) return false ;
		parcourantGlobal++;
		parcourantRapport++;

		// Moves on while the position is past the current report's end, which also skips empty
		// reports. With reports of 2 and 1 rows, the steps give (0,0), (0,1) and (1,0); at the
		// fourth call parcourantGlobal is 3, equal to the total, so the loop stops and next
		// returns false.
		while((parcourantRapport>=rapportEnCours.length)&&(parcourantGlobal<tailleTotale)) {
			indexRapportEnCours++ ;
			parcourantRapport=0;
			rapportEnCours = tousRapports.elementAt(indexRapportEnCours);
		}

		return (parcourantGlobal<tailleTotale);

	}

	public boolean aReussi(){
		Object[] contenu = (Object[])rapportEnCours[parcourantRapport] ;
		// The code is parsed from its text form, so it may be stored as a String or as a number.
		int code = Integer.parseInt(contenu[0]+"") ;
		return code<100;
	}

	public String getSource(){
		Object[] contenu = (Object[])rapportEnCours[parcourantRapport] ;
		return ""+contenu[1] ;
	}

	public String getCommentaire(){
		Object[] contenu = (Object[])rapportEnCours[parcourantRapport] ;
		return ""+contenu[2] ;
	}


	public String getMessageUtilisateur(){
		Object[] contenu = (Object[])rapportEnCours[parcourantRapport] ;
		int code = Integer.parseInt(contenu[0]+"") ;
		String source = ""+contenu[1] ;

                // These final int fields have constant initialisers, which makes them valid case
                // labels.
                switch(code) {
                    case CONNEXION_SERVEUR_BASE_OK :
                        return "Connexion au serveur de la base de donn\ufffde '"+source+"' r\ufffdussie" ;

                    case CONNEXION_BASE_OK :
                        return "Connexion \ufffd la base de donn\ufffde '"+source+"' r\ufffdussie" ;
                    case INSERT_OK :
                        return "Insertion de '"+source+"' r\ufffdussie" ;
                    case UPDATE_OK :
                        return "Modification de '"+source+"' r\ufffdussie" ;

                    case DELETE_OK :
                        return "Suppression de '"+source+"' r\ufffdussie" ;
                    case SELECT_OK :
                        return "Lecture de '"+source+"' r\ufffdussie" ;


                    case CONNEXION_SERVEUR_BASE_KO :
                        return "Connexion au serveur de la base de donn\ufffde '"+source+"' \ufffdchou\ufffde" ;

                    case CONNEXION_BASE_KO :
                        return "Connexion \ufffd la base de donn\ufffde '"+source+"' \ufffdchou\ufffde" ;

                    case INSERT_KO :
                        return "Insertion de '"+source+"' \ufffdchou\ufffde" ;

                    case UPDATE_KO :
                        return "Modification de '"+source+"' \ufffdchou\ufffde" ;

                    case DELETE_KO :
                        return "Suppression de '"+source+"' \ufffdchou\ufffde" ;

                    case SELECT_KO :
                        return "Lecture de '"+source+"' \ufffdchou\ufffde" ;
                default:
                    // Any other code, such as AUTRE_OK or AUTRE_KO, gets a generic text followed
                    // by the raw code.
                    return " r\ufffdussite ou echec, telle est la question:"+code ;
            }

	}

}
