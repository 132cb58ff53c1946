package com.quadarix.core;

public final class RequestBodyValidator
{

    /**
     * Returns the content type for a request body type. Only JSON (1) is supported.
     */
    public static String getContentType( int type )
    {
        return switch (type)
        {
            case 1 -> "application/json";
            // Any other type throws NullPointerException, since throwing null does so.
            default -> throw null;
        };
    }

}
