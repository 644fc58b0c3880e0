/*
 * Writes the stock lines held in a DataEtatStock as a tab-separated listing. The listing has one
 * header row, then one row per article. Designation and brand are wrapped in double quotes, and
 * every number is turned into text with its decimal point replaced by a comma.
 */
package org.lordaria.facturation.actions.editions;

import org.lordaria.util.listing.ListingFile;
import org.lordaria.util.listing.ListingTabFile;

public class CsvEtatStock
{
	private DataEtatStock des;

	public CsvEtatStock(String buffer, String fichier, DataEtatStock des) throws Exception
	{
		this.des = des;
		ListingFile lf = new ListingTabFile();

		lf.newLine();
		lf.addToLine("Référence");
		lf.addToLine("Désignation");
		lf.addToLine("Marque");
		lf.addToLine("Valeur totale");
		lf.addToLine("Valeur unitaire");
		lf.addToLine("Stock réel");
		lf.addToLine("Stock disponible");
		lf.addToLine("Stock virtuel");

		int nbLignes = des.getNbLignes();

		for(int i = 0; i < nbLignes; i++)
		{
			LigneEtatStock les = des.lignes.get(i);

			lf.newLine();
			lf.addToLine(les.numero);
			lf.addToLine("\"" + les.designation + "\"");
			lf.addToLine("\"" + les.marque + "\"");
			// Total value is unit value times real stock, e.g. 2.5 × 4.0 = 10.0, written as
			// "10,0".
			lf.addToLine(("" + (les.valorisation * les.reel)).replaceAll("\\.", ","));
			lf.addToLine(("" + les.valorisation).replaceAll("\\.", ","));
			lf.addToLine(("" + les.reel).replaceAll("\\.", ","));
			lf.addToLine(("" + les.dispo).replaceAll("\\.", ","));
			lf.addToLine(("" + les.virtuel).replaceAll("\\.", ","));
		}

		lf.write(buffer, fichier, true);
	}
}
