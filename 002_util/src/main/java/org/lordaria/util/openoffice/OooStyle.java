/*
 * Base for named styles, each rendered as one style:style element, with subclasses supplying the
 * family and the property attributes.
 */
package org.lordaria.util.openoffice;

public abstract class OooStyle 
{

	//--------------------------------------------------------
	
	private String nom; // nom du style
	
	
	public OooStyle(String lenom) 
	{
		nom = lenom;
	}
	
	public String getNomStyle() 
	{
		return nom;
	}
	
 	// retourne le type de style
	public abstract String getFamilleStyle();
	
	// la propriete
	public abstract String getPropriete();
	
	public String toStringOoo() 
	{
		String resultat = "";
		resultat = resultat + "<style:style style:name=\"" + getNomStyle() + "\" style:family=\"" + getFamilleStyle() + "\">";
		// The text from getPropriete goes in unescaped, so it must already be valid attribute
		// markup.
		resultat = resultat + "<style:properties " + getPropriete() + "/>";
		resultat = resultat + "</style:style>";
		return resultat;
	}
}
