package org.lordaria.util.listing;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * A listing written as text: one line per row, the cells separated by tabs.
 */
public class ListingTabFile extends ListingFile {

    @Override
    public void write(String folder, String filename, boolean deleteOnExit) throws IOException
    {
        File fichier = new File(folder + filename);
        try (PrintWriter pw = new PrintWriter(fichier, "UTF-8"))
        {
            for (ArrayList<String> ligne : lignes)
            {
                pw.print(String.join("\t", ligne) + "\n");
            }
        }
        if (deleteOnExit)
        {
            fichier.deleteOnExit();
        }
    }
}
