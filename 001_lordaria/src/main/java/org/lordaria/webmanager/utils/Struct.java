/*
 * Stores a record as a fixed array of values addressed by integer slot, written through typed
 * setters and read back through getters that rebuild each type from the value's string form.
 * Setters taking an object skip null, leaving the slot as it was. The SQL getters pass the text
 * through ToolsMAJ.sqlEncode, and toString lists every slot that way.
 */
package org.lordaria.webmanager.utils;

public class Struct {
	/**
	 * Shared with the caller when given through the array constructor or setStruct(Object[]), so
	 * writes land in that array.
	 */
	private Object[] liste;

	public Struct(int nbChamps) {
		this.liste = new Object[nbChamps];
	}

	public Struct(Object[] listeBrut) {
		liste = listeBrut;
	}

	// P U B L I C S

	public void setStruct(int type, Object[] valeur) {
		if (valeur != null) {
			liste[type] = valeur;
		}
	}

	public void setStruct(Object[] valeur) {
		if (valeur != null) {
			liste = valeur;
		}
	}

	public void setString(int type, String valeur) {
		if (valeur != null) {
			liste[type] = valeur;
		}
	}

	public void setDouble(int type, Double valeur) {
		if (valeur != null) {
			liste[type] = new Double(valeur.doubleValue());
		}
	}

	public void setLong(int type, long valeur) {
		liste[type] = new Long(valeur);
	}

	public void setInteger(int type, int valeur) {
		liste[type] = new Integer(valeur);
	}

	public void setBoolean(int type, Boolean valeur) {
		if (valeur != null) {
			liste[type] = new Boolean(valeur.booleanValue());
		}
	}

	public Object[] getStruct(int type) {
		return (Object[]) liste[type];
	}

	public String getSqlString(int type) {

		return ToolsMAJ.sqlEncode("" + liste[type]);
	}

	public String getSqlString(int type, int max) {
		// Truncation is applied before encoding: with max 40, a 50-character value returns its
		// first 40 characters, encoded. An unset field throws here.
		return ToolsMAJ.sqlEncode((max > liste[type].toString().length()) ? liste[type]
						.toString() : liste[type].toString().substring(0, max));
	}

	public String getString(int type) {
		// Concatenation turns an unset slot into the text null instead of throwing.
		return "" + liste[type];
	}

	public String getString(int type, int max) {
		// Unlike getString(int), an unset slot throws here.
		return (max > liste[type].toString().length()) ? liste[type]
						.toString() : liste[type].toString().substring(0, max);
	}

	public double getDouble(int type) {
		// A slot holding a non-numeric value, or unset, throws NumberFormatException.
		return Double.parseDouble("" + liste[type]);
	}

	public int getInteger(int type) {
		return Integer.parseInt("" + liste[type]);
	}

	public boolean getBoolean(int type) {
		return Boolean.parseBoolean("" + liste[type]);
	}

	public Object[] getStruct() {
		return liste;
	}
	
	@Override
	public String toString(){
		String rep="[ ";
		for(int i=0;i<=liste.length-1;i++){
			rep=rep+i+" : "+getSqlString(i)+" \n";
		}
		rep+=" ]";
		return rep;
	}
}
