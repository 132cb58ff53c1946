/*
 * Checks line-of-sight path optimization on an L-shaped path inside one square room. The room is
 * laid out in local metres and converted to latitude and longitude. The same three-node path is
 * optimized twice, differing only in whether its corner node may be skipped. The count and
 * chaining of the returned edges show whether the corner was cut.
 */
package com.mapspeople.micommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class MIPathOptimizationTest {

    /**
     * Metres per degree on a sphere of mean Earth radius 6371008.8 m: about 111195 m per degree of
     * latitude.
     */
    private static final double METRES_PER_DEGREE = Math.PI * 6371008.8 / 180.0;
    private static final double LAT0 = 55.0;
    private static final double LNG0 = 12.0;

    /** x east, y north, in metres from (LAT0, LNG0). */
    private static MICoordinate at(double x, double y) {
        // A degree of longitude shrinks by cos(lat), so x is also divided by cos 55°, about 0.574.
        return new MICoordinate(LAT0 + y / METRES_PER_DEGREE, LNG0 + x / (METRES_PER_DEGREE * Math.cos(Math.toRadians(LAT0))));
    }

    private static MIPath square(double x0, double y0, double x1, double y1) {
        // Corners run (x0,y0), (x1,y0), (x1,y1), (x0,y1), which is counter-clockwise with x east
        // and y north.
        return new MIPath(new ArrayList<>(Arrays.asList(at(x0, y0), at(x1, y0), at(x1, y1), at(x0, y1))));
    }

    private static MIEdge edge(MINode u, MINode v) {
        return new MIEdge(u, v, MIHighwayType.FOOTWAY, 8000, "InsideBuilding", 1);
    }

    /** An L-shaped path (1,1) -> (1,9) -> (9,9) in a 10 x 10 m room; the straight line is clear. */
    private static List<MIEdge> optimize(boolean cornerMayBeSkipped) {
        MINode a = new MINode(at(1, 1), 0, 1, true);
        MINode corner = new MINode(at(1, 9), 0, 2, cornerMayBeSkipped);
        MINode c = new MINode(at(9, 9), 0, 3, true);
        MIRoomPathSegment room = new MIRoomPathSegment(new MIPolygon(square(0, 0, 10, 10), new ArrayList<>()),
                new ArrayList<>(Arrays.asList(edge(a, corner), edge(corner, c))));
        return MIPathOptimization.create().optimizePathEx(Collections.singletonList(room),
                EnumSet.of(MIPathOptimizationStrategy.LINEOFSIGHT), 0.5f);
    }

    @Test
    public void keepsTheRunAtANodeThatMayNotBeSkipped() {
        assertEquals(1, optimize(true).size());
        List<MIEdge> kept = optimize(false);
        assertEquals(2, kept.size());
        // The two kept edges meet at the very same corner node object.
        assertSame(kept.get(0).getV(), kept.get(1).getU());
    }
}
