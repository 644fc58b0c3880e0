package org.lordaria.webmanager.utils;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class ReceptionImage {
	int port;
	String dossier ;
	String nom ;

	public ReceptionImage(int lePort, String leDossier, String leNom){
		port=lePort;
		nom= leNom ;
		dossier = leDossier ;
	}

	/**
	 * Ecoute le socket et attend une connexion
	 * @return un boolean en fonction de la réussite ou non de la réception
	 **/
	public boolean lancerReception(){
		try{
			System.out.println("C'est parti");
			// Accepts a single connection, reads at most 20 bytes in one read and prints them. Any
			// exception, such as the port being in use, makes it return false.
			ServerSocket serveur = new ServerSocket(port);

			Socket client = serveur.accept();
			InputStream Cin =client.getInputStream() ;
    
			byte[] tabByte = new byte[20];

			System.out.println("Longueur?:"+Cin.read(tabByte));
			System.out.println(new String(tabByte));
			Cin.close();
			client.close();
			serveur.close();
			return true ;
		}catch(Exception e){
			System.out.println("ERREUR: "+e);
		}

    		return false ;
	}

}
