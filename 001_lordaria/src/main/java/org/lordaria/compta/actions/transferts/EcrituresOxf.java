package org.lordaria.compta.actions.transferts;

import java.util.ArrayList;

/**
 * Les écritures lues dans le fichier d'import, dans l'ordre du fichier.
 */
public class EcrituresOxf {

	private ArrayList<EcritureOxf> ecritures = new ArrayList<EcritureOxf>();

	public void addEcriture(EcritureOxf ecriture) {
		ecritures.add(ecriture);
	}

	public EcritureOxf getEcriture(int index) {
		return ecritures.get(index);
	}

	public int getSize() {
		return ecritures.size();
	}

	/** Vrai si chaque écriture est équilibrée. */
	public boolean isStable() {
		boolean stable = true;
		for (int i = 0; i < ecritures.size(); i++) {
			stable = ecritures.get(i).isStable() && stable;
		}
		return stable;
	}

	/** Nombre d'opérations de toutes les écritures. */
	public int getNbOp() {
		int nb = 0;
		for (int i = 0; i < ecritures.size(); i++) {
			nb += ecritures.get(i).getSize();
		}
		return nb;
	}
}
