package org.lordaria.facturation;

import java.util.Calendar;

/**
 *
 * Classe utilisee pour calculer la date d'echeance d'une facture ou d'un reglement. 
 * Le type d'echeance (TypeReg) peut etre normale (N) : date de la facture ou du reglement + un nombre de jours (DelaiReg),
 * de fin de mois (F) : dernier jour du mois, decale d'un mois par tranche de 30 jours de DelaiReg,
 * ou a jour fixe (L) : jour JourReg du mois suivant, decale d'un mois par tranche de 30 jours de DelaiReg
 * 
 * A vérifier : Les dates de reférences (dateRef) sont elles toutes bien à 00:00:00 ?
 */
public class CalcDateEcheance {
	
	/**
	 * getEcheance reuses this one calendar for every call, so calls on one instance must not
	 * overlap.
	 */
	private Calendar c=Calendar.getInstance();
	private String typeReg;
	private int delaiReg, jourReg;
	
	/**
	 * Un objet CalcDateEcheance est construit avec différents parametres de calcul.
	 * Ces parametres peuvent ensuite être modifiés et lorsque la methode {@link #getEcheance(long)} est 
	 * appelée, elle utilise les parametres actuels, en prenant la date passée en parametre comme date de reference.
	 * 
	 * @param typeReg: N, F ou L
	 * @param delaiReg nombre de jours ; pour F et L, chaque tranche de 30 jours ajoute un mois
	 * @param jourReg jour du mois si L
	 */
	public CalcDateEcheance (String typeReg, int delaiReg, int jourReg) {
		this.typeReg=typeReg;
		this.delaiReg=delaiReg;
		this.jourReg=jourReg;
	}

	/**
	 * Retourne la date d'echeance d'apres la dateRef passée en parametre selon les parametres actuels.
	 * 
	 * @param dateRef date à prendre en reference en long.
	 * @return la date calculee en long
	 */
	public long getEcheance(long dateRef) {
		c.setTimeInMillis(dateRef);
		int year= c.get(Calendar.YEAR);
		int month= c.get(Calendar.MONTH);
		int day= c.get(Calendar.DAY_OF_MONTH);
		
		// The fields are read before clear(). clear() also drops the time of day, so every result
		// falls at midnight of the computed date.
		c.clear();
		
		if (typeReg.equalsIgnoreCase("N")) {	//date = date de la facture + un nombre de jours (DelaiReg)	
			// The calendar is lenient by default, so a day past month end rolls over: 25 January
			// plus 10 gives 4 February.
			c.set(year,month,day+delaiReg);
		} else {
			// Integer division: 29 days gives 0 months, 45 gives 1, 60 gives 2.
			int nbMoisSup = delaiReg / 30;	// un mois de plus par tranche de 30 jours
			
			// Any other non-null typeReg leaves the cleared calendar unset, and the epoch date is
			// returned.
			if (typeReg.equalsIgnoreCase("F")) {	//echeance au dernier jour du mois, apres nbMoisSup mois
				// Day 1 is set first so the month shift cannot spill; a month past 11 rolls into
				// the next year (15 November plus 60 days gives 31 January).
				c.set(year,month+nbMoisSup,1);		
				c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
			} else if (typeReg.equalsIgnoreCase("L")) {	//échéance au jour JourReg du mois suivant, apres nbMoisSup mois
				c.set(year,month+nbMoisSup+1,1);
				int maxJour=c.getActualMaximum(Calendar.DAY_OF_MONTH);
				// jourReg is capped at the month length: 31 in February gives 28 or 29.
				c.set(Calendar.DAY_OF_MONTH,((jourReg<maxJour)?jourReg:maxJour));
			}
		}
		return (c.getTimeInMillis());
	}
	

	/**
	 * Défini le nouveau type de reglement/echéance positionné en paramètre
	 * 
	 * @param typeReg: N, F ou L
	 */
	public void setTypeReg (String typeReg) {
		this.typeReg=typeReg;
	}

	/**
	 * Défini le nombre de jours entre la date de reference et la date d'échéance. 
	 * 
	 * @param delaiReg nombre de jours ; pour F et L, chaque tranche de 30 jours ajoute un mois
	 */
	public void setDelaiReg (int delaiReg) {
		this.delaiReg=delaiReg;
	}

	/**
	 * Défini le jour du mois utilise si typeReg vaut L. 
	 * 
	 * @param jourReg jour du mois si L
	 */
	public void setJourReg (int jourReg) {
		this.jourReg=jourReg;
	}
}
