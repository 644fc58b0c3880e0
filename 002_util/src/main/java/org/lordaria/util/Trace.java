/*
 * Holds one message and writes it to standard output, either inline or between blank lines; both
 * methods return it.
 */
package org.lordaria.util;

public class Trace
{
    private String msg = null;

    public Trace(String s)
    {
        msg = s;
    }

    public String print(){
        System.out.print(msg);
        return msg;
    }

    public String println()
    {
        System.out.println();
        System.out.println(msg);
        System.out.println();
        return msg;
    }
}
