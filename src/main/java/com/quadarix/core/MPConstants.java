/*
 * Shared constants: the regex patterns used for label tokens, scale query parameters, query
 * splitting and image-type checks, and the z-index values and ranges that order map layers.
 */
package com.quadarix.core;

import android.util.Range;

import java.util.regex.Pattern;

public class MPConstants {

    /**
     * Matches "{{name}}", with the first letter of "name" in either case.
     */
    static final Pattern nameTokenPattern = Pattern.compile("\\{\\{[nN]ame\\}\\}");
    /**
     * Room id and external id tokens are interchangeable here, and either one matches.
     */
    static final Pattern idTokenPattern = Pattern.compile("\\{\\{[rR]oom[iI]d\\}\\}|\\{\\{[eE]xternal[iI]d\\}\\}");

    /**
     * Matches "scale=" when it follows '?' or '&'.
     */
    static final Pattern scaleParamPattern = Pattern.compile("[\\?\\&]{1}scale=");
    public static final Pattern IMAGE_ENDPOINT = Pattern.compile("^(?:https?:\\/\\/)?(?:[^@\\/\\n]+@)?(?:www\\.)?(?:image|media)(?:.dev)?.mapsindoors([^:\\/?\\n]+).*");

    /**
     * LITERAL mode makes the comma a plain character.
     */
    static final Pattern QUERY_SEPARATOR_PATTERN = Pattern.compile(",", Pattern.LITERAL);

    /**
     * Matches runs of two or more whitespace characters, or of one or more tabs.
     */
    static final Pattern QUERY_SPACING_PATTERN = Pattern.compile("\\s{2,}|\\t+");

    /**
     * Matches the vertical transportation types: "steps", "elevator" and "escalator".
     */
    static final Pattern FILTER_PATTERN = Pattern.compile("steps|elevator|escalator");

    static final Pattern IMAGE_URL_PATTERN = Pattern.compile("webp+|png+|jpg+|jpeg+");

    static {
        Pattern.compile("[0-9a-fA-F]{24}");
        Pattern.compile("[-]?[0-9]+");
        Pattern.compile("(http[s]?://[\\w-.]+[/])");
    }

    //LAYER Z-INDICES
    public static final int ZINDEX_FOR_DIRECTIONS_POLYLINE = 30500;
    public static final int ZINDEX_FOR_POSITIONING_ACCURACY_CIRCLE = 42000;
    public static final int ZINDEX_FOR_POSITIONING_MARKER = 43000;
    public static final int ZINDEX_FOR_DIRECTIONS_MARKERS = 41000;
    public static final int ZINDEX_FOR_LOCATION_OUTLINE_HIGHLIGHT = 20000;
    public static final int ZINDEX_FOR_BUILDING_OUTLINE_HIGHLIGHT = 19000;

    @Deprecated
    public static final int ZINDEX_FOR_LOCATION_MARKERS = 34000;

    /**
     * android.util.Range includes both of its bounds.
     */
    public static final Range<Integer> ZINDEX_RANGE_FOR_LOCATION_MARKERS = new Range<>(31000, 40000);

    public static final Range<Integer> ZINDEX_RANGE_FOR_2D_MODELS = new Range<>(21000, 30000);

    public static final Range<Integer> ZINDEX_RANGE_FOR_POLYGON_OVERLAYS = new Range<>(11000, 18000);

    public static final Range<Integer> ZINDEX_RANGE_FOR_QUADARIX_TILE_LAYERS = new Range<>(1000, 10000);

    /**
     * Spans from the tile-layer lower bound of 1000 up to the positioning marker at 43000, which
     * covers every z-index value and range above.
     */
    public static final Range<Integer> ZINDEX_RANGE_FOR_ALL_QUADARIX_CONTENT = new Range<>(ZINDEX_RANGE_FOR_QUADARIX_TILE_LAYERS.getLower(), ZINDEX_FOR_POSITIONING_MARKER);
}
