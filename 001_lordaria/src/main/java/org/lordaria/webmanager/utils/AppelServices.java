package org.lordaria.webmanager.utils;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Calls of the web shop's XML-RPC service, at SITE_WEB.URL_Service. XML-RPC extensions are on,
 * since the structs carry Long values (dates).
 */
public class AppelServices {

	/** Connection and reply timeout in milliseconds (0: none), set by MAJ. */
	public static int timeout;

	/**
	 * Sends the invoices (FactureStruct arrays) to the shop and returns its answer: an Object[]
	 * whose [0] is the report, lines {code, source, comment}.
	 */
	public static Object majFactures(String serveur, Object[] factures) throws MalformedURLException, XmlRpcException {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(serveur));
		config.setEnabledForExtensions(true);
		config.setConnectionTimeout(timeout);
		config.setReplyTimeout(timeout);
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		return client.execute("majFactures", new Object[] {factures});
	}
}
