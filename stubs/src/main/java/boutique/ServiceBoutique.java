package boutique;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Stand-in for the web shop's XML-RPC service, which cannot be had here: an XML-RPC server (with
 * extensions, for the Long dates) on a port of 127.0.0.1 that answers majFactures(Object[] factures).
 * It records each batch of invoices it receives and answers {report}, one report line
 * {code, source, comment} per invoice: 12 (insert done) with the invoice's number (field 5), or
 * 112 (insert failed) for an invoice without a number.
 * Usage: ServiceBoutique [port]   (none or 0: a free port; the URL is printed)
 */
public class ServiceBoutique {

	/** The batches received, in order. */
	public final List<Object[]> envois = new CopyOnWriteArrayList<Object[]>();
	private final WebServer serveur;

	public ServiceBoutique(int port) throws IOException {
		serveur = new WebServer(port, InetAddress.getLoopbackAddress());
		XmlRpcServerConfigImpl config = new XmlRpcServerConfigImpl();
		config.setEnabledForExtensions(true);
		serveur.getXmlRpcServer().setConfig(config);
		serveur.getXmlRpcServer().setHandlerMapping(nom -> {
			if (!"majFactures".equals(nom)) {
				throw new XmlRpcNoSuchHandlerException(nom);
			}
			return requete -> majFactures((Object[]) requete.getParameter(0));
		});
		serveur.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + serveur.getPort() + "/";
	}

	public void arreter() {
		serveur.shutdown();
	}

	private Object[] majFactures(Object[] factures) {
		envois.add(factures);
		Object[] rapport = new Object[factures.length];
		for (int i = 0; i < factures.length; i++) {
			String numero = "" + ((Object[]) factures[i])[5];
			boolean pris = !numero.isEmpty();
			rapport[i] = new Object[] {pris ? "12" : "112", numero, pris ? "facture enregistree" : "facture sans numero"};
		}
		return new Object[] {rapport};
	}

	public static void main(String[] args) throws IOException {
		System.out.println("majFactures: " + new ServiceBoutique(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
	}
}
