package org.lordaria.webmanager.utils;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Helpers of the web-shop updates.
 */
public class ToolsMAJ {

	/** Makes a value safe inside a '...' SQL literal, as Session.sqlEncode does. */
	public static String sqlEncode(String valeur) {
		return valeur.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Appends the line "date [type] message" to the log file aEcrire, or prints it when the update
	 * has no log file (aEcrire null) or the file cannot be written.
	 */
	public static void ecrireLog(String aEcrire, String type, String message) {
		String ligne = new java.sql.Timestamp(System.currentTimeMillis()) + " [" + type + "] " + message;
		if (aEcrire != null) {
			try (FileWriter journal = new FileWriter(aEcrire, true)) {
				journal.write(ligne + "\n");
				return;
			} catch (IOException e) {
				ligne += " (" + e + ")";
			}
		}
		System.out.println(ligne);
	}
}
