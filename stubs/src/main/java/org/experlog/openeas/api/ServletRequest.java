package org.experlog.openeas.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the OpenEAS application server's request: the page's parameters, and the values
 * an Action hands back to the page.
 */
public class ServletRequest {

    private final Map<String, String> parametres = new LinkedHashMap<String, String>();
    private final Map<String, String> ajouts = new LinkedHashMap<String, String>();

    public ServletRequest(Map<String, String> parametres)
    {
        this.parametres.putAll(parametres);
    }

    public String getParameter(String nom)
    {
        return parametres.get(nom);
    }

    public void addParameter(String nom, String valeur)
    {
        ajouts.put(nom, valeur);
    }

    public Map<String, String> getAjouts()
    {
        return ajouts;
    }
}
