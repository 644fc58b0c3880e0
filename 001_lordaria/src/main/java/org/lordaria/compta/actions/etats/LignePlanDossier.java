package org.lordaria.compta.actions.etats;

/**
 * Un compte du plan comptable du dossier (COMPTE), tel que DataPlanComptableDossier le lit.
 */
public class LignePlanDossier {
	protected String numCompte;
	protected String intitule;
	protected String type;
	protected String contrepartie;
}
