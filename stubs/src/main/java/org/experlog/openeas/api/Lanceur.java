package org.experlog.openeas.api;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the OpenEAS application server's part in running an Action, which the host
 * cannot be had here to do: reads the settings file host.properties (lordaria.absdir, jdbc.url,
 * jdbc.user, jdbc.password, and the session's cookies as cookie.NAME), creates the session and a
 * request from the name=value arguments, runs the Action named first, and prints its result and
 * each value it handed back. The run then ends as a request ends in the host: the files the Action
 * wrote stay, even those it marked deleteOnExit (the host removes them only when it shuts down).
 * Usage: Lanceur ClasseAction [nom=valeur ...]
 */
public class Lanceur {

    public static void main(String[] args) throws Exception
    {
        Properties reglages = new Properties();
        try (Reader lecteur = new InputStreamReader(new FileInputStream(System.getProperty("lordaria.host", "host.properties")),
                StandardCharsets.UTF_8))
        {
            reglages.load(lecteur);
        }
        ServletRequest requete = lancer(reglages, args);
        for (Map.Entry<String, String> ajout : requete.getAjouts().entrySet())
        {
            System.out.println(ajout.getKey() + "=" + ajout.getValue());
        }
        // the request ends here, not the host: halt skips the shutdown clean-up (deleteOnExit),
        // so what the Action wrote stays for the user to read
        System.out.flush();
        Runtime.getRuntime().halt(0);
    }

    public static ServletRequest lancer(Properties reglages, String[] args) throws Exception
    {
        Map<String, String> cookie = new HashMap<String, String>();
        for (String cle : reglages.stringPropertyNames())
        {
            if (cle.startsWith("cookie."))
            {
                cookie.put(cle.substring("cookie.".length()), reglages.getProperty(cle));
            }
        }
        return lancer(new Session("lanceur", new AppConfiguration(reglages), cookie), args);
    }

    /** Runs the Action named by args[0] in the given session, with the name=value arguments that follow. */
    public static ServletRequest lancer(Session session, String[] args) throws Exception
    {
        Map<String, String> parametres = new HashMap<String, String>();
        for (int i = 1; i < args.length; i++)
        {
            int egal = args[i].indexOf('=');
            parametres.put(args[i].substring(0, egal), args[i].substring(egal + 1));
        }
        ServletRequest requete = new ServletRequest(parametres);

        Action action = (Action) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        System.out.println("service: " + action.service(session, requete, null));
        return requete;
    }
}
