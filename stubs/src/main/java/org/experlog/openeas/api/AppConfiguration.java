package org.experlog.openeas.api;

import java.util.Properties;

/**
 * Stand-in for the OpenEAS application server's configuration: the values of the settings file.
 */
public class AppConfiguration {

    private final Properties valeurs;

    public AppConfiguration(Properties valeurs)
    {
        this.valeurs = valeurs;
    }

    public String get(String cle)
    {
        return valeurs.getProperty(cle);
    }
}
