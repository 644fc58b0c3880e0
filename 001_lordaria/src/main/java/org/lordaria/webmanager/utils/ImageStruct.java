/*
 * Holds an image as a three-slot Object array: name, content as base64 text, and size. It is
 * either built from a name and filled in, or wrapped around an array received whole, and
 * getImageStruct hands the array back.
 */
package org.lordaria.webmanager.utils;

public class ImageStruct {

    private final int NOM = 0 ;

    private final int CONTENU = 1;

    private final int TAILLE = 2;

    private final int NB_CHAMPS = 3;

    Object[] image = new Object[NB_CHAMPS] ;
    
    public ImageStruct(String nom){
        image[NOM]=new String(nom);
    }

    public ImageStruct(Object[] imageBrute){
        image=imageBrute;
    }

    public void setContenu(String contenuB64){
        image[CONTENU]=new String(contenuB64);
    }

    public void setTaille(int laTaille){
        image[TAILLE]=new Integer(laTaille);
    }
    
    public String getNom(){
        return ""+image[NOM];
    }

    public String getContenu(){
        return ""+image[CONTENU];
    }

    public int getTaille(){
        // Parses the slot's text form, so a size that was never set reads as "null" and throws
        // NumberFormatException.
        return Integer.parseInt(""+image[TAILLE]);
    }

    public Object[] getImageStruct(){
        return image;
    }

}
