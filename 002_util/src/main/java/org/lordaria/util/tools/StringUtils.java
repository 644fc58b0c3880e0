package org.lordaria.util.tools;

import java.util.StringTokenizer;

public class StringUtils {

    /**
     * Each tag is replaced by a single space: "a<b>c" gives "a c" and "<b>x" gives " x". Null
     * throws.
     */
    public static String removeHtmlTags(String in) {
        if (in.indexOf('<') < 0) { // on retourne la string telle quelle
            return in;
        }
        if (in.indexOf('>') < 0) { // on retourne la string telle quelle
            return in;
        }
        String s=in;
        boolean startsWithLt= in.startsWith("<");
        StringTokenizer st = new StringTokenizer(s, "<");
        StringBuffer b;

        if (startsWithLt) {
            b = new StringBuffer();
        } else {
            b = new StringBuffer(st.nextToken());
        }

        while (st.hasMoreTokens()) {
            String tk = st.nextToken();
            int pos = tk.indexOf('>');
            // A '<' with no matching '>' keeps the text after it, preceded by a space.
            if (pos < 0) {
                b.append(" " + tk);
                continue;
            }
            b.append(" " + tk.substring(pos + 1));
        }
        return b.toString();
    }

    /**
     * Le nom entre backquotes, pour l'employer comme nom de base dans une requete SQL : chaque
     * backquote du nom est doublee, a`b donne `a``b`. Null throws.
     */
    public static String identifiantSql(String nom) {
        return "`" + nom.replace("`", "``") + "`";
    }
}
