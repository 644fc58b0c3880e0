/*
 * Fills the inherited ecritures and comptes by SAX-parsing the import file with Xerces, with
 * OxfHandler as both content and error handler and cc passed in for validation. Parsing runs from
 * the superclass constructor, before the checks. External entities and external DTD loading are
 * disabled.
 */
package org.lordaria.compta.actions.transferts;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class ImportLORDARIA extends ImportCompta {

	/**
	 * The whole import runs during this super call.
	 */
	public ImportLORDARIA(final String idSession, final String base, final String fichierImport, final String ecraser, final String journal) {
		super(idSession, base, fichierImport, ecraser, journal);
	}

	@Override
	public void importer() throws Exception {
		try {
		    // Use the Xerces SAX parser
		    String vendorParserClass = "org.apache.xerces.parsers.SAXParser";

		    // Set the ContentHandler of the XMLReader
		    String oxfURI = this.fichier;
	            XMLReader oxfReader = XMLReaderFactory.createXMLReader(vendorParserClass);
		    // Do not resolve external entities or DTDs
		    oxfReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    oxfReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    oxfReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    OxfHandler oxfHandler = new OxfHandler(this.cc, this.ecritures, this.comptes);
		    oxfReader.setContentHandler(oxfHandler);
		    oxfReader.setErrorHandler(oxfHandler);

		    // Tell the XMLReader to parse the XML document;
		    InputSource source = new InputSource(oxfURI);
		    oxfReader.parse(source);

		  } catch (SAXException saxe) {
		    System.out.println("Erreur saxe :" + saxe.getMessage());
		    saxe.printStackTrace();
		  }
	}
}
