package org.lordaria.facturation.actions.majtarifs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.experlog.openeas.api.Session;
import org.lordaria.facturation.actions.documents.modeles.Emetteur;
import org.lordaria.util.tools.DateTime;
import org.lordaria.util.tools.StringUtils;

/**
 * The client-specific prices (CLIENT_ARTICLE) of one article, before and after a tariff update,
 * for PdfMajTarifsSpec. A specific price is the article's purchase price times a coefficient. With
 * element 4 the purchase price becomes valeur and each coefficient is kept; with any other element
 * each coefficient becomes valeur and the purchase price is kept. TTC is at the article's VAT rate
 * and the margin is HT less the purchase price. Nothing is written.
 */
public class DataMajTarifs
{
	//Attributs
	protected ArrayList<LigneTarifSpecifique> lignesTarifsSpecifiques = new ArrayList<LigneTarifSpecifique>(10);
	protected int element;

	protected String dossierId;
	protected String raisonSociale;
	protected String dateCourante;
	protected String adresse;
	protected String compAdresse;
	protected String codePostal;
	protected String ville;
	protected String typeSociete;
	protected String rcs;
	protected String siren;
	protected String tvaIntra;
	protected double capital;

	//Constructeurs
	public DataMajTarifs(Session s, String article, int element, double valeur) throws Exception
	{
		this.element = element;
		Connection con = s.getConnection(null);
		String base = StringUtils.identifiantSql(s.getCookie().get("BaseDossier"));
		dossierId = s.getCookie().get("Dossier_Id");
		dateCourante = DateTime.formatTime(System.currentTimeMillis(), "dd/MM/yyyy");

		Emetteur e = new Emetteur(s, con);
		raisonSociale = e.raisonSociale;
		adresse = e.adresse;
		compAdresse = e.compAdresse;
		codePostal = e.codePostal;
		ville = e.ville;
		typeSociete = e.typeSociete;
		rcs = e.rcs;
		siren = e.siren;
		tvaIntra = e.tvaIntra;
		capital = e.capital;

		PreparedStatement ps = con.prepareStatement("select ca.Client_Id, fc.Raison_Sociale, ca.Tarif, fa.Prix_Achat, coalesce(t.Taux_TVA,0) as Taux_TVA"
				+" from "+base+".CLIENT_ARTICLE ca join "+base+".FICHE_ARTICLE fa on fa.Article_Id=ca.Article_Id"
				+" left join "+base+".FICHE_CLIENT fc on fc.Client_Id=ca.Client_Id"
				+" left join "+base+".TAUX_TVA t on t.Code_TVA=fa.Code_TVA"
				+" where ca.Article_Id=? order by ca.Client_Id");
		ps.setString(1, article);
		ResultSet rset = ps.executeQuery();
		while (rset.next())
		{
			LigneTarifSpecifique lts = new LigneTarifSpecifique();
			double prixAchat = rset.getDouble("Prix_Achat");
			double tauxTVA = rset.getDouble("Taux_TVA");
			lts.setRefArticle(article);
			lts.setRefClient(rset.getString("Client_Id"));
			lts.setRaisonSociale(rset.getString("Raison_Sociale"));
			lts.setTauxTVA(tauxTVA);
			lts.setAncPrixAchat(prixAchat);
			lts.setAncPrixHT(rset.getDouble("Tarif"));
			lts.setAncCoeff(lts.ancPrixHT / prixAchat);
			lts.setNvPrixAchat(element == 4 ? valeur : prixAchat);
			lts.setNvCoeff(element == 4 ? lts.ancCoeff : valeur);
			lts.setNvPrixHT(lts.nvPrixAchat * lts.nvCoeff);
			lts.setAncPrixTTC(lts.ancPrixHT * (1 + tauxTVA/100));
			lts.setNvPrixTTC(lts.nvPrixHT * (1 + tauxTVA/100));
			lts.setAncMarge(lts.ancPrixHT - lts.ancPrixAchat);
			lts.setNvMarge(lts.nvPrixHT - lts.nvPrixAchat);
			lignesTarifsSpecifiques.add(lts);
		}
		ps.close();
		s.closeConnection(con, null);
	}

	public int getNbLignesTarifsSpec()
	{
		return lignesTarifsSpecifiques.size();
	}
}
