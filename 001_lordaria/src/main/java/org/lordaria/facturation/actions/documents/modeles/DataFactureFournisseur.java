package org.lordaria.facturation.actions.documents.modeles;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;

import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.Arrondi;
import org.lordaria.util.tools.StringUtils;

/*
 * Données d'une facture fournisseur (FACTURE_FOURNISSEUR, ARTICLE_FACTURE_FOURNISSEUR et la fiche
 * FICHE_FOURNISSEUR) : le dossier émetteur, le fournisseur, numéro et dates, lignes, ventilation de
 * la TVA et totaux. Comme au transfert des achats, la remise s'applique aux lignes, les frais de
 * port s'y ajoutent avec leur TVA et l'escompte se déduit du TTC.
 */
public class DataFactureFournisseur extends DataDocument {
	protected long dateEcheance;
	protected String fournisseurId;
	protected String raisonSociale;
	protected String adresse;
	protected String compAdresse;
	protected String codePostal;
	protected String ville;
	protected double tRemise=0;
	protected double mRemise=0;
	protected double fraisPort=0;
	protected double tauxTvaPort=0;
	protected double tEscompte=0;
	protected double mEscompte=0;
	protected double totalBase=0;
	protected double totalTVA=0;
	protected double montantTTC=0;
	protected double netAPayer=0;
	private Arrondi arrondi = new Arrondi(2);

	public DataFactureFournisseur(Session session,String idFacture) throws Exception {
		this(session,idFacture,
			"select d.Num_Entier, d.Date_Facture as Date_Doc, d.Echeance, d.Remise, d.Escompte, d.Frais_Port, d.Taux_TVA_Port,"+
			" d.Fournisseur_Id, d.Raison_Sociale, f.Adresse, f.Comp_Adresse, f.Code_Postal, f.Ville"+
			" from %1$s.FACTURE_FOURNISSEUR d, %1$s.FICHE_FOURNISSEUR f where f.Fournisseur_Id=d.Fournisseur_Id and d.Facture_Id=?",
			"select Reference, Designation, Quantite, Prix, Ristourne, Taux_TVA from %1$s.ARTICLE_FACTURE_FOURNISSEUR"+
			" where Facture_Id=? order by Ref_Ligne");
	}

	/**
	 * Lit le document et ses lignes ; %1$s tient la place de la base du dossier dans les requêtes.
	 * @param reqDocument : Num_Entier, Date_Doc, Echeance, Remise, Escompte, Frais_Port, Taux_TVA_Port,
	 * Fournisseur_Id, Raison_Sociale et l'adresse du fournisseur
	 * @param reqLignes : Reference, Designation, Quantite, Prix, Ristourne, Taux_TVA
	 */
	protected DataFactureFournisseur(Session session,String id,String reqDocument,String reqLignes) throws Exception {
		Connection con=session.getConnection(null);
		try {
			String bdd=StringUtils.identifiantSql(session.getCookie().get("BaseDossier"));
			this.emetteur=new Emetteur(session, con);

			PreparedStatement ps=con.prepareStatement(String.format(reqDocument, bdd));
			ps.setString(1, id);
			ResultSet rset=ps.executeQuery();
			rset.next();
			this.numero=rset.getString("Num_Entier");
			this.date=rset.getLong("Date_Doc");
			this.dateEcheance=rset.getLong("Echeance");
			this.tRemise=rset.getDouble("Remise");
			this.tEscompte=rset.getDouble("Escompte");
			this.fraisPort=rset.getDouble("Frais_Port");
			this.tauxTvaPort=rset.getDouble("Taux_TVA_Port");
			this.fournisseurId=rset.getString("Fournisseur_Id");
			this.raisonSociale=rset.getString("Raison_Sociale");
			this.adresse=rset.getString("Adresse");
			this.compAdresse=rset.getString("Comp_Adresse");
			this.codePostal=rset.getString("Code_Postal");
			this.ville=rset.getString("Ville");
			rset.close();
			ps.close();

			ps=con.prepareStatement(String.format(reqLignes, bdd));
			ps.setString(1, id);
			rset=ps.executeQuery();
			while(rset.next()) ventiler(ajouterLigne(rset).montant*(1-this.tRemise/100), rset.getDouble("Taux_TVA"));
			rset.close();
			ps.close();

			if(this.fraisPort!=0) ventiler(this.fraisPort, this.tauxTvaPort);
			Collections.sort(this.vtvas, new ComparateurTva());
			this.mRemise=this.montantBase*this.tRemise/100;
			this.totalBase=this.montantBase-this.mRemise+this.fraisPort;
			for(VentilTVA v:this.vtvas) this.totalTVA+=v.montantTVA;
			this.montantTTC=this.totalBase+this.totalTVA;
			this.mEscompte=arrondi.round(this.montantTTC*this.tEscompte/100);
			this.netAPayer=this.montantTTC-this.mEscompte;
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
