/*
 * Groups OperationOxf items under one journal code and date, kept in insertion order. addOp
 * appends, getOp and getSize read them back, and isStable checks that the entry balances.
 */
package org.lordaria.compta.actions.transferts;

import java.util.ArrayList;

public class EcritureOxf {

	private String codeJournal;
	private long dateEcriture;
	private ArrayList<OperationOxf> operations;
	
	
	public EcritureOxf(String codeJournal, long dateEcriture) {
		super();
		this.operations = new ArrayList<OperationOxf>();
		this.codeJournal = codeJournal;
		this.dateEcriture = dateEcriture;
	}
	
	public String getCodeJournal() {
		return codeJournal;
	}
	
	public long getDateEcriture() {
		return dateEcriture;
	}
	
	public void addOp(OperationOxf operationOxf){
		operations.add(operationOxf);
	}
	
	public OperationOxf getOp(int index){
		return operations.get(index);
	}
	
	public int getSize(){
		return operations.size();
	}
	
	/**
	 * Sums debit and credit over all operations into ints. On a mismatch it prints the journal,
	 * date and both totals before returning false, and an empty entry counts as balanced.
	 */
	public boolean isStable(){
		int debit=0,credit=0;
		for (int i=0;i<operations.size();i++){
			debit+=this.getOp(i).getMontantD();
			credit+=this.getOp(i).getMontantC();
		}
		if (debit != credit){
			System.out.println("CJ: " + codeJournal + " Date : " + dateEcriture + " Debit : " + debit + " Credit : " + credit);
		}
		return debit == credit;
	}
}
