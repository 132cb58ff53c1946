package com.mapspeople.micommon;

import java.util.ArrayList;

/**
 * A polygon: one outer ring and any number of inner rings (holes or obstacles).
 */
public final class MIPolygon {

    private final MIPath outerRing;
    private final ArrayList<MIPath> innerRings;

    public MIPolygon(MIPath outerRing, ArrayList<MIPath> innerRings) {
        // A null outer ring becomes an empty path, so getOuterRing never returns null; an empty
        // ring counts as no outline when paths are optimized.
        this.outerRing = outerRing != null ? outerRing : new MIPath(new ArrayList<>(0));
        this.innerRings = innerRings != null ? new ArrayList<>(innerRings) : new ArrayList<>(0);
    }

    public MIPath getOuterRing() {
        return outerRing;
    }

    /**
     * A copy: adding rings to it does not change this polygon.
     */
    public ArrayList<MIPath> getInnerRings() {
        return new ArrayList<>(innerRings);
    }
}
