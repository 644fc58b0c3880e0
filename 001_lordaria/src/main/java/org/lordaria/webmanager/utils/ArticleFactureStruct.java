package org.lordaria.webmanager.utils;

/**
 * Article line of an invoice sent to the shop. Fields: 0 reference, 1 price, 2 quantity,
 * 3 (never filled), 4 designation, 5 tax rate.
 */
public class ArticleFactureStruct extends Struct {

	/** Six slots, all filled so that no field starts null: empty texts, numbers 0. */
	public ArticleFactureStruct(String reference) {
		super(6);

		// on remplit la struct de vide
		setString(0, reference);
		setDouble(1, 0d);
		setDouble(2, 0d);
		setString(3, "");
		setString(4, "");
		setDouble(5, 0d);
	}
}
