/*
 * Holds one IDEP line. DataExportIdep fills it through the setters, and GenExportIdep reads the
 * fields directly within the package, writing them in its column order. Its numeric fields are
 * rounded only at output.
 */
package org.lordaria.facturation.actions.idep;

//Classe contenant une ligne de l'IDEP (valeurs en euros, masse en kg)
public class LigneExportIdep
{
  protected String provenanceDestination;
  /**
   * Written with 2 decimals, rounded half up, with a decimal comma: 12.345 gives "12,35".
   */
  protected double valeur;
  protected String referenceProduit;
  /**
   * Written in the NGP9 column, right after the product reference, which goes in NC8.
   */
  protected String codeNGP9;
  protected String libelleProduit;
  /**
   * Written with 3 decimals: 1.2345 gives "1,235".
   */
  protected double masseNette;
  protected double valeurStatistique;
  /**
   * Written with 3 decimals, like the net mass.
   */
  protected double unitesSupplementaires;
  protected String paysOrigine;
  protected String numTVAPartenaire;
  protected String refFacture;
  protected String codeDevise;
  /**
   * This value and valeurStatDevise are written with 2 decimals, next to codeDevise.
   */
  protected double valeurDevise;
  protected double valeurStatDevise;

  /**
   * The setters store their argument as given, with no check or rounding.
   */
  public void setProvenanceDestination(String provenanceDestination) {this.provenanceDestination=provenanceDestination;}
  public void setValeur(double valeur) {this.valeur=valeur;}
  public void setReferenceProduit(String referenceProduit) {this.referenceProduit=referenceProduit;}
  public void setCodeNGP9(String codeNGP9) {this.codeNGP9=codeNGP9;}
  public void setLibelleProduit(String libelleProduit) {this.libelleProduit=libelleProduit;}
  public void setMasseNette(double masseNette) {this.masseNette=masseNette;}
  public void setValeurStatistique(double valeurStatistique) {this.valeurStatistique=valeurStatistique;}
  public void setUnitesSupplementaires(double unitesSupplementaires) {this.unitesSupplementaires=unitesSupplementaires;}
  public void setPaysOrigine(String paysOrigine) {this.paysOrigine=paysOrigine;}
  public void setNumTVAPartenaire(String numTVAPartenaire) {this.numTVAPartenaire=numTVAPartenaire;}
  public void setRefFacture(String refFacture) {this.refFacture=refFacture;}
  public void setCodeDevise(String codeDevise) {this.codeDevise=codeDevise;}
  public void setValeurDevise(double valeurDevise) {this.valeurDevise=valeurDevise;}
  public void setValeurStatDevise(double valeurStatDevise) {this.valeurStatDevise=valeurStatDevise;}
}
