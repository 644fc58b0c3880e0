/*
 * Static checks run on values before they are stored. They test ASCII character classes, fixed
 * code lists and account-number shapes. They also test whether a millisecond timestamp, read in
 * the default time zone, falls at midnight or at midnight on the first of a month.
 */
package org.lordaria.util.tools;

import java.util.Calendar;

/** Contient des methodes statiques permettant de vérifier la cohérence des données avant leur
 * enregistrement dans la base de données
 *
 */
public class DataCheck {
    public static boolean isEmpty(String str){
        // Only a zero length counts as empty, so " " is not empty. A null argument throws
        // NullPointerException.
        return str.length()==0;
    }

    /** Vérifie si la date donnée correspond à une date de période

     * @param periode
     * @return
     */
    public static boolean isPeriode(long periode){
        Calendar cal=Calendar.getInstance();
        cal.clear();
        cal.setTimeInMillis(periode);
        // Milliseconds are not checked, so midnight plus 500 ms on the first of a month still
        // passes.
        return cal.get(Calendar.DATE)==1 &&
                cal.get(Calendar.HOUR_OF_DAY)==0 &&
                cal.get(Calendar.MINUTE)==0 &&
                cal.get(Calendar.SECOND)==0;
    }

    /** Vérifie si la date donnée est à 00:00:00
     *
     * @param dateOp
     * @return
     */
    public static boolean isDateOp(long dateOp){
        Calendar cal=Calendar.getInstance();
        cal.clear();
        cal.setTimeInMillis(dateOp);
        return cal.get(Calendar.HOUR_OF_DAY)==0 &&
                cal.get(Calendar.MINUTE)==0 &&
                cal.get(Calendar.SECOND)==0;
    }

    public static boolean isAlpha(String str) {
        boolean alpha=true;
        // Only ASCII letters pass, so accented letters fail. The empty string returns true.
        for(int i=0;i<str.length();i++)
            alpha=alpha && (str.charAt(i)<='z' && str.charAt(i)>='a' || str.charAt(i)<='Z' && str.charAt(i)>='A');
        return alpha;
    }

   public static boolean isNumeric(String str) {
    boolean numeric=true;
    // The empty string returns true, and a sign or decimal point such as "-1" or "1.5" fails.
    for(int i=0;i<str.length();i++)
        numeric=numeric && str.charAt(i)>='0' && str.charAt(i)<='9';
     return numeric;
   }

   public static boolean isAlphaNum(String str) {
     boolean alphanum=true;
     for(int i=0;i<str.length();i++)
         alphanum=alphanum && (str.charAt(i)<='z' && str.charAt(i)>='a' || str.charAt(i)<='Z' && str.charAt(i)>='A'
                 || str.charAt(i)>='0' && str.charAt(i)<='9' );
     return alphanum;

   }

   public static boolean isTypeCompte(String str){
       // Matching ignores case, so "g" is accepted like "G".
       return str.equalsIgnoreCase("G") || str.equalsIgnoreCase("C") ||
               str.equalsIgnoreCase("F");
   }

   public static boolean isYesNo(String str){
       return str.equalsIgnoreCase("y") || str.equalsIgnoreCase("n");
   }

   public static boolean isTypeJournal(String str){
       return str.equalsIgnoreCase("TR") || str.equalsIgnoreCase("AC") || str.equalsIgnoreCase("AN") || str.equalsIgnoreCase("VE") || str.equalsIgnoreCase("OD") ;
   }

   // 8 chiffres, le premier compris entre 1 et 7
   public static boolean isCpteGen(String str){
       // The length check runs first, so a shorter string never reaches substring. A non-digit
       // first character makes parseInt throw, which returns false. "41100000" passes, while
       // "01234567" fails because 0 is not above 0.
       try
       { return str.length()==8 && Integer.parseInt(str.substring(0, 1)) <= 7
       && Integer.parseInt(str.substring(0, 1)) > 0 && isNumeric(str);

        }
           catch( NumberFormatException nfe)
           {
           return false ; }

   }

   public static boolean isCpteTiers(String str){
       // Unlike isCpteGen, letters are allowed after the leading 0, so "0ABC1234" passes.
       return str.length()==8 && str.startsWith("0") && isAlphaNum(str);

   }
}
