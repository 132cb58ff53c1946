/*
 * Holds a route polyline as an encoded string and decodes it lazily into coordinates. getLatLngs
 * decodes on its first call and caches the array; getPoints reuses that array and caches its own,
 * so each cache is built at most once.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;

import java.util.ArrayList;
import java.util.List;

public class MPRoutePolyline {
    @SerializedName("points")
    private String encodedPoints;
    /**
     * Transient, so Gson neither reads nor writes it; getPoints rebuilds it on demand.
     */
    private transient MPPoint[] points;
    private MPLatLng[] latLngs;

    /**
     * Get the list of coordinates that represents the polyline.
     *
     * @return an array of {@link MPLatLng}
     */
    public MPLatLng[] getLatLngs() {

        if (latLngs == null) {
            final String encoded = encodedPoints;
            final int len = encoded.length();
            final List<MPLatLng> path = new ArrayList<>();
            int index = 0;
            // Running totals: each decoded value is a delta added to the previous coordinate.
            int lat = 0, lng = 0;

            while (index < len) {
                int result = 1;
                int shift = 0;
                int b;
                // Reads 5-bit chunks, lowest first; the start value 1 and the extra -1 cancel the
                // continuation bits, e.g. chunks 0x20+v1 then v2 give 1 + (0x20+v1-1) +
                // ((v2-1)<<5) = v1 + 32·v2.
                do {
                    b = encoded.charAt(index++) - 63 - 1;
                    result += b << shift;
                    shift += 5;
                } while (b >= 0x1f);
                // An odd result marks a negative delta: result 3 gives -2, result 4 gives 2.
                lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

                result = 1;
                shift = 0;
                do {
                    b = encoded.charAt(index++) - 63 - 1;
                    result += b << shift;
                    shift += 5;
                } while (b >= 0x1f);
                lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

                // Sums are scaled by 1e-5 to give degrees with five decimals.
                double latV = (lat * 1e-5);
                double lngV = (lng * 1e-5);

                path.add(new MPLatLng(latV, lngV));
            }

            latLngs = path.toArray(new MPLatLng[0]);
        }

        return latLngs;
    }

    public MPPoint[] getPoints() {

        if (points == null) {
            MPLatLng[] latLngs = getLatLngs();
            MPPoint[] p = new MPPoint[latLngs.length];
            points = p;

            // Every point gets 0.0 as its third value.
            for (int i = latLngs.length; --i >= 0; ) {
                MPLatLng mpLatLng = latLngs[i];
                p[i] = new MPPoint(mpLatLng.getLat(), mpLatLng.getLng(), 0.0d);
            }
        }

        return points;
    }

    /**
     * Get the encoded String points.
     *
     * @return the encoded String points.
     */
    public String getPointsEncoded() {

        return encodedPoints;
    }
}
