/*
 * Builds a listing of the general chart of accounts; rows follow the list order, which is Code
 * order as read by DataPlanComptableGeneral, and the file is written once, after the last row.
 */
package org.lordaria.compta.actions.etats;

import org.lordaria.util.listing.ListingFile;
import org.lordaria.util.listing.ListingTabFile;

/**
 * Le plan comptable général en listing : une ligne d'en-tête, puis une ligne par compte.
 */
public class CsvPlanComptableGeneral
{
	public CsvPlanComptableGeneral(String buffer, String fichier, DataPlanComptableGeneral dpc) throws Exception
	{
		ListingFile lf = new ListingTabFile();

		lf.newLine();
		lf.addToLine("Classe");
		lf.addToLine("Compte");
		lf.addToLine("Intitulé");
		lf.addToLine("Niveau");

		for(int i = 0; i < dpc.getNbLignes(); i++)
		{
			LignePlanGeneral lp = dpc.lignes.get(i);

			lf.newLine();
			// The numeric values are turned into text by concatenating them with an empty string.
			lf.addToLine("" + lp.getNumClasse());
			lf.addToLine("" + lp.getCode());
			// Only the label is wrapped in double quotes; the numeric columns are written bare.
			lf.addToLine("\"" + lp.getLibClasse() + "\"");
			lf.addToLine("" + lp.getNiveau());
		}

		lf.write(buffer, fichier, true);
	}
}
