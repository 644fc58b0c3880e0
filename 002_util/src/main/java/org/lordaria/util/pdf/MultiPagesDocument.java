package org.lordaria.util.pdf;

import java.util.ArrayList;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Listing laid out page by page: a header, as many body lines as fit, a filler, then a footer.
 * Page 1 gets firstHeader, later pages middleHeader; every page but the last ends with
 * middleFooter, the last one with lastFooter. The whole listing is printed nbEx() times, each copy
 * from a new page, with page numbers restarting at 1.
 *
 * Body lines are numbered from 0 to nbLines() - 1. The hooks get, for carried-forward subtotals:
 * middleHeader(lastLine): lastLine is the index of the last line printed on the previous pages;
 * middleFooter(nbLinesPage, lastLine): the page holds the nbLinesPage lines ending at index lastLine.
 * So the middleFooter of a page and the middleHeader of the next one get the same lastLine.
 */
public abstract class MultiPagesDocument implements InternalDocument
{

    /**
     * Page being built, from 1 within each copy, and pages in one copy. Both are set before any
     * header or footer hook runs. The header and footer hooks also run while the pages are
     * measured: there currentPage is already right but totalPages is still 0.
     */
    protected int currentPage, totalPages;

    // Mise en page : première ligne et nombre de lignes de chaque page, tables des lignes
    private ArrayList<Integer> debutsPages = new ArrayList<Integer>();
    private ArrayList<Integer> nbLignesPages = new ArrayList<Integer>();
    private PdfPTable[] lignes;
    private float largeur;

    /** tempdir: directory the callers give for temporary files; the layout itself needs none. */
    public MultiPagesDocument(String tempdir)
    {
    }

    public abstract PdfPTable firstHeader() throws DocumentException;

    public abstract PdfPTable middleHeader(int lastLine) throws DocumentException;

    public abstract PdfPTable lastFooter() throws DocumentException;

    public abstract PdfPTable middleFooter(int nbLinesPage, int lastLine) throws DocumentException;

    public abstract PdfPTable bodyLine(int numLine) throws DocumentException;

    /**
     * Filler drawn between the last body line and the footer; emptyHeight is the space left there.
     * Not called when nothing is left.
     */
    public abstract PdfPTable emptyLine(float emptyHeight) throws DocumentException;

    public abstract int nbLines();

    public abstract int nbEx();

    /**
     * Image drawn behind every page, or null. Without an absolute position it is drawn at the
     * lower left corner of the page, at its scaled size.
     */
    public abstract Image imageFond();

    public void buildDocument(Document doc, PdfWriter writer) throws DocumentException
    {
        largeur = doc.right() - doc.left();
        miseEnPage(doc.top() - doc.bottom());

        Image fond = imageFond();
        int nbPages = debutsPages.size();
        for (int ex = 0; ex < nbEx(); ex++)
        {
            for (int page = 0; page < nbPages; page++)
            {
                // ignored by iText while the current page is still empty: no blank page
                doc.newPage();
                currentPage = page + 1;
                totalPages = nbPages;
                dessinerPage(doc, writer, fond, debutsPages.get(page), nbLignesPages.get(page), page == nbPages - 1);
            }
        }
    }

    /**
     * Splits the body lines into pages of the given usable height. A line that doesn't fit goes to
     * the next page, but a page always holds at least one line (when there are lines at all).
     */
    private void miseEnPage(float hauteur) throws DocumentException
    {
        int n = nbLines();
        lignes = new PdfPTable[n];
        for (int i = 0; i < n; i++)
        {
            lignes[i] = mesurer(bodyLine(i));
        }
        debutsPages.clear();
        nbLignesPages.clear();
        totalPages = 0;

        int debut = 0;
        do
        {
            currentPage = debutsPages.size() + 1;
            PdfPTable entete = (currentPage == 1) ? firstHeader() : middleHeader(debut - 1);
            float place = hauteur - mesurer(entete).getTotalHeight();
            int reste = n - debut;

            // dernière page si tout le reste tient au-dessus du dernier pied
            int nb = nbLignesTenant(debut, reste, place - mesurer(lastFooter()).getTotalHeight());
            if (nb < reste && reste > 1)
            {
                // page du milieu : on laisse au moins une ligne pour la suite
                float pied = mesurer(middleFooter(1, debut)).getTotalHeight();
                nb = Math.max(1, nbLignesTenant(debut, reste - 1, place - pied));
                // the footer may depend on its arguments: check it with the final ones
                pied = mesurer(middleFooter(nb, debut + nb - 1)).getTotalHeight();
                while (nb > 1 && hauteurLignes(debut, nb) + pied > place)
                {
                    nb--;
                    pied = mesurer(middleFooter(nb, debut + nb - 1)).getTotalHeight();
                }
            }
            else if (nb < reste)
            {
                // une seule ligne restante, trop haute : elle déborde sur la dernière page
                nb = reste;
            }
            debutsPages.add(debut);
            nbLignesPages.add(nb);
            debut += nb;
        }
        while (debut < n);
    }

    private void dessinerPage(Document doc, PdfWriter writer, Image fond, int debut, int nb, boolean derniere) throws DocumentException
    {
        if (fond != null)
        {
            PdfContentByte dessous = writer.getDirectContentUnder();
            if (fond.hasAbsoluteY())
                dessous.addImage(fond);
            else
                dessous.addImage(fond, fond.getScaledWidth(), 0, 0, fond.getScaledHeight(), 0, 0);
        }

        PdfContentByte cb = writer.getDirectContent();
        float x = doc.left();
        float y = doc.top();
        PdfPTable entete = (currentPage == 1) ? firstHeader() : middleHeader(debut - 1);
        y = mesurer(entete).writeSelectedRows(0, -1, x, y, cb);
        for (int i = debut; i < debut + nb; i++)
        {
            y = lignes[i].writeSelectedRows(0, -1, x, y, cb);
        }

        PdfPTable pied = mesurer(derniere ? lastFooter() : middleFooter(nb, debut + nb - 1));
        float vide = y - doc.bottom() - pied.getTotalHeight();
        if (vide > 0)
        {
            y = mesurer(emptyLine(vide)).writeSelectedRows(0, -1, x, y, cb);
        }
        pied.writeSelectedRows(0, -1, x, y, cb);

        // la page compte même si toutes les tables sont vides
        writer.setPageEmpty(false);
    }

    /**
     * Number of lines from debut, at most max, whose heights add up to no more than place.
     */
    private int nbLignesTenant(int debut, int max, float place)
    {
        int nb = 0;
        float total = 0;
        while (nb < max && total + lignes[debut + nb].getTotalHeight() <= place)
        {
            total += lignes[debut + nb].getTotalHeight();
            nb++;
        }
        return nb;
    }

    private float hauteurLignes(int debut, int nb)
    {
        float total = 0;
        for (int i = debut; i < debut + nb; i++)
        {
            total += lignes[i].getTotalHeight();
        }
        return total;
    }

    /**
     * Gives the table the width of the page body, which also computes its height.
     */
    private PdfPTable mesurer(PdfPTable table)
    {
        table.setTotalWidth(largeur);
        table.setLockedWidth(true);
        return table;
    }
}
