package org.lordaria.facturation.actions.editions.etiquettes;

/**
 * Data of one label, handed to Etiquette.makeEtiquette. Nothing implements Etiquette yet, so no
 * field is read.
 */
public class InfosEtiquette
{
}
