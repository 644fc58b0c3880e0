package org.lordaria.facturation.actions.documents.modeles;

import java.util.Comparator;

/*
 * Comparateur chargé de classer les différentes lignes de TVA dans l'ordre croissant des taux
 */
class ComparateurTva implements Comparator<VentilTVA> {
	/**
	 * Sorts VentilTVA entries by tauxTVA ascending; Double.compare gives a total order on doubles.
	 */
	public int compare(VentilTVA o1, VentilTVA o2) {
		return Double.compare(o1.tauxTVA, o2.tauxTVA);
	}
}
