package com.mapspeople.micommon;

/**
 * Orders query results by the value of one text property (e.g. "name"), compared without case.
 * Locations without the property come last; ties fall through to the next ordering.
 */
public final class MIOrdering {

    /**
     * A text property key, matched like MITextProperty keys.
     */
    final String property;
    /**
     * When true, property values sort in reverse.
     */
    final boolean descending;

    public MIOrdering(String property, boolean descending) {
        this.property = property;
        this.descending = descending;
    }
}
