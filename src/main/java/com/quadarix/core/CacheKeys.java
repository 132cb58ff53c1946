package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Pattern;

/**
 * File names for cached responses, made from the URL they were fetched from, and the folder one
 * data set's files are kept in (relative to the FileStore root).
 */
final class CacheKeys {

    private static final Pattern NOT_ALPHANUMERIC = Pattern.compile("[^A-Za-z0-9]");

    /**
     * The data set id: the loaders keep a solution's files in a folder named by its id (their
     * cacheDir), so the files synchronised here are the files they read.
     */
    @SerializedName("directory")
    private final String directory;

    CacheKeys(String dataSetId) {
        this.directory = dataSetId;
    }

    String getDirectory() {
        return directory;
    }

    /**
     * Returns the same value as getDirectory.
     */
    String getRootPath() {
        return directory;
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
        // Only the first "?" splits path from query; e.g. "x.png?v=2" gives "x_png?v_2".
        int queryStart = url.indexOf('?');
        if (queryStart < 0) {
            return toFileName(url);
        }
        return toFileName(url.substring(0, queryStart)) + "?" + toFileName(url.substring(queryStart + 1));
    }
}
