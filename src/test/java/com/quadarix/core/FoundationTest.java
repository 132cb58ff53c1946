package com.quadarix.core;

import static org.junit.Assert.assertEquals;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPLatLng;

import org.junit.Test;

public class FoundationTest {

    @Test
    public void unknownErrorCodeBecomesUnknownError() {
        // Unknown codes become UNKNOWN_ERROR, while a known one such as 3006 is kept.
        assertEquals(MIError.UNKNOWN_ERROR, new MIError(424242).code);
        assertEquals(MIError.ROUTING_ROUTE_NOT_FOUND, new MIError(3006).code);
    }

    @Test
    public void sphericalDistanceAndArea() {
        MPFastSphericalUtils utils = new MPFastSphericalUtils(0);
        // One degree along a meridian on a 6371 km sphere is about 111.19 km.
        assertEquals(111195, utils.distance(new MPLatLng(0, 0), new MPLatLng(1, 0)), 1);
        // At 60 degrees a degree of longitude is half as long.
        assertEquals(55597, utils.updateReferenceLatitude(60).distance(new MPLatLng(60, 10), new MPLatLng(60, 11)), 1);
        // Due east along a parallel has a bearing of 90.
        assertEquals(90, utils.bearing(new MPLatLng(60, 10), new MPLatLng(60, 11)), 1e-9);
        // A counter-clockwise ring ([lng, lat] points) has a positive area.
        double[][] ring = {{0, 0}, {0.001, 0}, {0.001, 0.001}, {0, 0.001}};
        utils.updateReferenceLatitude(0);
        // A 0.001° square at the equator has sides of about 111.195 m, so 111.195² ≈ 12364.3 m².
        assertEquals(12364.3, utils.area(new double[][][]{ring}), 0.1);
    }
}
