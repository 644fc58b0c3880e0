package org.lordaria.compta.actions.transferts;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Lit un fichier OXF (décrit dans le README) : chaque élément compte donne un CompteOxf, rangé
 * sous son numéro en minuscules ; chaque élément ecriture une EcritureOxf qui reçoit les
 * OperationOxf de ses éléments operation. Les valeurs passent par CheckCompta, qui consigne les
 * fautes avec leur ligne, comme les erreurs de syntaxe XML.
 */
public class OxfHandler extends DefaultHandler {

	private CheckCompta cc;
	private EcrituresOxf ecritures;
	private Hashtable<String, CompteOxf> comptes;
	private Locator locator;
	// écriture en cours de lecture
	private EcritureOxf ecriture;

	public OxfHandler(CheckCompta cc, EcrituresOxf ecritures, Hashtable<String, CompteOxf> comptes) {
		this.cc = cc;
		this.ecritures = ecritures;
		this.comptes = comptes;
	}

	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) {
		int ligne = locator.getLineNumber();
		if (qName.equals("compte")) {
			String numero = valeur(atts, "numero");
			String type = valeur(atts, "type");
			cc.checkCompte(ligne, numero, type);
			comptes.put(numero.toLowerCase(), new CompteOxf(ligne, numero, valeur(atts, "intitule"), type));
		}
		else if (qName.equals("ecriture")) {
			ecriture = new EcritureOxf(valeur(atts, "codeJournal"), cc.dateEcriture(ligne, valeur(atts, "dateEcriture")));
			ecritures.addEcriture(ecriture);
		}
		else if (qName.equals("operation")) {
			if (ecriture == null) {
				cc.erreur(ligne, "Opération hors d'une écriture");
				return;
			}
			OperationOxf op = new OperationOxf(ligne, cc.dateOp(ligne, valeur(atts, "dateOp")), valeur(atts, "libelle"),
					valeur(atts, "numeroCompte"), cc.montant(ligne, valeur(atts, "montantD")), cc.montant(ligne, valeur(atts, "montantC")),
					valeur(atts, "numPiece"), cc.dateEcheance(ligne, valeur(atts, "dateEcheance")), valeur(atts, "lettre"));
			op.setType(valeur(atts, "type"));
			ecriture.addOp(op);
		}
	}

	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("ecriture")) {
			ecriture = null;
		}
	}

	public void error(SAXParseException e) {
		cc.erreur(e.getLineNumber(), e.getMessage());
	}

	public void fatalError(SAXParseException e) throws SAXException {
		error(e);
		throw e;
	}

	// Attribut absent : chaîne vide
	private static String valeur(Attributes atts, String nom) {
		String valeur = atts.getValue(nom);
		return valeur == null ? "" : valeur;
	}
}
