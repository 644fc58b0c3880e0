/*
 * Builds a listing of the folder's accounts from DataPlanComptableDossier, filling a four-column
 * header row and then four fields per account in list order; the file is written once, at the end.
 */
package org.lordaria.compta.actions.etats;

import org.lordaria.util.listing.ListingFile;
import org.lordaria.util.listing.ListingTabFile;

/**
 * Le plan comptable du dossier en listing : une ligne d'en-tête, puis une ligne par compte.
 */
public class CsvPlanComptableDossier
{
	public CsvPlanComptableDossier(String buffer, String fichier, DataPlanComptableDossier dpc) throws Exception
	{
		ListingFile lf = new ListingTabFile();

		lf.newLine();
		lf.addToLine("Compte");
		lf.addToLine("Intitulé");
		lf.addToLine("Type");
		lf.addToLine("Contrepartie");

		for(int i = 0; i < dpc.getNbLignes(); i++)
		{
			LignePlanDossier lp = dpc.lignes.get(i);

			lf.newLine();
			lf.addToLine(lp.numCompte);
			lf.addToLine("\"" + lp.intitule + "\"");
			lf.addToLine(lp.type);
			// A null counterpart becomes an empty field, so every row still has four columns.
			lf.addToLine(lp.contrepartie == null ? "" : lp.contrepartie);
		}

		lf.write(buffer, fichier, true);
	}
}
