package org.lordaria.webmanager.utils;

public class PersonneStruct extends Struct {

    private final String VIDE = "";

    /** Position du champ dans la struct. */
    public final int CIV = 0;
    /** Position du champ dans la struct. */
    public final int NOM = 1;

    /** Position du champ dans la struct. */
    public final int PRENOM = 2;

    /** Position du champ dans la struct. */
    public final int ENTREPRISE = 3;

    public final int ADRESSE = 4;
    
    public final int COMPADRESSE = 5;

    public final int ADRESSE3 = 6;

    public final int CP = 7;

    public final int VILLE = 8;

    public final int PAYS = 9;

    public final int CODE_PAYS = 10;

    public final int NB_CHAMPS = 11;

    /**
     * Eleven slots, all set to the empty string so that no field starts null. NB_CHAMPS must match
     * the size passed to super.
     */
    public PersonneStruct() {
        super(11) ;
        
        // on remplit la struct de vide
        for(int i=0; i<NB_CHAMPS; i++){
            setString(i, VIDE);
        }
    }

    public PersonneStruct(Object[] listeBrut) {
        super(listeBrut);
    }

}
