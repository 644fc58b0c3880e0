/*
 * Wraps a DecimalFormat that uses '.' for decimals and a space for thousands in groups of three.
 * Grouping starts off unless the second constructor enables it; it can be toggled later, or the
 * pattern replaced, before doubles or numeric strings are formatted.
 */
package org.lordaria.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Description : classe permettant le format d'un nombre
 * (separateur decimal '.', separateur de milliers ' ')
 */
public class FormatNombre 
{
    DecimalFormat numFormat;

    public FormatNombre(String pattern)
    {
        numFormat = new DecimalFormat(pattern);

        // The symbols start from the default locale and only the two separators are overridden, so
        // other symbols such as the minus sign still follow the locale.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator(' ');
        numFormat.setDecimalFormatSymbols(dfs);
        numFormat.setGroupingSize(3);
        numFormat.setGroupingUsed(false);
    }

    public FormatNombre(String pattern, boolean grouping)
    {
        numFormat = new DecimalFormat(pattern);

        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        dfs.setGroupingSeparator(' ');
        numFormat.setDecimalFormatSymbols(dfs);
        numFormat.setGroupingSize(3);
        // With pattern "#,##0.00" and grouping true, 1234567.891 formats as "1 234 567.89".
        numFormat.setGroupingUsed(grouping);
    }
    
    public String setGrouping() 
    {
        setUseGrouping(true);
        return "True";
    }

    public String unsetGrouping() 
    {
        setUseGrouping(false);
        return "False";
    }

    public void setUseGrouping(boolean grouping) 
    {
        numFormat.setGroupingUsed(grouping);
    }

    public void setPattern(String pattern) 
    {
        numFormat.applyPattern(pattern);
    }


    public String get(double nombre) 
    {
        return numFormat.format(nombre);
    }

    /**
     * Text that does not parse as a double, such as "n/a", is returned unchanged; a null argument
     * makes parseDouble throw NullPointerException, which this catch does not handle.
     */
    public String getNombre(String nombre) 
    {
        try
        {
            return numFormat.format(Double.parseDouble(nombre));
        } 
        catch (NumberFormatException nfe)
        {
            return nombre;
        }
    }
}
