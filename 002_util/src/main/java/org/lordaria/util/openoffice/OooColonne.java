package org.lordaria.util.openoffice;

public class OooColonne 
{

	private String style; // reference vers un style
	private String styleCellule = "Default"; // default par defaut...

	
	
	/**
	*  La classe des colonnes...
	*     - <table:table-column table:style-name="co1" table:default-cell-style-name="Default"/>
	*   Une colonne a besoin d'un style, le nom est stocke
	*      ex style: co2
	*   Elle a egalement besoin d'un style par defaut pour les cellules, le
	*   nom est stocke egalement...
	*/
		public OooColonne(OooStyleColonne leStyleDeLaColonne )
	{
			style = leStyleDeLaColonne.getNomStyle();
	}
	
	/**
	*   Retourne "la definition skelete"
	*/
		public String toStringOoo()
	{
		return "<table:table-column table:style-name=\""+style+"\""+
												" table:default-cell-style-name=\""+styleCellule+"\"/>";
	}
}
