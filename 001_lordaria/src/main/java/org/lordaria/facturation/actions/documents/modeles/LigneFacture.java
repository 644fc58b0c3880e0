/*
 * Holds one printed document line. DocumentStd reads type to choose which columns are filled and
 * to print comments in italics. The base calcSousTotal reads sousTotal for page carry-overs. The
 * constructor sets every text field to "" except unite, so an unset field prints blank. The
 * setters only store values and never recompute montant or sousTotal.
 */
package org.lordaria.facturation.actions.documents.modeles;

/**
 * Ligne d'une facture ou d'une proforma, remplie par DataFacture et DataProforma : article ('A'),
 * commentaire ('C') ou composant de nomenclature ('N'). sousTotal est le cumul des montants des
 * lignes jusqu'à celle-ci.
 */
public class LigneFacture {

	protected char type;
	protected String reference;
	protected String designation;
	protected String unite;
	protected String num_lot;
	protected String couleur;
	protected String taille;
	/**
	 * detail_1, detail_2 and refBL are added under the designation on new lines when not blank,
	 * except on 'N' lines.
	 */
	protected String detail_1;
	protected String detail_2;
	protected String refBL;
	protected double quantite;
	protected double prixUnitaire;
	protected double ristourne;
	protected double prixIndicatif;
	protected double montant;
	/**
	 * Must be the running cumul including this line, since the base calcSousTotal returns it as
	 * is. For example, amounts 10, 20 and 5 give 10, 30 and 35.
	 */
	protected double sousTotal;
	protected int nb_pieces;
	/**
	 * Milliseconds passed to java.sql.Date for printing. A value of 0 prints an empty cell.
	 */
	protected long date_peremption;

	public LigneFacture(){
		this.reference = "";
		this.designation = "";
		this.unite = "U";
		this.num_lot = "";
		this.couleur = "";
		this.taille = "";
		this.detail_1 = "";
		this.detail_2 = "";
		this.refBL = "";
		this.quantite = 0;
		this.prixUnitaire = 0;
		this.ristourne = 0;
		this.prixIndicatif = 0;
		this.montant = 0;
		this.sousTotal = 0;
		this.nb_pieces = 0;
		this.date_peremption = 0;
	}

	public void setType(char type) {
		this.type = type;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public void setDesignation(String designation) {
		this.designation = designation;
	}

	public void setUnite(String unite) {
		this.unite = unite;
	}

	public void setNumLot(String numLot) {
		this.num_lot = numLot;
	}

	public void setCouleur(String couleur) {
		this.couleur = couleur;
	}

	public void setTaille(String taille) {
		this.taille = taille;
	}

	public void setDetail_1(String detail_1) {
		this.detail_1 = detail_1;
	}

	public void setDetail_2(String detail_2) {
		this.detail_2 = detail_2;
	}

	public void setRefBL(String refBL) {
		this.refBL = refBL;
	}

	public void setQuantite(double quantite) {
		this.quantite = quantite;
	}

	public void setPrixUnitaire(double prixUnitaire) {
		this.prixUnitaire = prixUnitaire;
	}

	public void setRistourne(double ristourne) {
		this.ristourne = ristourne;
	}

	public void setPrixIndicatif(double prixIndicatif) {
		this.prixIndicatif = prixIndicatif;
	}

	public void setMontant(double montant) {
		this.montant = montant;
	}

	public void setSousTotal(double sousTotal) {
		this.sousTotal = sousTotal;
	}

	public void setNbPieces(int nbPieces) {
		this.nb_pieces = nbPieces;
	}

	public void setDatePeremption(long datePeremption) {
		this.date_peremption = datePeremption;
	}
}
