package org.lordaria.util.tools;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Classe de gestion des dates en java. L'objectif est de simplifier l'affichage par exemple d'une date
 * le mois de janvier est numerote 01 ( et non 00) au lieu de faire dateTime.get(Calendar.MONTH) qui renvoie
 * 0 à la place de 1 (sauf en jour et année qui sont ok. ici à simplifier... Entre autre chose
 *
 */
public class DateTime {
    /**
     * Starts at the current date and time; every setter changes this single instance.
     */
    private Calendar dt=Calendar.getInstance();

    public DateTime(){
    }

    /**
     * Months are 1-based here. The time of day stays as it was at construction. Calendar is
     * lenient by default, so day 32 rolls into the next month.
     */
    public DateTime(int jour, int mois , int annee){
        dt.set(annee, mois-1, jour);
    }

    public DateTime(long timeInMillis){
        dt.setTimeInMillis(timeInMillis);
    }
    
    public long getTimeInMillis(){
        return dt.getTimeInMillis();
    }

    /** Retourne la date à 00:00:00:0000;
     * 
     * @return
     */
    public long getDateInMillis(){
        Calendar c=Calendar.getInstance();
        // clear() zeroes the time fields, so only year, month and day are kept, in the default
        // time zone.
        c.clear();
        c.set(Calendar.YEAR, dt.get(Calendar.YEAR));
        c.set(Calendar.MONTH, dt.get(Calendar.MONTH));
        c.set(Calendar.DATE, dt.get(Calendar.DATE));
        return c.getTimeInMillis();
    }

    /** Renvoie la date à 23:59:59:999
     *
     * @return
     */
    public long getDateFullTime(){
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(getDateInMillis());
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTimeInMillis();
    }
    public int getDay(){
        return dt.get(Calendar.DATE);
    }

    /**
     * renvoie le mois courant entre 1 et 12
     * @return
     */
    public int getMonth(){
        return dt.get(Calendar.MONTH)+1;
    }

    public int getYear(){
        return dt.get(Calendar.YEAR);
    }

    public void setDay(int day){
        dt.set(Calendar.DATE, day);
    }

    public void setMonth(int month) {
        dt.set(Calendar.MONTH, month-1);
    }

    public void setYear(int year){
        dt.set(Calendar.YEAR, year);
    }

    public void setDate(int jour, int mois , int annee){
        dt.set(annee, mois-1, jour);
    }

    /** Remets la date à partir de la date en milliseconde envoyée en paramétre
     *
     * @param timeInMillis
     */
    public void setTimeInMillis(long timeInMillis){
        dt.setTimeInMillis(timeInMillis);
    }

    /** Renvoie le maximun de jour de la date courante dans le mois.
     *
     * @return int
     */
    public int currentMaxDay(){
        return dt.getActualMaximum(Calendar.DATE);
    }

    /** Renvoie le maximum de jour du mois précédent, en partant de la date courante
     *
     * @return int
     */
    public int previousMaxDay(){
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(getTimeInMillis());
        // The day is set to 1 before the month moves; otherwise 31 March minus one month would
        // roll back into March. Going back from January wraps to December of the previous year.
        c.set(Calendar.DATE, 1);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH)-1);

        return c.getActualMaximum(Calendar.DATE);
    }

     /** Renvoie le maximum de jour du mois suivant, en partant de la date courante
     *
     * @return int
     */
    public int nextMaxDay(){
        Calendar c=Calendar.getInstance();
        c.setTimeInMillis(getTimeInMillis());
        c.set(Calendar.DATE, 1);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH)+1);

        return c.getActualMaximum(Calendar.DATE);
    }

    /** Ajoute ( ( ou soustrait si nbre_mois est négatif) un certain nombre de mois à la date en cour.Les jours qui seraient inexistant sont
    geré par la classe Calendar.
     * -  Exemple : dt.addMonth(1) à partir du 30 janvier, renverra le dernier jour de février
     * -  Exemple : dt.addMonth(1) à partir du 31 mars, renverra 30 avril
     * * @param nbre_mois
     */
    public long addMonth(int nbre_mois){
        // Modifies this instance and returns its new time.
        dt.add(Calendar.MONTH, nbre_mois);
        return dt.getTimeInMillis();
    }
    
    /**Retourne la date correspondante à dateStr avec le format pattern, ou -1 si dateStr ne peut pas être lue.
     * pattern peut être n'importe quel type de pion accepter par la classe SimpleDateFormat
     * Exemple DATE CodeChar = 23/03/2011
     * Le pattern sera {@code DateTime.parseDate(dateChar, "dd/MM/yyyy");}
     * @param dateStr
     * @param pattern
     * @return long : timeInMillis
     * @see {@link java.text.SimpleDateFormat}
     */

    public static long parseDate(String dateStr, String pattern){
        try {
            SimpleDateFormat sdf = new java.text.SimpleDateFormat(pattern);
            // Non-lenient, so 31/02/2011 is rejected instead of rolled over.
            sdf.setLenient(false);
            // Parsing with a ParsePosition returns null on failure instead of throwing, and the
            // NullPointerException from getTime becomes -1. Text after a valid date is ignored. -1
            // is also a real instant, one millisecond before the epoch.
            Date date=sdf.parse(dateStr, new ParsePosition(0));
            return date.getTime();
        } catch (NullPointerException npe) {
            return -1;
        }


    }

    /** Retourne une chaine représentant la date ou l'heure representé par un TimeInMillis.
     *
     * @param timeInMillis
     * @param pattern
     * @return String : La conversion
     */
    public static String formatTime(long timeInMillis, String pattern){
        // Formatted in the default time zone and locale.
        SimpleDateFormat sdf=new SimpleDateFormat(pattern);
        return sdf.format(new Date(timeInMillis));
    }
}
