/*
 * Returns a StringBuilder already holding the string; a null string appends "null".
 */
package com.quadarix.core;

public final class Strings
{
    public static StringBuilder newStringBuilder(String s)
    {
        return new StringBuilder().append(s);
    }
}
