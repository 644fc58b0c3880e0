package org.lordaria.webmanager.utils;

/**
 * Les différentes constantes pour le retour d'informations
 */

public class ConstantesRapport {

        /**OK pour une connexion */
        public final static int CONNEXION_SERVEUR_BASE_OK = 10 ;

        /**OK pour une connexion */
        public final static int CONNEXION_BASE_OK = 11 ;

        /**
         * Success codes are below 100, and each failure code is its success code plus 100.
         * MultiRapports repeats these values and treats any code below 100 as a success.
         */
        public final static int INSERT_OK = 12 ;

        public final static int UPDATE_OK = 13 ;

        public final static int DELETE_OK = 14 ;

        public final static int SELECT_OK = 15 ;

        /**AUTRE OK*/
        public final static int AUTRE_OK = 0 ;

        /**NOK pour une connexion */
        public final static int CONNEXION_SERVEUR_BASE_KO = 110 ;

        /**NOK pour une connexion */
        public final static int CONNEXION_BASE_KO = 111 ;

        public final static int INSERT_KO = 112 ;

        public final static int UPDATE_KO = 113 ;

        public final static int DELETE_KO = 114 ;

        public final static int SELECT_KO = 115 ;


        /**AUTRE NOK*/
        public final static int AUTRE_KO = 200 ;


	public ConstantesRapport() {
	}


}
