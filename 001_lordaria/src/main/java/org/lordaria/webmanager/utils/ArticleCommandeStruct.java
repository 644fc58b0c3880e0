package org.lordaria.webmanager.utils;

/**
 * Article line of a shop order, taken as it comes (ListeArticleComStruct).
 */
public class ArticleCommandeStruct extends Struct {

	public ArticleCommandeStruct(Object[] listeBrut) {
		super(listeBrut);
	}
}
