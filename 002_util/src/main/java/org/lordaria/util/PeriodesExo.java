/*
 * Lists the months of a fiscal period as the epoch milliseconds of each month's first day at
 * midnight, in the default time zone, joined by commas with a trailing comma. Both methods take
 * the start and end months from the stored millis and step month by month, both bounds included.
 * The second method also drops any month not earlier than a cutoff built from the current date.
 */
package org.lordaria.util;

import java.util.Calendar;

import org.lordaria.util.tools.DateTime;

public   class PeriodesExo
{
        private long debutExercice;
        private long finExercice;

        public PeriodesExo(long leDebutExercice,long laFinExercice)
        {
                debutExercice = leDebutExercice;
                finExercice = laFinExercice;
        }

        //  retourne une chaine ou chaque periode (mois de l'exercice) est representee
        // par le temps en ms du premier jour du mois, separees par des virgules

        public String getPeriodes()
        {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTimeInMillis(debutExercice);

            // Only month and year are kept, so the day and time inside each bound play no part.
            int moisCourant = calendar.get(Calendar.MONTH);
            int anneeCourante = calendar.get(Calendar.YEAR);

            calendar.clear();
            calendar.setTimeInMillis(finExercice);
            int moisFin = calendar.get(Calendar.MONTH);
            int anneeFin = calendar.get(Calendar.YEAR);

            String periodes = "";

            while ( anneeCourante < anneeFin || (anneeCourante == anneeFin && moisCourant <= moisFin))
            {
                // clear() also zeroes the milliseconds field, which set() leaves alone, so each
                // value falls exactly on 00:00:00.000.
                calendar.clear();
                calendar.set(anneeCourante,moisCourant,1,0,0,0);
                // December rolls over to January of the next year; for example, a start in Nov
                // 2020 and an end in Feb 2021 give four values (Nov, Dec, Jan, Feb), while an end
                // month before the start gives an empty string.
                if ( moisCourant == Calendar.DECEMBER)
                {
                    moisCourant = Calendar.JANUARY;
                    anneeCourante++;
                }
                else
                {
                    moisCourant++;
                }
                // The calendar was set before the counters advanced, so this appends the month
                // just handled.
                periodes += calendar.getTimeInMillis() + ",";
            }
            return periodes;
        }

        //  idem getPeriodes, mais ne garde que les periodes anterieures
        // au premier jour du mois courant

        public String getPeriodesRB()
        {
            DateTime dateCourante = new DateTime();
            dateCourante.setDay(1);

            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.setTimeInMillis(debutExercice);

            int moisCourant = calendar.get(Calendar.MONTH);
            int anneeCourante = calendar.get(Calendar.YEAR);

            calendar.clear();
            calendar.setTimeInMillis(finExercice);
            int moisFin = calendar.get(Calendar.MONTH);
            int anneeFin = calendar.get(Calendar.YEAR);

            String periodes = "";

            while ( anneeCourante < anneeFin || (anneeCourante == anneeFin && moisCourant <= moisFin))
            {
                calendar.clear();
                calendar.set(anneeCourante,moisCourant,1,0,0,0);
                if ( moisCourant == Calendar.DECEMBER)
                {
                    moisCourant = Calendar.JANUARY;
                    anneeCourante++;
                }
                else
                {
                    moisCourant++;
                }
                // The comparison is strict, so a month whose millis equal the cutoff is left out.
                if(calendar.getTimeInMillis() < dateCourante.getDateInMillis())
                        periodes+=calendar.getTimeInMillis()+",";
            }
            return periodes;
        }
    }
