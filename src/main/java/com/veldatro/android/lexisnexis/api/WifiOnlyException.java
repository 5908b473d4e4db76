/*
 * A checked exception whose getMessage returns the text stored by its own constructor, not a
 * message passed to Exception.
 */
package com.veldatro.android.lexisnexis.api;

public class WifiOnlyException extends Exception{
    private static final long serialVersionUID = 8165878050632566593L;
    private String msg;

    public WifiOnlyException (String msg)
    {
        this.msg = msg;
    }

    @Override
    public String getMessage()
    {
        return msg;
    }

}
