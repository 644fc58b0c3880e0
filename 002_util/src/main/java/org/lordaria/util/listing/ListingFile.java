package org.lordaria.util.listing;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A listing built row by row, cell by cell, then written to a file in the subclass's format.
 */
public abstract class ListingFile {

    protected ArrayList<ArrayList<String>> lignes = new ArrayList<ArrayList<String>>();

    public void newLine()
    {
        lignes.add(new ArrayList<String>());
    }

    public void addToLine(String cellule)
    {
        lignes.get(lignes.size() - 1).add(cellule);
    }

    public abstract void write(String folder, String filename, boolean deleteOnExit) throws IOException;
}
