package org.lordaria.webmanager.utils;

import java.util.HashMap;
import java.util.Vector;

/**
 * Groups article rows into families in first-seen order, each family collecting its sub-families.
 */
public class TraitementFamilles {

	private Vector<String> familleVersNumero;
	private HashMap<String, Famille> familles;

	/**
	 * Traitement des familles etc.
	 * 
	 * @param listeArticles
	 */
	public TraitementFamilles(Object[] listeArticles) {
		familleVersNumero = new Vector<String>();
		familles = new HashMap<String, Famille>();

		int indexFamilleEnCours = 0;
		for (int i = 0; i < listeArticles.length; i++) {
			Object[] unArticle = (Object[]) listeArticles[i];
			ArticleStruct unArticleStruct = new ArticleStruct(unArticle);

			// champ 3 : famille, champ 4 : sous-famille
			String familleTemp = unArticleStruct
			.getSqlString(3, 40);
			// Names are compared after SQL encoding and cutting to 40 characters, so names
			// differing only after that point merge into one family.
			String sousFamilleTemp = unArticleStruct.getSqlString(
							4, 40);

			if (!familleVersNumero.contains(familleTemp)) {
				// Family numbers start at 1, while getFamilleAt takes a 0-based position.
				indexFamilleEnCours++;

				familleVersNumero.add(familleTemp);
				Famille fam = new Famille(indexFamilleEnCours, familleTemp,
								sousFamilleTemp);
				familles.put(familleTemp, fam);
			} else {
				// la famille existe deja
				Famille famTemp = familles.get(familleTemp);

				if (!famTemp.existSousFamille(sousFamilleTemp)) {
					// la sous-famille n existe pas ...
					// on dit carrement qu on ajoute la sous-famille a la
					// famille
					famTemp.addSousFamille(sousFamilleTemp);
				}
			}

		}
	}

	public int getNbFamilles() {
		return familles.size();
	}

	/**
	 * i is the 0-based insertion position. Out of range throws.
	 */
	public Famille getFamilleAt(int i) {
		String nomFamille = familleVersNumero.elementAt(i);
		return familles.get(nomFamille);
	}
}
