/*
 * Collects shipping lines for validated delivery notes in the schema named by the session's
 * BaseDossier cookie. The constructor runs one query over those notes. For each note it looks up
 * either the web order or the business record, plus the note's summed article weight, and stores
 * the results in instance fields. It then calls ajouterLigne, which combines those fields with the
 * current note row into a LigneExpedition. The per-note fields are shared state, valid only
 * between their assignment in the loop and the next ajouterLigne call.
 */
package org.lordaria.facturation.expedition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.experlog.openeas.api.Session;

/**
 * Builds one shipping line per validated delivery note while it is constructed. Any exception
 * outside ajouterLigne is printed and passed on to the caller.
 */
public class DataExpedition
{
    /**
     * Filled in query order by ajouterLigne; the capacity of 10 is only a sizing hint.
     */
    protected ArrayList<LigneExpedition> lignes = new ArrayList<LigneExpedition>(10);
    /**
     * Accepted shipping modes for web orders, bound as parameters 2 onward of the web order query;
     * an empty array applies no mode filter.
     */
    protected String[] expediteur;
	/**
	 * When set, notes already present in the COLIS table are left out.
	 */
	protected boolean colis;
	/**
	 * web and affaire together pick the notes: web alone keeps notes with a web order, affaire
	 * alone keeps those without, and both or neither add no such condition.
	 */
	protected boolean web;
	protected boolean affaire;

	protected String refCommande;
	protected String clientId;
	protected String civInterLiv;
	protected String nomInterLiv;
	protected String telInterLiv;
	protected String emailInterLiv;
	protected String codePorteLiv;
	protected String codePaysLiv;
	/**
	 * Summed gross weight of the current note's stock lines, clamped later to 0.1 through 999.9.
	 */
	protected double poids;
	protected String compteClient;
	protected String codeProduit;
	/**
	 * Per-note relay values, reset at the start of each loop pass so a relay note cannot carry its
	 * values into the next note.
	 */
	protected boolean relaisColis;
	protected String numRelaisColis;
	protected String nomRelaisColis;
	protected String nomPrenomDestFinal;
	protected String numTelDestFinal;
    
	public DataExpedition(Session s, String periode, String numClient, long debutPeriode, long finPeriode, String[] expediteur, boolean colis, boolean web, boolean affaire) throws SQLException
	{
		Connection con=s.getConnection(null);
		try
		{
			Statement stt=con.createStatement();
			// Quoted schema name prefixed to most tables; PAYS, CIVILITE and UTILISATEUR are
			// queried without it.
			String base=identifiantSQL(con, s.getCookie().get("BaseDossier"));
			this.compteClient = numClient;
			this.expediteur = expediteur;
			this.colis=colis;
			this.web=web;
			this.affaire=affaire;
			
			// Sélection des bons de livraison
			String bons="select bl.*, p.Nom_FR from " + base + ".BON_LIVRAISON bl, PAYS p where bl.Code_Pays_Liv=p.Code_Pays and bl.Commande_Id=0 and";
			// A or M adds only a lower date bound, dd adds the range from debutPeriode up to but
			// excluding finPeriode, and any other value adds no date condition. Each fragment ends
			// with "and" so the fixed tail closes the clause.
			if (periode.equals("A") || periode.equals("M"))
				bons+=" bl.Date_Liv>="+debutPeriode+" and ";
			else if (periode.equals("dd"))
				bons+=" bl.Date_Liv>="+debutPeriode+" and bl.Date_Liv<"+finPeriode+" and ";
			if (web && !affaire)
				bons += " bl.Com_Web_id!=0 and ";
			else if (affaire && ! web)
				bons += " bl.Com_Web_id=0 and ";
			if (colis)
				bons+=" bl.Bon_Id not in (select Bon_Id from "+base+".COLIS) and ";
			// Keeps only notes in state V whose Num_Entier differs from a fixed literal; the order
			// by sets the order of the lines.
			bons+=" bl.Num_Entier!='non g\ufffdn\ufffdr\ufffd' and bl.Etat='V' order by bl.Num_Entier";
			ResultSet rset=stt.executeQuery(bons);
			
			// Préparation des requêtes
			String requeteCW="select c.Civ_Courte as Civ_Courte_Liv, cw.Com_Web_Id, cw.Com_Site_Id, cw.Client_Web_Id, cw.Tel_Inter_Liv, cw.Email_Inter_Liv, cw.Code_Porte, cw.Code_Pays_Liv, cw.Mode_Expedition, cw.Nom_Inter_Liv, cw.Societe_Liv, cw.Societe_Client, cw.Nom_Inter, cw.Prenom_Inter, cw.Tel_Inter from "+base+".COMMANDE_WEB cw, CIVILITE c where cw.Civ_Inter_Liv=c.Civ_Id and cw.Com_Web_Id=?";
			// Example: with two modes the clause becomes (cw.Mode_Expedition=? or
			// cw.Mode_Expedition=?), bound as parameters 2 and 3.
			if (expediteur.length > 0) 
			{
				requeteCW += "  and ";
				requeteCW += "(cw.Mode_Expedition=?";
				for (int i=1; i < expediteur.length; i++) 
					requeteCW += " or cw.Mode_Expedition=?";
				requeteCW += ")";
			}
			// The mode parameters are bound once and keep their values across executions; only
			// parameter 1 is rebound per note.
			PreparedStatement psInfosSupCW=con.prepareStatement(requeteCW);
			// Modes d'expédition : paramètres 2 et suivants, le paramètre 1 étant la commande web
			for (int i=0; i < expediteur.length; i++)
				psInfosSupCW.setString(i+2, expediteur[i]);
			String requeteA="select c.Civ_Courte as Civ_Courte_Liv, a.Affaire_Id, a.Num_Entier, a.Client_Id, u.Login as Login_Createur, a.Code_Pays_Liv, a.Tel_Inter_Liv, a.Email_Inter_Liv, a.Nom_Inter_Liv from "+base+".AFFAIRE a, CIVILITE c, UTILISATEUR u where a.Util_C=u.Utilisateur_Id and a.Civ_Inter_Liv=c.Civ_Id and a.Affaire_Id=?";
			PreparedStatement psInfosSupA=con.prepareStatement(requeteA);

			// Both weight queries sum gross weight times delivered quantity over stock lines
			// (Type_Ligne S) of one note. One joins through the web order lines, the other through
			// the customer order lines.
			String requeteABLCW="select sum(f.Poids_Brut* abl.Quantite) as poids from "+base+".FICHE_ARTICLE f, " + base+".ARTICLE_BON_LIVRAISON abl ";
			requeteABLCW+=", " + base+".ARTICLE_COMMANDE_WEB acw ";
			requeteABLCW+="where ";
			requeteABLCW+="f.Article_Id = acw.Article_Id and acw.Detail_Id = abl.Ref_Ligne_Web and Type_Ligne='S' and ";
			requeteABLCW+="abl.Bon_Id=?";

			String requeteABLA="select sum(f.Poids_Brut* abl.Quantite) as poids from "+base+".FICHE_ARTICLE f, " + base+".ARTICLE_BON_LIVRAISON abl ";
			requeteABLA+=", " + base+".ARTICLE_COM_CLIENT acc ";
			requeteABLA+="where ";
			requeteABLA+="f.Article_Id = acc.Reference and Type_Ligne='S' and acc.Ligne_Id = abl.Ref_Ligne and ";
			requeteABLA+="abl.Bon_Id=?";

			PreparedStatement psInfosSupABLCW=con.prepareStatement(requeteABLCW);
			PreparedStatement psInfosSupABLA=con.prepareStatement(requeteABLA);
			
			// Génération des lignes
			while (rset.next())
			{
				relaisColis = false;
				numRelaisColis="";
				nomRelaisColis="" ;
				nomPrenomDestFinal="";
				numTelDestFinal="";
				
				// Notes with a positive web order id take the web branch; all others are handled
				// as business notes.
				if (rset.getInt("Com_Web_Id")>0)
				{
					psInfosSupCW.setString(1,rset.getString("Com_Web_Id"));
					ResultSet rsISCW=psInfosSupCW.executeQuery();
					// If no web order row matches, for instance because its mode is not in
					// expediteur, the note yields no line.
					if (rsISCW.next())
					{
						// récupération du poids
						poids = 0.0;
						psInfosSupABLCW.setInt(1, rset.getInt("Bon_Id"));
						ResultSet rsISABLCW=psInfosSupABLCW.executeQuery();
						// A sum over no rows is SQL NULL, which getDouble reports as 0;
						// ajouterLigne later raises it to 0.1.
						if (rsISABLCW.next())
							poids = rsISABLCW.getDouble("poids");
						
						refCommande = rsISCW.getString("Com_Site_Id");
						clientId = rsISCW.getString("Client_Web_Id");
						emailInterLiv = rsISCW.getString("Email_Inter_Liv");
						codePorteLiv = rsISCW.getString("Code_Porte");
						codePaysLiv = rsISCW.getString("Code_Pays_Liv");
						// A relay delivery switches the product code from J to JD and takes the
						// relay number from Nom_Inter_Liv fitted to 5 characters.
						relaisColis = rsISCW.getString("Mode_Expedition").equals("TNTRelais");
						codeProduit = relaisColis ? "JD" : "J";
						civInterLiv = rsISCW.getString("Civ_Courte_Liv");
						nomInterLiv = rsISCW.getString("Nom_Inter_Liv");
						telInterLiv = rsISCW.getString("Tel_Inter_Liv");
						numRelaisColis = relaisColis ? formaterChaine(rsISCW.getString("Nom_Inter_Liv"),5) : "";
						nomRelaisColis = relaisColis ? rsISCW.getString("Societe_Liv") : "";
						if (relaisColis)
						{
							// The final recipient is the name fitted to 17 plus a space plus the
							// first name fitted to 12 (30 characters). When the name is empty, it
							// is the client company fitted to 17.
							if (!rsISCW.getString("Nom_Inter").equals(""))
								nomPrenomDestFinal = formaterChaine(rsISCW.getString("Nom_Inter"), 17) + " " + formaterChaine(rsISCW.getString("Prenom_Inter"),12);
							else
								nomPrenomDestFinal = formaterChaine(rsISCW.getString("Societe_Client"), 17);
						}
						else
							nomPrenomDestFinal = "";

						numTelDestFinal = relaisColis ? formaterTel(rsISCW.getString("Tel_Inter")) : "";

						ajouterLigne(rset);
					}
				}
				else
				{
					// récupération du poids
					poids = 0.0;
					psInfosSupABLA.setInt(1, rset.getInt("Bon_Id"));
					ResultSet rsISABLA=psInfosSupABLA.executeQuery();
					if (rsISABLA.next())
						poids = rsISABLA.getDouble("poids");

					// récupération des autres
					psInfosSupA.setString(1,rset.getString("Affaire_Id"));
					ResultSet rsISA=psInfosSupA.executeQuery();
					rsISA.next();
					refCommande = rsISA.getString("Num_Entier");
					clientId = rsISA.getString("Client_Id");
					civInterLiv = rsISA.getString("Civ_Courte_Liv");
					nomInterLiv = rsISA.getString("Nom_Inter_Liv");
					telInterLiv = rsISA.getString("Tel_Inter_Liv");
					emailInterLiv = rsISA.getString("Email_Inter_Liv");
					codePorteLiv = "";
					codePaysLiv = rsISA.getString("Code_Pays_Liv");
					codeProduit = "J";

					ajouterLigne(rset);
				}
			}
			rset.close();
			stt.close();
		}
		catch (Exception e)
		{ e.printStackTrace(); throw e;}
		finally
		{ s.closeConnection(con, null);}
	}

	/**
	 * Wraps a name in the driver's identifier quote string, doubling any quote inside it; with a
	 * double quote, my"db becomes "my""db". A null name, or the blank quote string JDBC returns
	 * when quoting is unsupported, leaves the name as is.
	 */
	private static String identifiantSQL(Connection con, String nom) throws SQLException
	{
		String q = con.getMetaData().getIdentifierQuoteString();
		if (nom == null || q == null || q.trim().length() == 0)
			return nom;
		return q + nom.replace(q, q + q) + q;
	}

	/**
	 * Must be called while rset is on the note whose per-note fields were just set. Any exception
	 * is printed and only that line is skipped, so the loop continues.
	 */
	public void ajouterLigne(ResultSet rset)
	{
		try
		{
			LigneExpedition le = new LigneExpedition();
			le.setNumEntier( rset.getString("Num_Entier") );
			// For relay notes the name becomes a fixed label, the address line carries the relay
			// name and the note's own address moves to the complement line.
			le.setNomLiv( relaisColis ? "RELAIS COLIS" : rset.getString("Nom_Liv") );
			le.setAdresseLiv( relaisColis ? nomRelaisColis : rset.getString("Adresse_Liv") );
			le.setCompAdresseLiv( relaisColis ? rset.getString("Adresse_Liv") : rset.getString("Comp_Adresse_Liv") );
			le.setAdresse3Liv( rset.getString("Adresse_3_Liv") );
			le.setCPLiv( rset.getString("CP_Liv") );
			le.setVilleLiv( rset.getString("Ville_Liv") );
			le.setPaysLiv( rset.getString("Nom_FR") );
			le.setCivInterLiv( civInterLiv );
			le.setNomInterLiv( nomInterLiv );
			le.setTelInterLiv( telInterLiv );
			le.setEmailInterLiv( emailInterLiv );
			le.setCodePorteLiv( codePorteLiv );
			le.setInfosLiv( "" );
			le.setCompteClient( compteClient );
			le.setTypeExpedition( 'C' );
			// Clamp example: 0.0 gives 0.1, 12.5 stays 12.5, 1500 gives 999.9.
			le.setPoids( poids < 0.1 ? 0.1 : ( poids < 999.9 ? poids : 999.9 ) );
			le.setRefClient( rset.getString("Num_Entier") );
			le.setRefCommande( refCommande );
			le.setValeurDeclaree( 0.00 );
			le.setNbColis( 1 );
			// Relay notes are addressed by relay number, others by client identifier.
			le.setCodeDestinataire( relaisColis ? numRelaisColis : clientId );
			le.setCodePaysLiv(codePaysLiv);
			le.setCodeProduit( codeProduit );
			le.setInstruction(relaisColis ? nomPrenomDestFinal : "");
			le.setCompInstruction( relaisColis ? numTelDestFinal : "" );
			// Example: a 9-character civility and name is padded to 13, then two spaces and a
			// 10-character phone follow, 25 characters in all.
			le.setZoneUtilisateur( formaterChaine(civInterLiv + " " + nomInterLiv, 13)+"  "+formaterTel(telInterLiv) );
			le.setMontantReglement( 0.00 );
			le.setDateDepartColis("");
			le.setNomExpediteur("");
			le.setAdresseExpediteur("");
			le.setCompAdresseExpediteur("");
			le.setCPExpediteur("");
			le.setVilleExpediteur("");
			le.setCodePaysExpediteur("");
			
			lignes.add(le);
		}
		catch (Exception e)
		{e.printStackTrace();}
	}

	/**
	 * Pads with trailing spaces or truncates so the result has exactly longueur_max characters:
	 * (AB, 5) gives AB plus three spaces, (ABCDEFG, 5) gives ABCDE. A null chaine throws
	 * NullPointerException.
	 */
	public String formaterChaine(String chaine, int longueur_max)
	{
		String nouv_chaine = chaine;
		if (nouv_chaine.length() < longueur_max)
			for (int i=nouv_chaine.length(); i<longueur_max; i++)
				nouv_chaine += " ";
		else
			nouv_chaine = nouv_chaine.substring(0,longueur_max);
		return nouv_chaine;
	}

	/**
	 * Keeps only the digits 0 to 9, then fits them to 10 characters: 01.23.45.67.89 gives
	 * 0123456789, and a 12-digit number loses its last two digits.
	 */
	public String formaterTel(String chaine)
	{
		String nouv_chaine="";
		for (int i=0; i<chaine.length(); i++)
			if (chaine.charAt(i) >= '0' && chaine.charAt(i) <= '9') 
				nouv_chaine += chaine.charAt(i);
		return formaterChaine(nouv_chaine,10);
	}

	/**
	 * Returns the internal list itself, so a caller's changes affect this object.
	 */
	public ArrayList<LigneExpedition> getLignes()
	{
		return lignes;
	}
	
	public int getNbLignes()
	{
		return lignes.size();
	}
}
