/*
 * Loads a properties file once at construction and exposes named release entries through getters
 * that read the loaded Properties.
 */
package org.lordaria.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Version 
{
    Properties prop;

    /**
     * Errors opening or reading the file are printed, not thrown, so construction always
     * completes.
     */
    public Version(String fileName) 
    {
        try 
        {
            InputStream istr = new FileInputStream(fileName);
            prop = new Properties();
            prop.load(istr);
        } 
        catch (FileNotFoundException fnfe) 
        {
            fnfe.printStackTrace();
        } 
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }


    public String getVersion() 
    {
        return prop.getProperty("version");
    }

    public String getReleaseName() 
    {
        return prop.getProperty("releasename");
    }

    public String getClientRelease() 
    {
        return prop.getProperty("clientrelease");
    }

    public String getMinRelease() 
    {
        return prop.getProperty("minrelease");
    }

    public String getCurrentRelease() 
    {
        return prop.getProperty("currentrelease");
    }

    /**
     * Maps the OS name by case-insensitive prefix: "linux" and "mac" give "unix-user", "win" gives
     * "windows-firefox", and anything else keeps the lowercased name. Every "<os>" in urlupdate is
     * then replaced; for example, "Windows 10" puts windows-firefox there.
     */
    public String getUrlUpdate(String os)
    {
        String aux = os.toLowerCase();
        if (aux.startsWith("linux"))
        {
            aux = "unix-user";
        }
        else if (aux.startsWith("win"))
        {
            aux = "windows-firefox";
        }
        else if (aux.startsWith("mac"))
        {
            aux = "unix-user";
        }
        return prop.getProperty("urlupdate").replaceAll("<os>",aux);
    }
}
