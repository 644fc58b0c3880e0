/*
 * Label layout contract: build a label table from a title and InfosEtiquette, and report its
 * dimensions.
 */
package org.lordaria.facturation.actions.editions.etiquettes;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;

public interface Etiquette
{
    abstract public PdfPTable makeEtiquette(String titre, InfosEtiquette infos) throws DocumentException;
    abstract public int getDimX();
    abstract public int getDimY();
}
