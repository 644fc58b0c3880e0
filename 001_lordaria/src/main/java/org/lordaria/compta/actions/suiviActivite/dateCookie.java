/*
 * Parses a "month,year" string: "3,2024" gives mois 3 and annee 2024, and any other number of
 * parts leaves both 0.
 */
package org.lordaria.compta.actions.suiviActivite;

public class dateCookie {
	
	int mois;
	int annee;
	
	public dateCookie(String laDate){
		String [] deuxParties= laDate.split(",");
		mois=0;
		annee=0;
		if( deuxParties.length == 2){
			mois=Integer.parseInt(deuxParties[0]);
			annee=Integer.parseInt(deuxParties[1]);
			
		}
	}
	
	public int getMois(){
		return mois;
	}
	
	public int getAnnee(){
		return annee;
	}

}
