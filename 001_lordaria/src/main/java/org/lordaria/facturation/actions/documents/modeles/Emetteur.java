package org.lordaria.facturation.actions.documents.modeles;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.experlog.openeas.api.Session;

/*
 * Le dossier émetteur des documents d'achat et de livraison, du rapport de mise à jour des tarifs et
 * du palmarès des fournisseurs : coordonnées, monnaie de tenue et mentions légales de DOSSIER, logo
 * du dossier et Logo_Adr de PARAM_DOSSIER (le logo tient lieu d'adresse).
 */
public class Emetteur {
	public String raisonSociale;
	public String adresse;
	public String compAdresse;
	public String codePostal;
	public String ville;
	public String tel;
	public String fax;
	public String email;
	public String web;
	public String typeSociete;
	public double capital;
	public String siren;
	public String rcs;
	public String tvaIntra;
	public String monnaie;
	public String urlLogo;
	public boolean logoAdr=false;

	public Emetteur(Session session,Connection con) throws SQLException {
		String idDossier=session.getCookie().get("Dossier_Id");
		this.urlLogo=session.getAppConfiguration().get("lordaria.absdir")+"/logos/"+idDossier+".jpg";

		PreparedStatement ps=con.prepareStatement("select * from DOSSIER where Dossier_Id=?");
		ps.setString(1, idDossier);
		ResultSet rset=ps.executeQuery();
		rset.next();
		this.raisonSociale=rset.getString("Raison_Sociale");
		this.adresse=rset.getString("Adresse");
		this.compAdresse=rset.getString("Comp_Adresse");
		this.codePostal=rset.getString("Code_Postal");
		this.ville=rset.getString("Ville");
		this.tel=rset.getString("Telephone");
		this.fax=rset.getString("Fax");
		this.email=rset.getString("Email");
		this.web=rset.getString("Site_Web");
		this.typeSociete=rset.getString("Type_Societe");
		this.capital=rset.getDouble("Montant_Capital");
		this.rcs=rset.getString("Ville_RCS");
		this.tvaIntra=rset.getString("Num_TVA_Intra");
		this.monnaie=rset.getString("Monnaie_Tenue");
		// SIREN : les neuf premiers chiffres du SIRET, par groupes de trois
		String siret=rset.getString("Num_SIRET");
		this.siren=(siret.length()>=9?siret.substring(0, 3)+" "+siret.substring(3, 6)+" "+siret.substring(6, 9):siret);
		rset.close();
		ps.close();

		ps=con.prepareStatement("select Logo_Adr from PARAM_DOSSIER where Dossier_Id=?");
		ps.setString(1, idDossier);
		rset=ps.executeQuery();
		if(rset.next()) this.logoAdr=(rset.getInt("Logo_Adr")==1);
		rset.close();
		ps.close();
	}
}
