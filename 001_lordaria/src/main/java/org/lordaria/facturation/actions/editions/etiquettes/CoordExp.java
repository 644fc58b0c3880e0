/*
 * Holds a name, address, complement, postcode, town, phone and fax, exposed through getters.
 */
package org.lordaria.facturation.actions.editions.etiquettes;

public class CoordExp
{
    protected String nom;
    protected String adresse;
    protected String compAdresse;
    protected String cp;
    protected String ville;
    /**
     * Phone and fax start as empty strings, which the five-argument constructor keeps. The
     * seven-argument constructor overwrites them with whatever it is given, null included.
     */
    protected String tel = "";
    protected String fax = "";


    public CoordExp(String nom, String adresse, String compAdresse, String cp, String ville, String tel, String fax)
    {
        this.fax = fax;
        this.tel = tel;

        this.nom = nom;
        this.adresse = adresse;
        this.compAdresse = compAdresse;
        this.cp = cp;
        this.ville = ville;
    }

    public CoordExp(String nom, String adresse, String compAdresse, String cp, String ville)
    {
        this.nom = nom;
        this.adresse = adresse;
        this.compAdresse = compAdresse;
        this.cp = cp;
        this.ville = ville;
    }

    public String getNom() { return nom; }
    public String getAdresse() { return adresse; }
    public String getCompAdresse() { return compAdresse; }
    public String getCP() { return cp; }
    public String getVille() { return ville; }
    public String getTel() { return tel; }
    public String getFax() { return fax; }
}
