package org.lordaria.facturation.actions.documents.modeles;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;

import org.experlog.openeas.api.Session;
import org.lordaria.util.FormatNombre;
import org.lordaria.util.tools.StringUtils;

/*
 * Données d'un bon de livraison (BON_LIVRAISON) pour son bon de préparation : le dossier émetteur,
 * numéro et date, adresse de livraison, lignes (ARTICLE_BON_LIVRAISON, la ligne de commande
 * ARTICLE_COM_CLIENT qu'elles livrent et la désignation de FICHE_ARTICLE) et colis (COLIS et
 * CONTENU_COLIS). Les lignes gardent leur prix et leur TVA (taux de la ligne de commande), que le
 * bon de livraison chiffré imprime.
 */
public class DataBonPreparation extends DataDocument {
	private FormatNombre fQte=new FormatNombre("0.##");
	/** Un texte par colis : son poids, son suivi et son contenu */
	protected ArrayList<String> colis = new ArrayList<String>(2);
	protected double poidsTotal=0;
	protected String nomLiv;
	protected String adresseLiv;
	protected String compAdresseLiv;
	protected String adresse3Liv;
	protected String codePostalLiv;
	protected String villeLiv;
	protected String paysLiv;

	public DataBonPreparation(Session session,String bonId) throws Exception {
		Connection con=session.getConnection(null);
		try {
			String bdd=StringUtils.identifiantSql(session.getCookie().get("BaseDossier"));
			this.emetteur=new Emetteur(session, con);

			PreparedStatement ps=con.prepareStatement("select b.*, coalesce(p.Nom_FR,'') as Pays from "+bdd+".BON_LIVRAISON b"+
					" left join PAYS p on p.Code_Pays=b.Code_Pays_Liv where b.Bon_Id=?");
			ps.setString(1, bonId);
			ResultSet rset=ps.executeQuery();
			rset.next();
			this.numero=rset.getString("Num_Entier");
			this.date=rset.getLong("Date_Liv");
			this.nomLiv=rset.getString("Nom_Liv");
			this.adresseLiv=rset.getString("Adresse_Liv");
			this.compAdresseLiv=rset.getString("Comp_Adresse_Liv");
			this.adresse3Liv=rset.getString("Adresse_3_Liv");
			this.codePostalLiv=rset.getString("CP_Liv");
			this.villeLiv=rset.getString("Ville_Liv");
			this.paysLiv=rset.getString("Pays");
			rset.close();
			ps.close();

			ps=con.prepareStatement("select ac.Reference, coalesce(f.Designation,'') as Designation, ab.Quantite, ac.Prix, ac.Ristourne, ac.Taux_TVA"+
					" from "+bdd+".ARTICLE_BON_LIVRAISON ab join "+bdd+".ARTICLE_COM_CLIENT ac on ac.Ligne_Id=ab.Ref_Ligne"+
					" left join "+bdd+".FICHE_ARTICLE f on f.Article_Id=ac.Reference where ab.Bon_Id=? order by ab.Ref_Ligne");
			ps.setString(1, bonId);
			rset=ps.executeQuery();
			while(rset.next()) ventiler(ajouterLigne(rset).montant, rset.getDouble("Taux_TVA"));
			rset.close();
			ps.close();
			Collections.sort(this.vtvas, new ComparateurTva());

			// Une rangée par contenu de colis, ou une seule pour un colis vide
			ps=con.prepareStatement("select c.Colis_Id, c.Ident_Suivi, c.Poids, ac.Reference, cc.Quantite from "+bdd+".COLIS c"+
					" left join "+bdd+".CONTENU_COLIS cc on cc.Colis_Id=c.Colis_Id left join "+bdd+".ARTICLE_COM_CLIENT ac"+
					" on ac.Ligne_Id=cc.Ref_Ligne where c.Bon_Id=? order by c.Colis_Id, cc.Ref_Ligne");
			ps.setString(1, bonId);
			rset=ps.executeQuery();
			int colisId=0;
			String texte=null;
			String sep="";
			while(rset.next()) {
				if(texte==null||rset.getInt("Colis_Id")!=colisId) {
					if(texte!=null) this.colis.add(texte);
					colisId=rset.getInt("Colis_Id");
					this.poidsTotal+=rset.getDouble("Poids");
					String suivi=rset.getString("Ident_Suivi");
					texte="Colis "+(this.colis.size()+1)+" : "+fQte.get(rset.getDouble("Poids"))+" kg"+(suivi.length()>0?", suivi "+suivi:"");
					sep=" - ";
				}
				if(rset.getString("Reference")!=null) {
					texte+=sep+rset.getString("Reference")+" x "+fQte.get(rset.getDouble("Quantite"));
					sep=", ";
				}
			}
			if(texte!=null) this.colis.add(texte);
			rset.close();
			ps.close();
		}
		catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		finally {
			session.closeConnection(con, null);
		}
	}
}
