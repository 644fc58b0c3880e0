package org.lordaria.util.openoffice;

import java.util.Vector;

public class OooLigne 
{

	// La classe d'une ligne
	//   - <table:table-row table:style-name="ro1">
	// une serie de cellules...
	
	Vector<OooCellule> ligne = new Vector<OooCellule>(); // vecteur de cellules
	
	private String style; // reference vers un style
	
	
	/**
	 * cree une ligne vide
	 */
	public OooLigne(OooStyleLigne leStyle)
	{
		style = leStyle.getNomStyle();
	}
	
	
	/**
	 * cree une ligne avec la cellule en premiere colonne...
	 */	
	public OooLigne(OooCellule cellule,OooStyleLigne leStyle)
	{
		ligne.addElement(cellule);
		style = leStyle.getNomStyle();
	}
	
	/**
	* Methode qui ajoute un element a cette ligne
	*/
	public void ajouterCellule(OooCellule cellule) 
	{
		ligne.addElement(cellule);
	}

	public int getNbCellules() 
	{
		return ligne.size();
	}
	
 	public String toStringOoo() 
	{
		String result = "";
		result =result+"<table:table-row table:style-name=\""+style+"\">";		
		for(int p=0; p<ligne.size(); p++) 
		{
			result += ligne.elementAt(p).toStringOoo();
		}
		result = result+"</table:table-row>"; 
		return result;
	}
}
