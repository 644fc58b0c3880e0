/*
 * Holds one commercial calculation rule: the commission type and base, the brand, family,
 * sub-family and article it targets, the quantity mode and base, and its list of Tranche brackets.
 * The constructor stores its arguments as given and derives hasTranches from the brackets.
 */
package org.lordaria.facturation.commerciaux;

import java.util.ArrayList;

/**
 * Classe représentant une règle de calcul commercial
 */
public class Regle {

	public String typeCommission;
	public String baseCalcul;

	public String marque;
	public String famille;
	public String sousFamille;
	public String article;

	public String modeCalculQte;
	public String baseCalculQte;

	public ArrayList<Tranche> tranches;
	/**
	 * False only for a single bracket with both bounds at 0, so [0,0,5] gives false while
	 * [0,100,5], two brackets or an empty list give true.
	 */
	public boolean hasTranches;

	public Regle(String typeCommission, String baseCalcul, String marque, String famille, String sousFamille, String article, String modeCalculQte, String baseCalculQte, ArrayList<Tranche> tranches){
		this.typeCommission = typeCommission;
		this.baseCalcul = baseCalcul;
		this.marque = marque;
		this.famille = famille;
		this.sousFamille = sousFamille;
		this.article = article;
		this.modeCalculQte = modeCalculQte;
		this.baseCalculQte = baseCalculQte;
		this.tranches = tranches;

		// paliers présents sauf si tranche unique aux bornes nulles
		this.hasTranches = tranches.size() != 1 || tranches.get(0).binf != 0 || tranches.get(0).bsup != 0;
	}
}
