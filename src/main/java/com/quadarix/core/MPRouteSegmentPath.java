/*
 * Result of a nearest-segment search: leg and step indexes, -1 when unset, plus the projected
 * point.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPLatLng;

public class MPRouteSegmentPath {
    public int leg = -1;
    public int step = -1;
    public MPLatLng projection;

    public MPRouteSegmentPath() {
    }

    public MPRouteSegmentPath(int leg, int step) {
        this.leg = leg;
        this.step = step;
    }
}
