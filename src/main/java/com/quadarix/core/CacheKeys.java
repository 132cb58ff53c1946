package com.quadarix.core;

import java.util.regex.Pattern;

/**
 * File names for cached responses, made from the URL they were fetched from.
 */
final class CacheKeys {

    private static final Pattern NOT_ALPHANUMERIC = Pattern.compile("[^A-Za-z0-9]");

    private CacheKeys() {
    }

    /**
     * Every character other than a letter or digit becomes "_", so the same URL always gives the
     * same name and its extension is the part after the last "_".
     */
    static String toFileName(String url) {
        return NOT_ALPHANUMERIC.matcher(url).replaceAll("_");
    }

    /**
     * Image file name: as toFileName, but the query is kept after a "?", so a name without the
     * query can be found by cutting at the "?".
     */
    static String keyFor(String url) {
        int queryStart = url.indexOf('?');
        if (queryStart < 0) {
            return toFileName(url);
        }
        return toFileName(url.substring(0, queryStart)) + "?" + toFileName(url.substring(queryStart + 1));
    }
}
