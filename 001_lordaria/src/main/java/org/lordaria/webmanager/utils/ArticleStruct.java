package org.lordaria.webmanager.utils;

/**
 * Shop article, taken as it comes. Field 3: family, field 4: sub-family (TraitementFamilles).
 */
public class ArticleStruct extends Struct {

	public ArticleStruct(Object[] listeBrut) {
		super(listeBrut);
	}
}
