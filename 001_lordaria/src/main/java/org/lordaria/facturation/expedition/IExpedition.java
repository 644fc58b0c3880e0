/*
 * Contract for exporting a DataExpedition into a named file and reporting the file name.
 */
package org.lordaria.facturation.expedition;

public interface IExpedition 
{
	public void makeExpedition(String exp_path, String fichier, DataExpedition donnees) throws Exception;
	public String getNomFichier();
}
