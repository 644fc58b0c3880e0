package org.lordaria.webmanager.utils;

public class ClientStruct extends Struct {

    private final String VIDE = "";

    /** Position du champ dans la struct. */
    public final int ID = 0;
    /** Position du champ dans la struct. */
    public final int EMAIL = 1;

    /** Position du champ dans la struct. */
    public final int TEL = 2;

    /** Position du champ dans la struct. */
    public final int FAX = 3;

    public final int PERSONNE = 4;

    public final int PASS = 5;

    public final int CLIENTID = 6;

    public final int REMISE_WEB = 7;
    public final int ACTIF = 8;

    public final int TARIF = 9;

    public final int LISTE_ARTICLE_CLIENT = 10;

    public final int NB_CHAMPS = 11;

    /**
     * Eleven slots. Strings default to empty, with discount "0", active "1" and tariff "5".
     * PERSONNE holds the array of an empty PersonneStruct, and LISTE_ARTICLE_CLIENT is left unset.
     */
    public ClientStruct() {
        super(11) ;

        PersonneStruct pers = new PersonneStruct();
        
        // on remplit la struct de vide
        setString(ID, VIDE);
        setString(EMAIL, VIDE);
        setString(TEL, VIDE);
        setString(FAX, VIDE);
        setString(PASS, VIDE);
        setString(CLIENTID, VIDE);
        setString(REMISE_WEB, "0");
        setString(ACTIF, "1");

        // Tarif par défaut
        setString(TARIF, "5");


        setStruct(PERSONNE, pers.getStruct()) ;

    }

    public ClientStruct(Object[] listeBrut) {
        super(listeBrut);
    }

}
