package org.experlog.openeas.api;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the OpenEAS application server's user session: its cookies, the configuration,
 * and JDBC connections whose default schema is the central base (settings jdbc.url, jdbc.user,
 * jdbc.password). Sessions are registered under their id, where page beans find them.
 */
public class Session {

    private static final Map<String, Session> clients = new ConcurrentHashMap<String, Session>();

    private final AppConfiguration configuration;
    private final HashMap<String, String> cookie = new HashMap<String, String>();

    public Session(String id, AppConfiguration configuration, Map<String, String> cookie)
    {
        this.configuration = configuration;
        this.cookie.putAll(cookie);
        clients.put(id, this);
    }

    public static Session findClient(String id)
    {
        return clients.get(id);
    }

    public Connection getConnection(String nom) throws SQLException
    {
        return DriverManager.getConnection(configuration.get("jdbc.url"), configuration.get("jdbc.user"),
                configuration.get("jdbc.password"));
    }

    public void closeConnection(Connection con, String nom) throws SQLException
    {
        con.close();
    }

    public HashMap<String, String> getCookie()
    {
        return cookie;
    }

    public AppConfiguration getAppConfiguration()
    {
        return configuration;
    }

    /** Makes a value safe inside a '...' SQL literal. */
    public String sqlEncode(String valeur)
    {
        return valeur.replace("\\", "\\\\").replace("'", "''");
    }

    public void trace(String message)
    {
        System.err.println(message);
    }
}
