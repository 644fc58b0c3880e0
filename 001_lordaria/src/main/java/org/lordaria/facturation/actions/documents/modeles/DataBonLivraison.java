package org.lordaria.facturation.actions.documents.modeles;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.experlog.openeas.api.Session;

/*
 * Données d'un bon de livraison : celles de son bon de préparation, plus la ventilation de la TVA
 * des lignes (taux de la ligne de commande) et les totaux, que le bon chiffré imprime.
 */
public class DataBonLivraison extends DataBonPreparation {
	protected ArrayList<VentilTVA> vtvas = new ArrayList<VentilTVA>(2);
	protected double totalTVA=0;
	protected double montantTTC=0;

	public DataBonLivraison(Session session,String bonId) {
		super(session,bonId);
		try {
			Connection con=session.getConnection(null);
			String bdd=session.getCookie().get("BaseDossier");
			PreparedStatement ps=con.prepareStatement("select ac.Taux_TVA, sum(ab.Quantite*ac.Prix*(1-ac.Ristourne/100)) as Base_Montant"+
					" from "+bdd+".ARTICLE_BON_LIVRAISON ab, "+bdd+".ARTICLE_COM_CLIENT ac where ab.Bon_Id=? and ac.Ligne_Id=ab.Ref_Ligne"+
					" group by ac.Taux_TVA order by ac.Taux_TVA");
			ps.setString(1, bonId);
			ResultSet rset=ps.executeQuery();
			while(rset.next()) {
				VentilTVA v=new VentilTVA(rset.getDouble("Base_Montant"), rset.getDouble("Taux_TVA"));
				this.vtvas.add(v);
				this.totalTVA+=v.montantTVA;
			}
			rset.close();
			ps.close();
			session.closeConnection(con, null);
			this.montantTTC=this.montantBase+this.totalTVA;
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
