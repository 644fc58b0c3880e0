package org.lordaria.webmanager.utils;

import java.util.Vector;

/**
 * Classe contenant une famille d'article avec ses sous familles
 */
public class Famille {
	// Le num de la famille
	private int numero;
	// Le nom de la famille
	private String nom;
	// Les sous familles, on y met les noms
	private Vector<String> sousFamille ;

	/**
	 * A family starts with one subfamily, so its list is never empty. Names are stored as given,
	 * null included.
	 */
	public Famille(int lenumero,String lenom, String nomSousFamille){
		this.nom=lenom;
		this.numero=lenumero;
		this.sousFamille=new Vector<String>();
		this.sousFamille.add(nomSousFamille);
	}
	
	// Retourne le nom de la famille
	public String getNom(){
		return this.nom;
	}
	
	// Retourne le numero de la famille
	public int getNumero(){
		return this.numero;
	}
	
        /**
             * Methode d'ajout d'une nouvelle sous-famille a la famille.
             *
             * @param nomSousFamille la sous-famille ajoutee
             */
        public void addSousFamille(String nomSousFamille){
            // Appends without checking existSousFamille, so the same name can appear twice.
            this.sousFamille.add(nomSousFamille);
        }

        /**
             * Methode testant l'existence d'une sous-famille dans la famille.
             *
             * @param nomSousFamille la sous-famille a tester
             * @return un booleen valant vrai si la sous-famille existe
             */
        public boolean existSousFamille(String nomSousFamille){
            return this.sousFamille.contains(nomSousFamille);
        }

        // Retourne le num de la sous famille
        public int getNumSousFamille(String nomSousFamille){
            // The number is the insertion position counted from 0, or -1 when the name is absent;
            // with duplicates, the first one counts.
            return this.sousFamille.indexOf(nomSousFamille);
        }


        public Vector<String> getSousFamille(){
            // Returns the live list, so changes made by the caller apply to this family.
            return this.sousFamille;
        }
	
}
