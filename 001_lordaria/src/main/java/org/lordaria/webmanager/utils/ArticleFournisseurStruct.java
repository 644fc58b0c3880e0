package org.lordaria.webmanager.utils;

public class ArticleFournisseurStruct extends Struct {

    private final String VIDE = "";

    /** Position du champ dans la struct. */
    public final int REFERENCE = 0;
    /** Position du champ dans la struct. */
    public final int FOURNISSEUR = 1;

    /** Position du champ dans la struct. */
    public final int REFERENCE_FOURNISSEUR = 2;

    public final int NB_CHAMPS = 3;

    /**
     * Three slots, each set to the empty string so that no field starts null.
     */
    public ArticleFournisseurStruct() {
        super(3) ;
        
        // on remplit la struct de vide
        setString(REFERENCE, VIDE);
        setString(FOURNISSEUR, VIDE);
        setString(REFERENCE_FOURNISSEUR, VIDE);
    }

    public ArticleFournisseurStruct(Object[] listeBrut) {
        super(listeBrut);
    }

}
