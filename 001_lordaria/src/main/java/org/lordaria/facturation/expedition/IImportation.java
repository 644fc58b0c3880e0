/*
 * Contract for an import run given a session and an import path.
 */
package org.lordaria.facturation.expedition;

import org.experlog.openeas.api.Session;

public interface IImportation 
{
	public void makeImportation(Session s, String imp_path) throws Exception;
}
