package org.lordaria.facturation.actions.fabrication;

// Classe représentant une ligne de l'historique d'une fabrication
public class LigneHistoriqueFabrication
{
  // Date de la fabrication
  protected long dateFabrication;
  // Référence du produit Fabriqué
  protected String refArticle;
  // Libellé du produit fabriqué
  protected String designation;
  // Quantité fabriquée ou constituant consommé
  protected double quantite;
  // Type de l'article (Produit fabriqué ou composant du produit fabriqué)
  protected String type;

 /*****************************************************************************************
  * Définir la date de la fabrication.
  *
  * @param date Date de la fabrication
  *****************************************************************************************
 */
 public void setDateFabrication(long date)
 {
   // The date is stored as the long it is given, with no conversion or range check.
   this.dateFabrication=date;
 }
 /*******************************************************************************************
  * Définir la référence du produit fabriqué.
  *
  * @param ref Référence du produit fabriqué
  *******************************************************************************************
 */
 public void setRefArticle(String ref)
 {
   this.refArticle=ref;
 }
 /*******************************************************************************************
  * Définir la désignation du produit fabriqué.
  *
  * @param designation Désignation du produit fabriqué
  *******************************************************************************************
 */
 public void setDesignation(String designation)
 {
   this.designation=designation;
 }
 /*******************************************************************************************
  * Définir la quantité du produit fabriqué ou du composant.
  *
  * @param quantite Quantité du produit fabriqué ou du composant
  *******************************************************************************************
 */
 public void setQuantite(double quantite)
 {
   // One field serves both cases, so the meaning of this value depends on the type set with
   // setType; any value, including zero or negative, is kept as is.
   this.quantite=quantite;
 }
 /*******************************************************************************************
  * Définir le type de l'article (composant ou article fabriqué).
  *
  * @param type Type de l'article (composant ou article fabriqué)
  *******************************************************************************************
 */
 public void setType(String type)
 {
   // The value is stored unchecked, so nothing here ensures it is one of the two kinds.
   this.type=type;
 }
}
