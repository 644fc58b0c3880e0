/*
 * Runs a SQL script from the application's database/mysql folder over a session connection,
 * prefixing inserted and created tables with the schema named in the request. The script is read
 * line by line, and each statement runs once the accumulated text ends with a semicolon.
 */
package org.lordaria.util.actions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.regex.Matcher;

import org.experlog.openeas.api.Action;
import org.experlog.openeas.api.AppConfiguration;
import org.experlog.openeas.api.ServletRequest;
import org.experlog.openeas.api.Session;
import org.lordaria.util.tools.StringUtils;

public class ExecuteSql extends Action {

    public boolean serverSide()
    {
        return true;
    }

    public boolean service(Session s, ServletRequest r, Object info) throws Exception
    {
        String nomBase = r.getParameter("NomBase");
        // quoteReplacement makes any '$' or '\' in the prefix literal when it is used as a
        // replaceAll replacement.
        String insertBase = Matcher.quoteReplacement("insert into " + StringUtils.identifiantSql(nomBase) + ".");
        String createBase = Matcher.quoteReplacement("create table " + StringUtils.identifiantSql(nomBase) + ".");

        String nomScript = r.getParameter("NomScript");
        
        // These match only lower-case keywords separated by one or more spaces; for example,
        // "create table t (id int);" becomes "create table <base>.t (id int);".
        String insertRegexp = "insert +into +";
        String createRegexp = "create +table +";

        AppConfiguration ac = s.getAppConfiguration();

        String dossierScripts = ac.get("lordaria.absdir") + "/database/mysql/";
        String cheminfichierbase = dossierScripts + nomScript;
        String dossierCanonique = new File(dossierScripts).getCanonicalPath() + File.separator;
        // A missing name, or one whose canonical path leaves the scripts folder, such as through
        // "../", raises FileNotFoundException before any connection is taken.
        if (nomScript == null || !new File(cheminfichierbase).getCanonicalPath().startsWith(dossierCanonique))
        {
            throw new FileNotFoundException(cheminfichierbase);
        }

        Connection con = s.getConnection(null);
        try (Statement stt = con.createStatement();
             BufferedReader bufreader = new BufferedReader(new FileReader(cheminfichierbase)))
        {

        String req = "";
        String ligne;

        // les commentaires "--" sont retires, chaque requete se termine par ';'
        while ((ligne = bufreader.readLine()) != null)
        {  
            int debutCommentaire = ligne.indexOf("--");
            if (debutCommentaire == -1)
            {
                req += ligne.replaceAll(insertRegexp,insertBase).replaceAll(createRegexp,createBase);
            }
            else
            {
                req += ligne.substring(0, debutCommentaire).replaceAll(insertRegexp,insertBase).replaceAll(createRegexp,createBase);
            }

            // Lines are appended without separators, and text left after the last ';' is never
            // executed.
            if (req.endsWith(";") )
            {
                stt.execute(req);
                req = "";
            }
         }
        }
        finally
        {
            // Statement and reader close first through try-with-resources, and the connection goes
            // back to the session even when a statement fails.
            s.closeConnection(con, null);
        }
        return true;

    }
}
