/*
 * Loads the data for a report of the current dossier's chart of accounts. The constructor reads
 * the dossier id and the schema name from session cookies, then fills the company header fields
 * from DOSSIER. It then appends one LignePlanDossier per row of that schema's COMPTE table to
 * lignes. The finished instance is handed to the CSV or PDF builders, and getNbLignes gives the
 * number of accounts loaded.
 */
package org.lordaria.compta.actions.etats;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.Arrondi;
import org.lordaria.util.tools.StringUtils;

public class DataPlanComptableDossier {

	private DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
	
	/**
	 * Once the constructor forces the decimal separator to '.', this format writes at most two
	 * decimals, so 2.5 gives "2.5" and 3.0 gives "3".
	 */
	private DecimalFormat numFormatQte = new DecimalFormat("0.##");
	
	protected ArrayList<LignePlanDossier> lignes = new ArrayList<LignePlanDossier>(10);
	protected String raisonSociale;
	protected String adresse;
	protected String codePostal;
	protected String ville;
	protected String tel;
	protected String fax;
	protected String email;
	private Arrondi arrondi = new Arrondi(2);
	

	protected int numClasse;
	protected String libClasse;
	protected int Niveau;
	protected int code;
	

		
	public DataPlanComptableDossier (Session s, String choix)
		{
		super();
			// Any failure, including a null choix, is caught below and only printed. The object
			// can then come back with null company fields and an empty or partial lignes.
			try {
				Connection con = s.getConnection(null);
				String dossierId = s.getCookie().get("Dossier_Id");
				// A table prefix cannot be a bind parameter, so the schema name goes through
				// StringUtils.identifiantSql before it is concatenated into the COMPTE query.
				String base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
				
				decimalFormatSymbols.setDecimalSeparator('.');
				numFormatQte.setDecimalFormatSymbols(decimalFormatSymbols);
								
				//création de la requête renvoyant les infos sur l'entreprise 
				String reqCom = "select * from DOSSIER where Dossier_Id=? ";
				PreparedStatement stt = con.prepareStatement(reqCom);
				stt.setString(1, dossierId);
				ResultSet rset = stt.executeQuery();
				// Only the first matching row is read; if no row matches, the company fields stay
				// null.
				if (rset.next()){
					this.raisonSociale = rset.getString("Raison_Sociale");
					this.adresse = rset.getString("Adresse");
					this.codePostal = rset.getString("Code_Postal");
					this.ville = rset.getString("Ville");
					this.tel = rset.getString("Telephone");
					this.fax = rset.getString("Fax");
					this.email = rset.getString("Email");	
				}	
				
				Statement stt2 = con.createStatement();
				String reqPlan = "select * from "+base+".COMPTE ";
				
				// A choix of "1", "2" or "3" keeps only accounts of type F, C or G. Any other
				// value adds no where clause, so every account is listed.
				if (choix.equals("1"))reqPlan += "where Type_Compte='F' ";
				if (choix.equals("2"))reqPlan += "where Type_Compte='C' ";
				if (choix.equals("3"))reqPlan += "where Type_Compte='G' ";
				
				ResultSet rset2 = stt2.executeQuery(reqPlan);
					
				while(rset2.next()){
					LignePlanDossier lp = new LignePlanDossier();
					
					lp.numCompte = rset2.getString("Numero_Compte");
					lp.intitule = rset2.getString("Intitule");
					lp.type = rset2.getString("Type_Compte");
					lp.contrepartie = rset2.getString("Contrepartie");
					lignes.add(lp);
				}
				rset.close();
				stt.close();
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
