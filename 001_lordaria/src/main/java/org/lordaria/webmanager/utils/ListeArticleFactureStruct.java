/*
 * Gathers invoice-article structs as their raw arrays and returns them as one Object array in
 * insertion order.
 */
package org.lordaria.webmanager.utils;

import java.util.Vector;

public class ListeArticleFactureStruct{

    Vector liste = new Vector() ;

    public void addArticle(ArticleFactureStruct article){
        liste.add(article.getStruct());
    }

    public Object[] getListeStruct(){
        return liste.toArray();
    }
}
