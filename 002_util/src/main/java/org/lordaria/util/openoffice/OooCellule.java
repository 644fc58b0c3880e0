package org.lordaria.util.openoffice;

import java.math.BigDecimal;

public class OooCellule 
{

	// La classe d'une cellule
	//   - <table:table-cell table:style-name="ce1"><text:p>texte</text:p></table:table-cell>
	// une cellule nombre porte aussi table:value-type="float" table:value="..."
	
	private String texte;
	private String valeur; // null pour une cellule texte
	private String style; // reference vers un style
	private int lignesFusion = 1;
	private int colonnesFusion = 1;
	
	public OooCellule(String leTexte, OooStyleCellule leStyle)
	{
		texte = leTexte;
		style = leStyle.getNomStyle();
	}
	
	public OooCellule(double nombre, OooStyleCellule leStyle)
	{
		valeur = BigDecimal.valueOf(nombre).toPlainString();
		texte = valeur;
		style = leStyle.getNomStyle();
	}
	
	/**
	* la cellule s'etend sur lignes x colonnes
	*/
	public void setFusion(int lignes, int colonnes)
	{
		lignesFusion = lignes;
		colonnesFusion = colonnes;
	}
	
	/**
	* Le document est ecrit octet par octet (CreateurOpenOffice), le texte est donc
	* echappe en ASCII : caracteres speciaux XML et accents en references &#N;
	*/
	private static String echapper(String s)
	{
		StringBuilder resultat = new StringBuilder();
		for (char c : s.toCharArray())
		{
			if (c == '&') resultat.append("&amp;");
			else if (c == '<') resultat.append("&lt;");
			else if (c == '>') resultat.append("&gt;");
			else if (c == '"') resultat.append("&quot;");
			else if (c > 0x7F) resultat.append("&#").append((int) c).append(';');
			else resultat.append(c);
		}
		return resultat.toString();
	}
	
 	public String toStringOoo() 
	{
		String result = "<table:table-cell table:style-name=\""+style+"\"";
		if (valeur != null)
		{
			result += " table:value-type=\"float\" table:value=\""+valeur+"\"";
		}
		if (lignesFusion > 1 || colonnesFusion > 1)
		{
			result += " table:number-rows-spanned=\""+lignesFusion+"\" table:number-columns-spanned=\""+colonnesFusion+"\"";
		}
		result += "><text:p>"+echapper(texte)+"</text:p></table:table-cell>";
		for (int c = 1; c < colonnesFusion; c++)
		{
			result += "<table:covered-table-cell/>";
		}
		return result;
	}
}
