/*
 * Writes the shipment lines of a DataExpedition to a listing file, with one line of fifteen fields
 * per shipment, most of them quoted and with French accented letters stripped. makeExpedition
 * builds all lines in a ListingTabFile, then writes them once under the given path and name, and
 * getNomFichier supplies a name from the current time.
 */
package org.lordaria.facturation.expedition;

import org.lordaria.util.listing.ListingFile;
import org.lordaria.util.listing.ListingTabFile;
import org.lordaria.util.tools.DateTime;

/**
 * Export des commandes à expédier
 * Format chronopost en csv
 * 
 */
public class CsvExportChronopost implements IExpedition{
	


	@Override
	public void makeExpedition(String exp_path, String fichier, DataExpedition dataExpe) throws Exception {

		ListingFile listing = new ListingTabFile();

		// Lines are read by index up to this count, so it must not exceed the size of
		// dataExpe.lignes.
		int nbLignes = dataExpe.getNbLignes();
		for(int i = 0 ; i < nbLignes ; i++)
		{
			LigneExpedition ligneExpe = dataExpe.lignes.get(i);

			listing.newLine();
			listing.addToLine("\""+purgeSpecialChars(ligneExpe.num_entier)+"\"");
			listing.addToLine("\"\"");
			listing.addToLine("\""+purgeSpecialChars(ligneExpe.nom_liv)+"\"");
			listing.addToLine("\""+purgeSpecialChars(ligneExpe.adresse_liv)+"\"");
			listing.addToLine("\""+purgeSpecialChars(ligneExpe.comp_adresse_liv)+"\"");
			listing.addToLine("\""+purgeSpecialChars(ligneExpe.adresse_3_liv)+"\"");
			listing.addToLine("\""+purgeSpecialChars(ligneExpe.CP_liv)+"\"");
			listing.addToLine("\""+purgeSpecialChars(ligneExpe.ville_liv)+"\"");
			listing.addToLine("\""+purgeSpecialChars(ligneExpe.code_pays_liv)+"\"");
			listing.addToLine("\""+purgeSpecialChars(ligneExpe.tel_inter_liv)+"\"");
			// Only the door code is purged, and infos_liv is appended unchanged after a space.
			listing.addToLine("\""+purgeSpecialChars(ligneExpe.code_porte_liv)+" "+ligneExpe.infos_liv+"\"");
			listing.addToLine("\""+purgeSpecialChars(ligneExpe.email_inter_liv)+"\"");
			listing.addToLine("\""+purgeSpecialChars(ligneExpe.ref_commande)+"\"");
			// The weight is written unquoted and unpurged, in its plain string form.
			listing.addToLine(""+ligneExpe.poids);
			// Civility and name are joined with a space before purging, so both go into one field.
			listing.addToLine("\""+purgeSpecialChars(ligneExpe.civ_inter_liv+" "+ligneExpe.nom_inter_liv)+"\"");

		}

		listing.write(exp_path, fichier, true);

	}

	@Override
	public String getNomFichier() {
		// The name is built as day-month-year_hour-minute-second plus .txt, so two exports made in
		// the same second get the same name.
		return DateTime.formatTime(System.currentTimeMillis(), "dd-MM-yyyy_HH-mm-ss")+".txt";
	}

	/**
	 * Replaces each listed lowercase accented letter with the plain letter at the same position
	 * and copies every other character, so "crèche" becomes "creche", and a null source throws.
	 */
	public String purgeSpecialChars(String source)
	{

		StringBuffer result = new StringBuffer();

		int index=-1;
		char current_char=0;
		// chaque caractère de chars_src est remplacé par celui de même rang dans chars_dst
		String chars_src="\u00e0\u00e2\u00e4\u00e9\u00e8\u00ea\u00eb\u00ee\u00ef\u00f4\u00f6\u00f9\u00fb\u00fc\u00e7";
		String chars_dst="aaaeeeeiioouuuc";

		for (int i=0;i<source.length();i++)
		{
			current_char= source.charAt(i);
			// indexOf gives -1 for unlisted characters, so uppercase letters such as É are kept as
			// they are.
			index=chars_src.indexOf(current_char);

			if (index!=-1) result.append(chars_dst.charAt(index));
			else result.append(current_char);
		}
		
		return result.toString();
	}


}
