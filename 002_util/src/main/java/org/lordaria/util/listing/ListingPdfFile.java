package org.lordaria.util.listing;

/**
 * 
 * The Class ListingPdfFile.
 */
public class ListingPdfFile extends ListingFile {

/**
 * Write. Does nothing for PDF listings.
 * @param folder the folder
 * @param filename the file name
 * @param deleteOnExit the delete on exit flag
 */
@Override
public void write(String folder, String filename, boolean deleteOnExit) {}

}
