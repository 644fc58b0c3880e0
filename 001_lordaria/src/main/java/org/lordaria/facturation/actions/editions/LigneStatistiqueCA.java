/*
 * Holds one turnover statistic row keyed by a statistics code, with a quantity and HT and TTC
 * totals. The fields start at "" and 0, so an unset row reads as empty rather than null.
 */
package org.lordaria.facturation.actions.editions;

public class LigneStatistiqueCA {
	
	protected String code_stats = "";
	protected double qte = 0;
	protected double total_ht = 0;
	protected double total_ttc = 0;
	
	public void setCodeStats (String code_stats) {
		this.code_stats = code_stats;
	}
	
	public void setQte (double qte) {
		this.qte = qte;
	}
	
	public void setTotal_HT (double total_ht) {
		this.total_ht = total_ht;
	}
	
	public void setTotal_TTC (double total_ttc) {
		this.total_ttc = total_ttc;
	}
}
