package org.lordaria.webmanager.utils;

/**
 * Invoice sent to the shop. Fields: 0 shop order id, 1 amount incl. tax, 2 tax, 3 shipping,
 * 4 discount, 5 invoice number, 6 date (ms), 7 payment mode, 8 shop client id,
 * 9 person (PersonneStruct), 10 numero, 11 articles (ListeArticleFactureStruct).
 */
public class FactureStruct extends Struct {

	/**
	 * Twelve slots, all filled so that no field starts null: empty texts, amounts and date 0, an
	 * empty person and no article.
	 */
	public FactureStruct() {
		super(12);

		// on remplit la struct de vide
		for (int i : new int[] {0, 5, 7, 8, 10}) {
			setString(i, "");
		}
		for (int i = 1; i <= 4; i++) {
			setDouble(i, 0d);
		}
		setLong(6, 0);
		setStruct(9, new PersonneStruct().getStruct());
		setStruct(11, new Object[0]);
	}
}
