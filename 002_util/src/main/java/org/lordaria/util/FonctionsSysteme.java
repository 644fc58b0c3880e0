package org.lordaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FonctionsSysteme {
    /*-----------------------------------------------------------------------------   
    * static public void creerDossierSiInexistant(String dossier)                 *
    * Description : ajout du Dossier si et seulement si il est absent             *
    * in: 'dossier' est le chemin relatif du dossier                              *
    * out: NEANT                                                                  *
    *----------------------------------------------------------------------------*/
    static public void creerDossierSiInexistant(String dossier){
        try{
            File Dossier = new File (dossier);
            if (!Dossier.exists()){
                Dossier.mkdir();
            }
        } catch (Exception e){
            System.out.println("[FonctionsSystemes.creerDossierSiInexistant]ERREUR:"+ e);
        }
    } // creerDossierSiInexistant
    
    /*-----------------------------------------------------------------------------   
    * static public void copier(File source,File dest)                            *
    * Description : Effectue une copie d'un Fichier indique par le chemin relatif *
    * une seconde copie sera effectuee dans le chemin dest                        *
    *                                                                             *
    * in: 'source' est le chemin relatif du fichier source                        *
    * in: 'dest' le chemin relatif du fichier dest                                *
    * out: NEANT                                                                  *
    *----------------------------------------------------------------------------*/
    static public void copier(File source,File dest){
        try {
            FileInputStream inStream = new FileInputStream(source);
            FileOutputStream outStream = new FileOutputStream(dest);

            while (inStream.available() > 0){
                outStream.write(inStream.read());
            }
            inStream.close();
            outStream.close();
        } catch (Exception e) {
            System.out.println("[FonctionsSystemes.copier] ERREUR" + e);
        }
    } // copier
}
