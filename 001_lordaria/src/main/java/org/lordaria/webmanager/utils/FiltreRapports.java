package org.lordaria.webmanager.utils;

import java.io.File;
import java.io.FileFilter;

/**
 * Filtre un fichier de rapport par son prefixe.
 */
public class FiltreRapports implements FileFilter {

	private String pref ;

	public FiltreRapports(String prefixe){
		pref=prefixe;
	}

	public boolean accept(File file) {
		String nom=file.getName();
		// Compares the name only, case-sensitive; an empty prefix accepts every file.
		return nom.startsWith(pref);
	}

}
