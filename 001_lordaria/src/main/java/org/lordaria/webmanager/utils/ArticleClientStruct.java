package org.lordaria.webmanager.utils;

public class ArticleClientStruct extends Struct {

    private final String VIDE = "";

    /** Position du champ dans la struct. */
    public final int REFERENCE = 0;
    /** Position du champ dans la struct. */
    public final int CLIENT = 1;

    /** Position du champ dans la struct. */
    public final int TARIF = 2;

    /** Nombre de champs dans la struct. */
    public final int NB_CHAMPS = 3;

    /**
     * Three slots, all filled so that no field starts null: empty reference and client, tariff 0.
     */
    public ArticleClientStruct() {
        super(3) ;
        
        // on remplit la struct de vide
        setString(REFERENCE, VIDE);
        setString(CLIENT, VIDE);
        setDouble(TARIF, 0d);
    }

    public ArticleClientStruct(Object[] listeBrut) {
        super(listeBrut);
    }

}
