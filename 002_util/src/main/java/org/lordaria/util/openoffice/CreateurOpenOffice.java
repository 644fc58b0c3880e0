package org.lordaria.util.openoffice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The Class CreateurOpenOffice.
 */
public class CreateurOpenOffice 
{


	/** The content xml. */
	private File _contentXml;
	
	/** The fichier ooo. */
	private File _fichierOoo;
	
	/** The chemin. */
	private String _chemin;
	
	/** The Constant BUFFER. */
	private static final int BUFFER = 2048;
	
	/** The donnee. */
	private byte data[] = new byte[BUFFER];
	/*
	 * Donnees du document, remplir les lignes/colonnes puis generer le fichier
	 */
	 /** The liste lignes. */
 	private Vector<OooLigne> listeLignes = new Vector<OooLigne>();
	
	/** The liste colonnes. */
	private Vector<OooColonne> listeColonnes = new Vector<OooColonne>();
	 
	/** The styles colonne. */
	private Vector<OooStyleColonne> stylesColonne;
	
	/** The styles ligne. */
	private Vector<OooStyleLigne> stylesLigne;
	
	/** The styles cellule. */
	private Vector<OooStyleCellule> stylesCellule;
	
	/** The styles feuille. */
	private Vector<OooStyleFeuille> stylesFeuille;
	
	 /**
 	 * Instantiates a new createur open office.
 	 * @param adresse the adresse
 	 */
 	public CreateurOpenOffice(String adresse)
	{
		this._chemin = adresse +"/"; 
		
		stylesColonne = new Vector<OooStyleColonne>();
		stylesLigne = new Vector<OooStyleLigne>();
		stylesCellule = new Vector<OooStyleCellule>();
		stylesFeuille = new Vector<OooStyleFeuille>();
		// styles par defaut
		// colonne
		stylesColonne.addElement(new OooStyleColonne("co1"));
		// ligne
		stylesLigne.addElement(new OooStyleLigne("ro1"));
		// cellule
		stylesCellule.addElement(new OooStyleCellule("ce1"));
		// feuille
		stylesFeuille.addElement(new OooStyleFeuille("ta1"));
	}
	
	/**
 	 * Gets the style cellule par defaut.
 	 * @return the style cellule par defaut
 	 */
 	public OooStyleCellule getStyleCelluleParDefaut() {
		return stylesCellule.elementAt(0);
	}
	
	/**
 	 * Gets the style colonne par defaut.
 	 * @return the style colonne par defaut
 	 */
 	public OooStyleColonne getStyleColonneParDefaut() {
		return stylesColonne.elementAt(0);
	}
	
	/**
 	 * Gets the style feuille par defaut.
 	 * @return the style feuille par defaut
 	 */
 	public OooStyleFeuille getStyleFeuilleParDefaut() {
		return stylesFeuille.elementAt(0);
	}
	
	/**
 	 * Gets the style ligne par defaut.
 	 * @return the style ligne par defaut
 	 */
 	public OooStyleLigne getStyleLigneParDefaut() {
		return stylesLigne.elementAt(0);
	}
	
	/**
 	 * Creer new style cellule.
 	 * @return the ooo style cellule
 	 */
 	public OooStyleCellule creerNewStyleCellule() {
		int increment = stylesCellule.size() + 1;
		String nomStyle = "ce" + increment;
		OooStyleCellule style = new OooStyleCellule(nomStyle);
		stylesCellule.addElement(style);
		return style;
	}
	
	/**
 	 * Creer new style colonne.
 	 * @return the ooo style colonne
 	 */
 	public OooStyleColonne creerNewStyleColonne() {
		int increment = stylesColonne.size() + 1;
		String nomStyle = "co" + increment;
		OooStyleColonne style = new OooStyleColonne(nomStyle);
		stylesColonne.addElement(style);
		return style;
	}
	
	/**
 	 * Ajouter ligne.
 	 * @param ligne the ligne
 	 */
 	public void ajouterLigne(OooLigne ligne) 
	{
		
		if (ligne.getNbCellules() > listeColonnes.size()) 
		{
			for (int u = listeColonnes.size(); u < ligne.getNbCellules(); u++) 
			{
				listeColonnes.addElement(new OooColonne(getStyleColonneParDefaut()));
			}
		}
		listeLignes.addElement(ligne);
	}
	
	/**
 	 * Changer la largeur de la colonne index.
 	 * @param index the index
 	 * @param taille the taille
 	 */
 	public void changerLargeurColonne(int index, float taille) 
	{
		if (index < listeColonnes.size()) 
		{
			OooStyleColonne styleColonne = creerNewStyleColonne();
			styleColonne.setLargeur(taille);
			OooColonne col = new OooColonne(styleColonne);
			listeColonnes.removeElementAt(index);
			listeColonnes.insertElementAt(col, index);
		}
	}
	
	/**
 	 * Genere un fichier .sxc (zip) contenant toutes les infos
 	 * suivant le chemin et le nom specifie.
 	 * @param nom the nom
 	 * @return le fichier content.xml
 	 */
 	public File genererDocument( String nom )
	{
		try
		{
			_contentXml = new File(_chemin+File.separatorChar+"content.xml");

			FileOutputStream content = new FileOutputStream(_contentXml);
			FluxUtf8 donnee = new FluxUtf8(content);

			// ecriture du fichier content.xml
			this.EcrireEnteteContent(donnee);
			this.EcrireCorpsContent(donnee);
			this.EcrireFinContent(donnee);

			donnee.close();
			content.close();

			this.zipperTout(nom + ".sxc" );
		}
		catch(Exception e)
		{
			System.out.println("erreur dans [creerContent] -2- \n");
			System.out.println("[creerContent] ERREUR qquepart...\n");
			System.out.println("StackTrace:"+e.toString()+"\n");
		}
		return _contentXml;
	}
	
	/**
 	 * Ecrire l'entete du document.
 	 * @param flux the flux
 	 */
 	private void EcrireEnteteContent( FluxUtf8 flux )
	{
		try
		{

			flux.writeBytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			flux.writeBytes("<!DOCTYPE office:document-content PUBLIC \"-//OpenOffice.org//DTD OfficeDocument 1.0//EN\" \"office.dtd\">");
			flux.writeBytes("<office:document-content xmlns:office=\"http://openoffice.org/2000/office\"");
			flux.writeBytes(" xmlns:style=\"http://openoffice.org/2000/style\"");
			flux.writeBytes(" xmlns:text=\"http://openoffice.org/2000/text\"");
			flux.writeBytes(" xmlns:table=\"http://openoffice.org/2000/table\"");
			flux.writeBytes(" xmlns:draw=\"http://openoffice.org/2000/drawing\"");
			flux.writeBytes(" xmlns:fo=\"http://www.w3.org/1999/XSL/Format\"");
			flux.writeBytes(" xmlns:xlink=\"http://www.w3.org/1999/xlink\"");
			flux.writeBytes(" xmlns:number=\"http://openoffice.org/2000/datastyle\"");
			flux.writeBytes(" xmlns:svg=\"http://www.w3.org/2000/svg\"");
			flux.writeBytes(" xmlns:chart=\"http://openoffice.org/2000/chart\"");
			flux.writeBytes(" xmlns:dr3d=\"http://openoffice.org/2000/dr3d\"");
			flux.writeBytes(" xmlns:math=\"http://www.w3.org/1998/Math/MathML\"");
			flux.writeBytes(" xmlns:form=\"http://openoffice.org/2000/form\"");
			flux.writeBytes(" xmlns:script=\"http://openoffice.org/2000/script\"");
			flux.writeBytes(" office:class=\"spreadsheet\" office:version=\"1.0\">");

			flux.writeBytes("<office:script/>");
			flux.writeBytes("<office:font-decls>");
			flux.writeBytes("<style:font-decl style:name=\"Bitstream Vera Sans1\" fo:font-family=\"&apos;Bitstream Vera Sans&apos;\" style:font-pitch=\"variable\"/> ");
			flux.writeBytes("<style:font-decl style:name=\"Tahoma\" fo:font-family=\"Tahoma, Lucidasans, &apos;Lucida Sans&apos;, &apos;Arial Unicode MS&apos;\" style:font-pitch=\"variable\"/>");
			flux.writeBytes("<style:font-decl style:name=\"Bitstream Vera Sans\" fo:font-family=\"&apos;Bitstream Vera Sans&apos;\" style:font-family-generic=\"swiss\" style:font-pitch=\"variable\"/>");
			flux.writeBytes("</office:font-decls> ");

			flux.writeBytes("<office:automatic-styles>");
			for (int i = 0; i < stylesColonne.size(); i++)
			{
				flux.writeBytes(stylesColonne.elementAt(i).toStringOoo());
			}
			for (int i = 0; i < stylesLigne.size(); i++)
			{
				flux.writeBytes(stylesLigne.elementAt(i).toStringOoo());
			}
			for (int i = 0; i < stylesFeuille.size(); i++)
			{
				flux.writeBytes(stylesFeuille.elementAt(i).toStringOoo());
			}

			// DECO DECIMAL
			flux.writeBytes("<number:number-style style:name=\"N3\" style:family=\"data-style\">");
			flux.writeBytes("<number:number number:decimal-places=\"0\" number:min-integer-digits=\"1\" number:grouping=\"true\"/>");
			flux.writeBytes("</number:number-style>");
			flux.writeBytes("<number:number-style style:name=\"N5\" style:family=\"data-style\">");
			flux.writeBytes("<number:number number:decimal-places=\"2\" number:min-integer-digits=\"1\" number:grouping=\"true\"/>");
			flux.writeBytes("</number:number-style>");

			for (int i = 0; i < stylesCellule.size(); i++)
			{
				flux.writeBytes(stylesCellule.elementAt(i).toStringOoo());
			}
			flux.writeBytes("</office:automatic-styles>");
			//fin de declaration des styles

			flux.writeBytes("<office:body>");

		} catch (IOException e) {
			System.out.println("erreur dans [EcrireEnteteContent] -2- \n");
			System.out.println("[EcrireEnteteContent] ERREUR lors de l'\ufffdcriture de l'entete du content \n");
			System.out.println("StackTrace:"+e.toString()+"\n");
		}
	}
	
	/**
 	 * Ecrire le corps du document - ne rajoute pas de style.
 	 * @param flux the flux
 	 */
 	private void EcrireCorpsContent( FluxUtf8 flux )
	{
		try
		{

			flux.writeBytes("<table:table table:name=\"Feuille1\" table:style-name=\"ta1\">");
			//ecrire la description des colonnes:
			for(int p=0; p<listeColonnes.size(); p++) 
			{
				flux.writeBytes(listeColonnes.elementAt(p).toStringOoo());
			}
			//ecrire la listes des lignes:
			for(int p=0; p<listeLignes.size(); p++) 
			{
				flux.writeBytes(listeLignes.elementAt(p).toStringOoo());
			}
			flux.writeBytes("</table:table>");

			// deux feuilles vides supplementaires

			flux.writeBytes("<table:table table:name=\"Feuille2\" table:style-name=\"ta1\">");
			flux.writeBytes("<table:table-column table:style-name=\"co1\" table:default-cell-style-name=\"Default\"/>");
			flux.writeBytes("<table:table-row table:style-name=\"ro1\">");
			flux.writeBytes("<table:table-cell/>");
			flux.writeBytes("</table:table-row>");
			flux.writeBytes("</table:table>");

			flux.writeBytes("<table:table table:name=\"Feuille3\" table:style-name=\"ta1\">");
			flux.writeBytes("<table:table-column table:style-name=\"co1\" table:default-cell-style-name=\"Default\"/>");
			flux.writeBytes("<table:table-row table:style-name=\"ro1\">");
			flux.writeBytes("<table:table-cell/>");
			flux.writeBytes("</table:table-row>");
			flux.writeBytes("</table:table>");

		} catch ( Exception e) {
			System.out.println("erreur dans [EcrireCorpsContent] \n");
			System.out.println("[EcrireCorpsContent] ERREUR dans l'ecriture du corps de content \n");
			System.out.println("StackTrace:"+e.toString()+"\n");
		}
	}
	
	/**
 	 * Ecrire la fin du document.
 	 * @param flux the flux
 	 */
 	private void EcrireFinContent( FluxUtf8 flux )
	{
		try
		{
			flux.writeBytes("</office:body>");
			flux.writeBytes("</office:document-content>");

		}catch( Exception e) {
			System.out.println("erreur dans [EcrireCorpsContent] \n");
			System.out.println("[EcrireCorpsContent] ERREUR dans l'ecriture de la fin de content \n");
			System.out.println("StackTrace:"+e.toString()+"\n");
		}
	}
	
	/**
 	 * Fait le Zip et ecrit le fichier du document.
 	 * @param nomFichier the nom fichier
 	 */
 	private void zipperTout(  String nomFichier ) 
	{
		try 
		{
			//stream pour l'ecriture du fichier de sortie - zippage
			//destination du zip
			_fichierOoo = new File(_chemin + nomFichier );
			FileOutputStream fichierSortie = new FileOutputStream( _fichierOoo );
			BufferedOutputStream bufferSortie = new BufferedOutputStream( fichierSortie );
			//stream pour l'ecriture dans le zip
			ZipOutputStream zipSortie = new ZipOutputStream( bufferSortie );
			zipSortie.setMethod( ZipOutputStream.DEFLATED );
			zipSortie.setLevel( Deflater.BEST_COMPRESSION );

			// ecriture des differentes parties du document
			this.zipperFichier( _chemin, "settings.xml",  zipSortie );
			this.zipperFichier( _chemin, "styles.xml",    zipSortie );
			this.zipperFichier( _chemin, "meta.xml",      zipSortie );
			this.zipperFichier( _chemin, "content.xml",   zipSortie );
			this.zipperFichier( _chemin, "mimetype",      zipSortie );
			// sans manifeste, le document n'est pas reconnu
			this.zipperFichier( _chemin, "META-INF/manifest.xml", zipSortie );
			//fin zip
			zipSortie.close();

		}// try
		catch ( FileNotFoundException e)
		{
			System.out.println("erreur dans [zipperTout] \n");
			System.out.println("[zipperTout] ERREUR fichier non trouv\ufffd \n");
			System.out.println("StackTrace:"+e.toString()+"\n");
		} catch ( IOException e ){
			System.out.println("erreur dans [zipperTout] \n");
			System.out.println("[zipperTout] ERREUR d'entr\ufffde sortie \n");
			System.out.println("StackTrace:"+e.toString()+"\n");
		}
	}
	/** Ajoute un fichier au zip du document.
	 * 
	 * @param cheminFichier le chemin du fichier a zipper avec '/' a la fin
	 * @param nomFichier le nom du fichier a zipper
	 * @param sortieZip le "pointeur" sur la destination du zip ( le document .zip)
	 */
 	private void zipperFichier( String cheminFichier, String nomFichier, ZipOutputStream sortieZip )
	{
		try {
				String path = cheminFichier + nomFichier;
				
				FileInputStream fichierAZipper = new FileInputStream( path );
				BufferedInputStream bufferEntree = new BufferedInputStream( fichierAZipper,  BUFFER );
				ZipEntry entreeZip = new ZipEntry( nomFichier );
				sortieZip.putNextEntry( entreeZip );
				int count;
				while (( count = bufferEntree.read( data, 0, BUFFER) )!= -1 ) {
				      sortieZip.write(data,0,count);
				}
				sortieZip.closeEntry();
				bufferEntree.close();

			}// try
			catch ( FileNotFoundException e)
			{
				System.out.println("erreur dans [zipperFichier] \n");
				System.out.println("[zipperFichier] ERREUR fichier non trouv\ufffd \n");
				System.out.println("StackTrace:"+e.toString()+"\n");
			}

			 catch ( IOException e )
			{
				 System.out.println("erreur dans [zipperFichier] \n");
				 System.out.println("[zipperFichier] ERREUR d'entr\ufffde sortie \n");
				 System.out.println("StackTrace:"+e.toString()+"\n");
			}
	}

	/**
	 * Flux du content.xml : le texte y est ecrit en UTF-8, l'encodage que le fichier declare.
	 */
	private static class FluxUtf8 extends FilterOutputStream
	{
		FluxUtf8(OutputStream sortie)
		{
			super(sortie);
		}

		void writeBytes(String texte) throws IOException
		{
			out.write(texte.getBytes(StandardCharsets.UTF_8));
		}
	}
}
