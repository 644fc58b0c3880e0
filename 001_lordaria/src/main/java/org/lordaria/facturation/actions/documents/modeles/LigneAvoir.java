package org.lordaria.facturation.actions.documents.modeles;

/**
 * Ligne d'un avoir, remplie par DataAvoir : les mêmes données qu'une ligne de facture (refBL y
 * reste vide).
 */
public class LigneAvoir extends LigneFacture {
}
