/*
 * Prints a customer invoice from a DataFacture. The constructor passes the lines and their
 * optional column flags to DocumentStd and copies the TTC edition, the number of copies and the
 * preview background. The first-page header and last-page footer are built from the shared blocks.
 * Carried-over subtotals come from DataFacture rather than from the lines. When imprimerLCR is
 * set, a bill-of-exchange slip is stacked under the footer on the last page.
 */
package org.lordaria.facturation.actions.documents.modeles;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import org.lordaria.util.pdf.TableBuilder;

/**
 * Facture client imprimée d'après DataFacture, suivie du bordereau de LCR quand le dossier le
 * demande pour un règlement par LCR.
 */
public class FactureStd extends DocumentStd
{
	private DataFacture d;

	public FactureStd(String tempdir, DataFacture d)
	{
		super(tempdir, "FACTURE", d.numeroFacture, d.dateFacture);
		this.d = d;
		setLignes(d.lignes, d.rist, d.coul, d.tail, d.unite, d.nbPieces, d.numLot, d.datePeremption);
		editionTTC = d.editionTTC;
		nbex = d.getNbEx();
		// Without a preview, urlFond stays null, so image returns null and imageFond draws no
		// background.
		if (d.apercu)
			urlFond = d.urlApercu;
	}

	protected PdfPTable entete() throws DocumentException
	{
		return entete(emetteur(d.urlLogo, d.logoAdr, d.raisonSociale, d.adresse, d.compAdresse, d.adresse3,
						d.codePostal + " " + d.ville, si("Tél. : ", d.tel), si("Fax : ", d.fax), d.email, d.web),
				d.imprimerAdrLiv ? adresse("Adresse de livraison", d.denominationLiv, d.interlocuteurLiv, d.adresse1Liv,
						d.adresse2Liv, d.adresse3Liv, d.codePostalLiv + " " + d.villeLiv, d.paysLiv) : null,
				adresse("Adresse de facturation", d.raisonSocialeDest, d.interlocuteur, d.adresseDest, d.compAdresseDest,
						d.adresseDest3, d.codePostalDest + " " + d.villeDest, d.paysDest, si("N° TVA : ", d.numTvaClient)),
				si("Code client : ", d.clientId), si("Votre code fournisseur : ", d.codeFournisseur),
				si("Réf. affaire : ", d.refAffaire), si("Réf. commande : ", d.refCommande), si("Réf. BL : ", d.refBL));
	}

	protected double calcSousTotal(int derniereLigne)
	{
		return d.calcSousTotal(derniereLigne);
	}

	protected PdfPTable pied() throws DocumentException
	{
		// Freight is passed as 0 when sansarticles is set, so totaux leaves out the "Frais de
		// port" row. bloc drops blank texts, such as a zero eco-tax or a null comFin.
		PdfPTable pied = pied(tableTva(d.vtvas),
				totaux(d.montantBase, d.tRemise, d.mRemise, d.sansarticles ? 0 : d.fraisPort, d.totalBase, d.totalTVA,
						d.montantTTC, d.tEscompte, d.mEscompte, d.acompte, "Net à payer", d.netAPayer),
				mentionsLegales(d.raisonSociale, d.typeSociete, d.capital, d.siren, d.rcs, d.tvaIntra),
				d.ecoTaxe != 0 ? "Dont éco-participation : " + fMontant.get(d.ecoTaxe) : "",
				si("Échéance : ", date(d.dateEcheance)), si("Mode de règlement : ", d.modeReglement),
				d.exonerationTVA ? "Exonération de TVA" : "", d.comFin, d.mentions);
		if (!d.imprimerLCR)
			return pied;
		// The footer and the slip are merged into one table so that lastFooter lays both out
		// together on the final page.
		TableBuilder tb = new TableBuilder();
		tb.add(pied);
		tb.add(lcr());
		return tb.getTable();
	}

	/** Bordereau de lettre de change relevé : tireur, tiré, montant net, échéance et références. */
	private PdfPTable lcr() throws DocumentException
	{
		// The grid has four columns. The first row holds the top arrow, the title spanning two
		// columns and the bottom arrow. The next row holds drawer and drawee, each spanning two
		// columns. The last row holds the small arrow, the amount, the due date and the creation
		// place and date.
		PdfPTable table = new PdfPTable(4);
		table.setWidthPercentage(100);
		table.setSpacingBefore(15);
		table.addCell(fleche(d.urlFlecheHautLCR));
		PdfPCell cell = cellule("LETTRE DE CHANGE RELEVÉ", font8G, Element.ALIGN_CENTER, Rectangle.TOP);
		cell.setColspan(2);
		table.addCell(cell);
		table.addCell(fleche(d.urlFlecheBasLCR));
		cell = bloc("Tireur", font8G, Rectangle.BOX, d.raisonSociale, d.adresse, d.compAdresse, d.codePostal + " " + d.ville);
		cell.setColspan(2);
		table.addCell(cell);
		cell = bloc("Tiré", font8G, Rectangle.BOX, d.raisonSocialeDest, d.adresseDest, d.compAdresseDest,
				d.codePostalDest + " " + d.villeDest, si("Réf. tiré : ", d.clientId));
		cell.setColspan(2);
		table.addCell(cell);
		table.addCell(fleche(d.urlPetiteFlecheLCR));
		table.addCell(bloc("Montant", font8G, Rectangle.BOX, fMontant.get(d.netAPayer)));
		table.addCell(bloc("Échéance", font8G, Rectangle.BOX, date(d.dateEcheance)));
		table.addCell(bloc("Création", font8G, Rectangle.BOX, d.ville + " " + date(d.dateFacture), "Facture N° " + d.numeroFacture));
		return table;
	}

	private PdfPCell fleche(String url) throws DocumentException
	{
		Image image = image(url);
		// A missing arrow file gives an empty borderless cell, so every row keeps its four
		// columns.
		PdfPCell cell = image == null ? new PdfPCell() : new PdfPCell(image, false);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		return cell;
	}
}
