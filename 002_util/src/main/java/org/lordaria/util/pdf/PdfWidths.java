package org.lordaria.util.pdf;

import java.util.ArrayList;

/*
 * PdfWidths utility structure.
 * A PdfWidths object is designed to manage column widths of tabular data pretty printing. 
 * The main goal is to keep simple, based on small data structure and algorithm. But not too much to keep correct printing.
 * A col width can be relative (based on relative weight), or fixed.
 * relative width is based on min and max width.
 */

public class PdfWidths 
{

    /**
     * One entry per column, in insertion order; getWidthsCols returns the widths in the same
     * order.
     */
    protected ArrayList<LignePdfWidths> lignes = new ArrayList<LignePdfWidths>(10) ;

    public void addColonneFixe(float taille)
    {
        /* gestion d'une taille fixe */
        LignePdfWidths lpw = new LignePdfWidths(); lpw.setTailleFixe(taille); lignes.add(lpw);
    }

    public void addColonneVariableMin(int poids, float tailleMin)
    {
        /* gestion avec min */
        LignePdfWidths lpw = new LignePdfWidths(); lpw.setPoids(poids); lpw.setTailleMin(tailleMin); lignes.add(lpw);
    }

    public void addColonneVariableMax(int poids, float tailleMax)
    {
        /* gestion avec max */
        LignePdfWidths lpw = new LignePdfWidths(); lpw.setPoids(poids); lpw.setTailleMax(tailleMax); lignes.add(lpw);
    }

    public void addColonneVariableMinMax(int poids, float tailleMin, float tailleMax)
    {
        LignePdfWidths lpw = new LignePdfWidths(); lpw.setPoids(poids); lpw.setTailleMin(tailleMin); lpw.setTailleMax(tailleMax); lignes.add(lpw);
    }

    public void addColonneVariable(int poids)
    {
        LignePdfWidths lpw = new LignePdfWidths(); lpw.setPoids(poids); lignes.add(lpw);
    }

    public int getNbCols()
    {
        return lignes.size() ;
    }

    /**
     * calcul les tailles courantes des colonnes
     * compte tenu des min, poids ou fixe
     * @return un tableau de float représentant les colonnes
     */
    public float[] getWidthsCols()
    {
        // Widths are shares of 100. Example: one fixed column of 20 plus weights 1 and 3 gives 20,
        // 20 and 60. With tailleMin 30 on the weight-1 column, that column becomes 30 and the
        // weight-3 column gets the remaining 50.
        int size = lignes.size();
        float rwidths[] = new float[size];
        float largeurVariable = 100 ;
        int poidsTotal = 0 ;

        // connaitre les fixes
        for (int i=0;i<size;i++)
        {
            // A tailleFixe of 0 marks a relative column, so a fixed width of 0 is treated as
            // variable.
            if ( lignes.get(i).tailleFixe != 0 )
            {
                largeurVariable -= lignes.get(i).tailleFixe ;
                rwidths[i] = lignes.get(i).tailleFixe;
            }
            else
            {
                poidsTotal += lignes.get(i).poids ;
            }
        }

        // première phase : connaitre la taille des relatifs sans tenir compte des min / max
        for (int i=0;i<size;i++)
        {
            if ( lignes.get(i).tailleFixe == 0 )
            {
                // If every relative column has weight 0, poidsTotal is 0 and the division gives
                // NaN.
                rwidths[i] = largeurVariable * (lignes.get(i).poids / (float) poidsTotal) ;
            }
        }

        // deuxieme phase : vérifier les min et max et gérer en conséquence.
        // soit la taille calculée est inférieure au min, et le min devient la taille (-n de l'occupé et n de poids);
        // soit la taille calculée dépasse le max...
        // du coup il faut recalculer la largeur variable restante et les poids total avant de passer à la 3 ème phase
         for (int i=0;i<size;i++)
         {
            if ( lignes.get(i).tailleFixe == 0 )
            {
               // Bounds are compared only with the phase-one widths; the widths from phase three
               // are not checked again.
               if ( rwidths[i] < lignes.get(i).tailleMin )
               {
                    // This writes into the column entry itself, so on later calls the clamped
                    // width counts as fixed.
                    lignes.get(i).tailleFixe = lignes.get(i).tailleMin ;
                    largeurVariable -=  lignes.get(i).tailleMin ;
                    poidsTotal -= lignes.get(i).poids ;
                    rwidths[i]= lignes.get(i).tailleMin ;
               }
               else if (rwidths[i] > lignes.get(i).tailleMax )
               {
                    lignes.get(i).tailleFixe = lignes.get(i).tailleMax ;
                    largeurVariable -= lignes.get(i).tailleMax ;
                    poidsTotal -= lignes.get(i).poids ;
                    rwidths[i] = lignes.get(i).tailleMax ;
               }
            }
         }

        // troisieme phase : recalculer la somme de manière définitive.
        for (int i=0;i<size;i++)
        {
            if ( lignes.get(i).tailleFixe == 0 )
            {
                rwidths[i] = ( largeurVariable  ) * (lignes.get(i).poids / (float) poidsTotal) ;
            }
        }


       return rwidths;

    }


}
