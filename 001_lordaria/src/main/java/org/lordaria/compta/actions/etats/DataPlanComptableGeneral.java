/*
 * Loads, in one pass over a session connection, the current folder's identity (name, address,
 * phone, fax, e-mail) from DOSSIER and every row of PLAN_COMPTABLE. CsvPlanComptableGeneral and
 * PdfPlanComptableGeneral read the protected fields and the lignes list directly, so this
 * constructor must finish before either of them is built.
 */
package org.lordaria.compta.actions.etats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.experlog.openeas.api.Session;

/**
 * Le plan comptable général (table PLAN_COMPTABLE de la base centrale) et l'en-tête du dossier,
 * lus comme DataPlanComptableDossier les lit.
 */
public class DataPlanComptableGeneral {

	protected ArrayList<LignePlanGeneral> lignes = new ArrayList<LignePlanGeneral>(10);
	protected String raisonSociale;
	protected String adresse;
	protected String codePostal;
	protected String ville;
	protected String tel;
	protected String fax;
	protected String email;

	public DataPlanComptableGeneral (Session s)
		{
		super();
			try {
				Connection con = s.getConnection(null);
				// The folder is chosen by the Dossier_Id cookie of the session.
				String dossierId = s.getCookie().get("Dossier_Id");

				//création de la requête renvoyant les infos sur l'entreprise 
				PreparedStatement stt = con.prepareStatement("select * from DOSSIER where Dossier_Id=? ");
				stt.setString(1, dossierId);
				ResultSet rset = stt.executeQuery();
				// With no matching DOSSIER row, the identity fields stay null.
				if (rset.next()){
					this.raisonSociale = rset.getString("Raison_Sociale");
					this.adresse = rset.getString("Adresse");
					this.codePostal = rset.getString("Code_Postal");
					this.ville = rset.getString("Ville");
					this.tel = rset.getString("Telephone");
					this.fax = rset.getString("Fax");
					this.email = rset.getString("Email");	
				}	
				rset.close();
				stt.close();

				// No filter is applied, so the list holds the whole table, sorted by Code; that
				// order is the print order of both the listing and the PDF.
				PreparedStatement stt2 = con.prepareStatement("select * from PLAN_COMPTABLE order by Code");
				ResultSet rset2 = stt2.executeQuery();
				while(rset2.next()){
					LignePlanGeneral lp = new LignePlanGeneral();
					lp.setNumClasse(rset2.getInt("Num_Classe"));
					lp.setLibClasse(rset2.getString("Lib_Classe"));
					lp.setNiveau(rset2.getInt("Niveau"));
					lp.setCode(rset2.getInt("Code"));
					lp.setCodePlan(rset2.getInt("Code_Plan"));
					lignes.add(lp);
				}
				rset2.close();
				stt2.close();
				s.closeConnection(con,null);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	
	public int getNbLignes ()
	{
		return lignes.size();
	}
	
}
