package com.mapspeople.micommon;

import java.util.ArrayList;

/**
 * A location search: the text, the text properties it is matched against, a point (and floor)
 * to order by nearness, and explicit orderings.
 */
public final class MIQuery {

    final ArrayList<String> queryProperties;
    final String query;
    final MICoordinate near;
    /**
     * Float, yet the sentinel is Integer.MAX_VALUE; a comparison converts both to the same float,
     * 2^31.
     */
    final float nearFloor;
    final ArrayList<MIOrdering> orderings;

    /**
     * @param queryProperties the text property keys the text is matched against (case ignored)
     * @param query           the text; empty matches every location
     * @param near            the point to order by; (0, 0) means none
     * @param nearFloor       the floor of that point; Integer.MAX_VALUE means none
     * @param orderings       orderings applied before relevance and nearness
     */
    public MIQuery(ArrayList<String> queryProperties, String query, MICoordinate near, float nearFloor,
                   ArrayList<MIOrdering> orderings) {
        // Lists are copied, so the caller may reuse its own; null becomes empty.
        this.queryProperties = queryProperties != null ? new ArrayList<>(queryProperties) : new ArrayList<>(0);
        // Null text becomes empty, which matches every location.
        this.query = query != null ? query : "";
        this.near = near;
        this.nearFloor = nearFloor;
        this.orderings = orderings != null ? new ArrayList<>(orderings) : new ArrayList<>(0);
    }
}
