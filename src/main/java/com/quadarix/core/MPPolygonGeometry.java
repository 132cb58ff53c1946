/*
 * Represents a GeoJSON-style polygon whose coordinates are rings of [lng, lat] pairs, with ring 0
 * as the outer boundary and any later rings as holes. A bbox array {minLng, minLat, maxLng,
 * maxLat} is either computed from the outer ring by the coordinates constructor or supplied
 * through setBBox or Gson. It then gates point containment and edge distance. Derived views
 * (points, LatLng paths, bounds, mean position, MIPolygon, area) are built lazily and cached until
 * clearCache, which setBBox and setCoordinates call. The shared mFastSphericalUtils has its
 * reference latitude reset before each area or distance computation. The nested adapter writes the
 * polygon out as a GeoJSON Feature.
 */
package com.quadarix.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MICoordinateBounds;
import com.mapspeople.micommon.MIPath;
import com.mapspeople.micommon.MIPolygon;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MPPolygonGeometry extends MPGeometry {

    /**
     * Layout is {minLng, minLat, maxLng, maxLat}. containsPoint, computeSquaredDistanceToEdge,
     * getCoordinateBounds, getMiPolygon, getArea and toString read entries directly by index, so
     * those methods need all four entries present.
     */
    @SerializedName("bbox")
    protected double[] mBbox;
    /**
     * Rings of [lng, lat] positions: index 0 is the outer ring and later indexes are holes.
     * Longitude comes first, so every conversion below swaps the pair to (lat, lng).
     */
    @SerializedName("coordinates")
    protected double[][][] mCoordinates;

    /**
     * Shared and stateful: each use first sets its reference latitude, mBbox[1] for area and the
     * query point's latitude for edge distances.
     */
    protected MPFastSphericalUtils mFastSphericalUtils = new MPFastSphericalUtils(0.0);

    /**
     * Cached area, where -1 marks it as not yet computed (see getArea and clearCache).
     */
    protected float mArea;

    /**
     * Lazily built views of mCoordinates and mBbox; clearCache resets every one of them to null.
     */
    private List<List<MPPoint>> points;
    private MPPoint position;
    private List<List<MPLatLng>> gmsPath;
    private MPLatLngBounds latLngBounds;
    private MICoordinateBounds coordinateBounds;

    private MIPolygon miPolygon;


    /**
     * clone copies only the outer array, so ring and position arrays stay shared with the caller.
     * setBBox also runs clearCache, which leaves mArea at -1 so getArea computes it on first use.
     */
    MPPolygonGeometry(final double[][][] coordinates) {
        super();

        this.type = "Polygon";
        this.iType = 4;
        this.mCoordinates = coordinates.clone();

        setBBox( computeBBox(mCoordinates) );
    }

    /**
     * Returns the bbox of the outer ring as double[] in the format: {minLng, minLat, maxLng, maxLat}
     */
    private double[] computeBBox(final double[][][] coords) {
        // Only the outer ring is scanned. An empty ring leaves the extremes at plus and minus
        // Double.MAX_VALUE, giving {MAX, MAX, -MAX, -MAX}, which every bbox check then rejects.
        // Example: ring (lng, lat) (1,2), (3,5), (2,0) gives {1, 0, 3, 5}.
        final double[][] coordinates = coords[0];

        final ArrayList<MPLatLng> latLngs = new ArrayList<>();
        for (final double[] coordinate : coordinates) {
            final double lng = coordinate[0];
            final double lat = coordinate[1];
            latLngs.add(new MPLatLng(lat, lng));
        }
        double minLat = Double.MAX_VALUE; double maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE; double maxLng = -Double.MAX_VALUE;
        for (final MPLatLng mpLatLng : latLngs) {
            minLat = Math.min(minLat, mpLatLng.getLat());
            maxLat = Math.max(maxLat, mpLatLng.getLat());
            minLng = Math.min(minLng, mpLatLng.getLng());
            maxLng = Math.max(maxLng, mpLatLng.getLng());
        }
        final MPLatLng southWest = new MPLatLng(minLat, minLng);
        final MPLatLng northEast = new MPLatLng(maxLat, maxLng);
        final MPLatLngBounds latLngBounds = new MPLatLngBounds(southWest, northEast);
        return new double[]{latLngBounds.getSouthWest().getLng(), latLngBounds.getSouthWest().getLat(), latLngBounds.getNorthEast().getLng(), latLngBounds.getNorthEast().getLat()};
    }

    /**
     * No-argument form, which Gson can use before filling the SerializedName fields. mBbox and
     * mCoordinates stay null until set, and mArea starts at -1 so the area is computed lazily.
     */
    public MPPolygonGeometry() {
        this.type = "Polygon";
        this.iType = 4;
        this.mArea = -1.0f;
    }

    public double[] getBBox() {
        return this.mBbox;
    }

    /**
     * Boxes each entry into a new list; returns null when no bbox is set.
     */
    public List<Double> getBBoxAsList() {
        if (mBbox == null){
            return null;
        }
        List<Double> aList = new ArrayList<Double>(mBbox.length);
        for (double elem: mBbox) {
            aList.add(Double.valueOf(elem));
        }
        return aList;
    }

    public double[][][] getCoordinates() {
        return mCoordinates;
    }

    /**
     * Built from mBbox as (maxLat, maxLng) then (minLat, minLng), in the (lat, lng) order that
     * getMiPolygon also uses for MICoordinate. It is cached until clearCache, so a bbox array
     * edited in place without setBBox is not reflected.
     */
    final MICoordinateBounds getCoordinateBounds() {
        if (coordinateBounds == null) {
            coordinateBounds = new MICoordinateBounds(new MICoordinate(mBbox[3], mBbox[2]), new MICoordinate(mBbox[1], mBbox[0]));
        }
        return coordinateBounds;
    }

    /**
     * One list per ring in ring order, with each position swapped from [lng, lat] to MPLatLng(lat,
     * lng).
     */
    public List<List<MPLatLng>> getGMSPath() {
        if (gmsPath == null) {
            gmsPath = new ArrayList<>(mCoordinates.length);
            for (double[][] coordinates : mCoordinates) {
                ArrayList<MPLatLng> coordinatePaths = new ArrayList<>(coordinates.length);
                for (double[] coordinate : coordinates){
                    coordinatePaths.add(new MPLatLng(coordinate[1], coordinate[0]));
                }
                gmsPath.add(coordinatePaths);
            }
        }
        return gmsPath;
    }

    /**
     * Scans only the outer ring. The starting values of plus and minus 1000 lie outside any valid
     * longitude or latitude, so the first valid vertex replaces them.
     */
    public MPLatLngBounds getLatLngBounds() {
        if (latLngBounds == null) {
            double minLng = 1000.0D;
            double maxLng = -1000.0D;
            double minLat = 1000.0D;
            double maxLat = -1000.0D;
            double[][] aCoordinates = mCoordinates[0];
            for (double[] aCoordinate : aCoordinates) {
                final double lng = aCoordinate[0];
                final double lat = aCoordinate[1];

                if (lng < minLng) {
                    minLng = lng;
                }
                if (lng > maxLng) {
                    maxLng = lng;
                }
                if (lat < minLat) {
                    minLat = lat;
                }
                if (lat > maxLat) {
                    maxLat = lat;
                }
            }
            MPLatLngBounds.Builder builder = new MPLatLngBounds.Builder();
            builder.include(new MPLatLng(minLat, minLng));
            builder.include(new MPLatLng(maxLat, maxLng));
            latLngBounds = builder.build();
        }
        return latLngBounds;
    }

    /**
     * Cleared by clearCache, so after setCoordinates or setBBox it is rebuilt from the new
     * coordinates.
     */
    MIPolygon getMiPolygon() {
        if (miPolygon == null) {
            double[][][] miCoordinates = getCoordinates();

            // Rings are reversed when the polygon's computed area is positive.
            boolean reverse = (float) mFastSphericalUtils.updateReferenceLatitude(mBbox[1]).area(mCoordinates) > 0.0f;

            // Ring 0 becomes the exterior path and every later ring an interior path. Each is
            // converted to MICoordinate(lat, lng), in reverse vertex order when reverse is set.
            // One area sign, taken over all rings together, decides the direction for every ring.
            MIPath exteriorRing = null;
            ArrayList<MIPath> interiorRings = new ArrayList<>();

            int ringIndex = 0;
            for (double[][] miCoordinate : miCoordinates) {
                int length = miCoordinate.length;
                ArrayList<MICoordinate> coords = new ArrayList<>(length);
                if (reverse) {
                    // k is decremented before use, so it visits length-1 down to 0.
                    for (int k = length; --k >= 0;) {
                        coords.add(
                                new MICoordinate(
                                        miCoordinate[k][1],
                                        miCoordinate[k][0]
                                )
                        );
                    }
                }
                else {
                    for (int k = 0; k < length; k++) {
                        coords.add(
                                new MICoordinate(
                                        miCoordinate[k][1],
                                        miCoordinate[k][0]
                                )
                        );
                    }
                }
                if (ringIndex > 0) {
                    interiorRings.add(new MIPath(coords));
                }
                else {
                    exteriorRing = new MIPath(coords);
                }
                ringIndex++;
            }

            miPolygon = new MIPolygon(exteriorRing, interiorRings);
        }

        return miPolygon;
    }

    /**
     * Plain arithmetic mean of the outer ring's entries, not an area centroid; every entry counts,
     * so a closing vertex that repeats the first is weighted twice. Example: (0,0), (2,0), (2,2),
     * (0,2) gives (1,1). A null or empty outer ring returns null, and because that result is not
     * cached, it is retried on each call.
     */
    public MPPoint getPosition() {
        if (position == null) {
            double[][] lineStringCoords = mCoordinates[0];

            if (lineStringCoords == null ||  lineStringCoords.length == 0) {
                return null;
            }

            double sumLat = 0.0D;
            double sumLng = 0.0D;

            for (double[] coordinate : lineStringCoords) {
                double lat = coordinate[1];
                double lng = coordinate[0];
                sumLat += lat;
                sumLng += lng;
            }
            double scale = 1.0D / (double) lineStringCoords.length;

            position = new MPPoint(sumLat * scale, sumLng * scale);
        }

        return position;
    }

    /**
     * Same ring layout as getGMSPath, but as MPPoint(lat, lng).
     */
    public List<List<MPPoint>> getPoints() {
        if (points == null) {
            points = new ArrayList<>(mCoordinates.length);

            for (double[][] coordinates : mCoordinates) {
                ArrayList<MPPoint> coordPoints = new ArrayList<>(coordinates.length);

                for (double[] coordinate : coordinates) {
                    coordPoints.add(new MPPoint(coordinate[1], coordinate[0]));
                }

                points.add(coordPoints);
            }
        }
        return points;
    }

    @Override
    public float getArea() {
        // A negative value means not computed. The magnitude is used, and a zero result is stored
        // as 0.001, so the value stays positive and later calls don't recompute it.
        if (mArea < 0.0f) {
            // The reference latitude is the bbox's minimum latitude, the same one getMiPolygon
            // uses for its sign test.
            float area = Math.abs((float) mFastSphericalUtils.updateReferenceLatitude(mBbox[1]).area(mCoordinates));
            mArea = area <= 0.0f ? 0.001f : area;
        }

        return mArea;
    }

    /**
     * Returns -1 for points outside the bbox; otherwise returns the squared distance from
     * computeSquaredDistanceToEdge.
     */
    public float getSquaredDistanceToClosestEdge(MPLatLng latLng) {
        return computeSquaredDistanceToEdge(latLng.getLat(), latLng.getLng(), true);
    }

    public float getSquaredDistanceToClosestEdge(MPPoint point) {
        return computeSquaredDistanceToEdge(point.getLat(), point.getLng(), true);
    }

    @Override
    public boolean isInside(MPLatLng latLng) {
        return containsPoint(latLng.getLat(), latLng.getLng());
    }

    public boolean isInside(MPPoint point) {
        return containsPoint(point.getLat(), point.getLng());
    }

    /**
     * Replacing the bbox or coordinates clears the derived caches, including getMiPolygon's
     * cache.
     */
    public void setBBox(double[] bbox) {
        // The array is stored as given, without copying.
        this.mBbox = bbox;
        clearCache();
    }

    public void setCoordinates(double[][][] coordinates) {
        // Stored without copying. mBbox is left unchanged, and containsPoint and the edge distance
        // keep filtering by it until setBBox is called.
        this.mCoordinates = coordinates;
        clearCache();
    }

    @Override
    public String toString() {
        if (MPDebugLog.isDeveloperMode()) {
            // mArea is printed as stored, so it shows -1.00 until getArea has run after the last
            // cache clear.
            return String.format(Locale.ROOT, "BBOX: [%.4f, %.4f, %.4f, %.4f] / a: %.2f", mBbox[0], mBbox[1], mBbox[2], mBbox[3], mArea);
        }
        return super.toString();
    }

    @Override
    void clearCache() {
        super.clearCache();
        position = null;
        points = null;
        gmsPath = null;
        latLngBounds = null;
        coordinateBounds = null;
        miPolygon = null;
        mArea = -1.0f;
    }


    /**
     * A cheap bbox rejection comes first, then the even-odd test on the outer ring; a point inside
     * any hole counts as outside. Example: an outer square 0..10 with a hole 4..6 and point (5,5)
     * passes the bbox and the outer ring but lies in the hole, so the result is false. Points
     * exactly on the bbox edge pass the prefilter.
     */
    private boolean containsPoint(final double lat, final double lng) {
        if (lat > mBbox[3] || lat < mBbox[1]) {
            return false; //Not inside bbox lat + lng
        }
        if (lng > mBbox[2] || lng < mBbox[0]) {
            return false;
        }

        final double [][][] coordinates = mCoordinates;
        final int r = coordinates.length;

        boolean isInside = isInsideRing(lat, lng, coordinates[0]);
        if (isInside && r > 1) {
            for (int i = 1; i < r; i++) { // check holes
                if (isInsideRing(lat, lng, coordinates[i])) {
                    isInside = false;
                    break;
                }
            }
        }

        return isInside;
    }

    /**
     * Even-odd ray casting test of a point against a single ring.
     */
    private static boolean isInsideRing(final double lat, final double lng, final double [][] ringCoordinates) {
        // j trails i and starts at the last vertex, so the edge from the last vertex back to the
        // first is tested even when the ring is not explicitly closed. An empty ring skips the
        // loop and returns false.
        final int n = ringCoordinates.length;

        boolean isInside = false;

        for (int i = 0, j = n - 1; i < n; j = i++) {
            final double [] cI = ringCoordinates[i];
            final double [] cJ = ringCoordinates[j];

            final double latI = cI[1];
            final double lngI = cI[0];

            final double latJ = cJ[1];
            final double lngJ = cJ[0];

            final boolean isIKAbove = latI > lat;
            final boolean isJKAbove = latJ > lat;

            // Only edges that straddle the horizontal line through the point are counted. A
            // horizontal edge has both ends on one side, so latJ - latI is never zero in the
            // division below.
            if (isIKAbove != isJKAbove) {
                // This is the longitude where the edge crosses lat, and a crossing east of the
                // point toggles the result. Example: edge (lng, lat) (2,0)-(2,4) and point (1,1)
                // give intersectLng 2 > 1, so one toggle.
                final double intersectLng = lngI + (lat - latI) * (lngJ - lngI) / (latJ - latI);

                if (lng < intersectLng) {
                    isInside = !isInside;
                }
            }
        }

        return isInside;
    }

    /**
     * Same as getSquaredDistanceToClosestEdge but without the bbox check, so points outside the
     * box still get a distance instead of -1.
     */
    final float squaredDistanceToEdge(MPLatLng latLng) {
        return computeSquaredDistanceToEdge(latLng.getLat(), latLng.getLng(), false);
    }

    /**
     * Returns the squared distance from the point to the closest edge of the polygon,
     * or -1 if the optional bbox check rejects the point.
     */
    private float computeSquaredDistanceToEdge(double latP, double lngP, boolean performBBoxCheck) {

        //Optional bbox check
        if (performBBoxCheck) {
            if (latP > mBbox[3] || latP < mBbox[1]) {
                return -1.0f;
            }
            if (lngP > mBbox[2] || lngP < mBbox[0]) {
                return -1.0f;
            }
        }

        final double [][][] coordinates = mCoordinates;
        final int outerRing = coordinates.length;

        // Sets the reference latitude to the query point for both distance passes below.
        mFastSphericalUtils.updateReferenceLatitude(latP);
        double minSquaredDistance = Double.MAX_VALUE;
        double sqrDist_i;

        double [][] ringCoordinates;

        // Visits rings from last to first; the order has no effect because only the minimum is
        // kept.
        int ringIndex = outerRing;
        while (--ringIndex >= 0) {

            ringCoordinates = coordinates[ringIndex];
            final int n = ringCoordinates.length;

            int k = n;
            // Each edge joins vertex k to k-1, and vertex 0 to vertex n-1, so the wraparound edge
            // is included.
            while (--k >= 0) {
                final double [] first_coord = ringCoordinates[k];
                final double [] second_coord = ringCoordinates[k > 0 ? k - 1 : n - 1];

                final double p1x = first_coord[0];
                final double p1y = first_coord[1];
                final double p2x = second_coord[0];
                final double p2y = second_coord[1];

                final double sx = lngP;
                final double sy = latP;


                final double sp1x = sx - p1x;
                final double sp1y = sy - p1y;
                final double p2p1x = p2x - p1x;
                final double p2p1y = p2y - p1y;

                final double squaredDistance_p1_p2 = p2p1x * p2p1x + p2p1y * p2p1y;

                // Projection parameter of the point onto the edge: 0 at p1, 1 at p2. Example: edge
                // (0,0)-(2,0) and point (1,1) in (lng, lat) give 2/4 = 0.5, so the closest point
                // is (1,0). A zero-length edge gives 0/0 = NaN, which fails both range tests and
                // reaches the p1 == p2 branch.
                final double t = (sp1x * p2p1x + sp1y * p2p1y) / squaredDistance_p1_p2;

                // Scan through edges. sqrDist < 0 marks an edge whose projection falls outside the segment.
                if (t < 0.0d || t > 1.0d) {
                    sqrDist_i = -1.0d; //Not within the given projection distance, skip it.
                }
                else {
                    double closestPx;
                    double closestPy;
                    if (t == 0.0d || (p1x == p2x && p1y == p2y)) {
                        closestPx = p1x;
                        closestPy = p1y;
                    }
                    else if (t == 1.0d) {
                        closestPx = p2x;
                        closestPy = p2y;
                    }
                    else {
                        closestPx = p1x + t * p2p1x;
                        closestPy = p1y + t * p2p1y;
                    }
                    // A planar projection picks the point and mFastSphericalUtils measures it. The
                    // result is multiplied by 0.25, the same factor the vertex pass uses, so both
                    // passes compare on one scale.
                    sqrDist_i = mFastSphericalUtils.sqrDistance(latP, lngP, closestPy, closestPx) * 0.25;
                }

                if (sqrDist_i >= 0.0) {
                    if (sqrDist_i < minSquaredDistance) {
                        minSquaredDistance = sqrDist_i;
                    }
                }
            }
        }

        // Vertex distances are always compared too; the closest boundary point may be a corner
        // even when some edge has a perpendicular foot within its segment.
            for (int ring = coordinates.length; --ring >= 0;) {
                ringCoordinates = coordinates[ring];

                for (int k = ringCoordinates.length; --k >= 0;) {
                    double [] first_coord = ringCoordinates[k];
                    double p1x = first_coord[0];
                    double p1y = first_coord[1];
                    sqrDist_i = mFastSphericalUtils.sqrDistance(latP, lngP, p1y, p1x) * 0.25;

                    if (sqrDist_i >= 0.0) {
                        if (sqrDist_i < minSquaredDistance) {
                            minSquaredDistance = sqrDist_i;
                        }
                    }
                }
            }

        // If mCoordinates holds no positions, the minimum stays Double.MAX_VALUE, which narrows to
        // Float.POSITIVE_INFINITY.
        return (float)minSquaredDistance;
    }

    /**
     * Raw JsonSerializer, so src is cast and must be an MPPolygonGeometry. The output is a Feature
     * with an optional bbox, a geometry holding the polygon's type and nested coordinate arrays,
     * and an empty properties object.
     */
    static class GeoJSONFeatureAdapter implements JsonSerializer {
        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            final MPPolygonGeometry polygon = (MPPolygonGeometry)src;

            final JsonObject feature = new JsonObject();
            feature.addProperty("type", "Feature");
            {
                // Add bbox
                if (polygon.mBbox != null) {
                    JsonArray bbox = new JsonArray(polygon.mBbox.length);
                    for (double bbox_value : polygon.mBbox) {
                        bbox.add(bbox_value);
                    }

                    feature.add("bbox", bbox);
                }

                // Add geometry
                final JsonObject geometry = new JsonObject();

                //Add props
                final JsonObject properties = new JsonObject();

                {
                    geometry.addProperty("type", polygon.type);
                    JsonArray coordinates = new JsonArray();
                    {
                        // Every value of every position is copied, so positions with more than two
                        // numbers keep their extra values.
                        for (double [][] polygonCoordinates : polygon.mCoordinates) {
                            JsonArray ringArray = new JsonArray();
                            for (double [] pointCoordinates : polygonCoordinates) {
                                JsonArray coordinatesArray = new JsonArray();
                                for (double coordinateValue : pointCoordinates) {
                                    coordinatesArray.add(coordinateValue);
                                }
                                ringArray.add(coordinatesArray);
                            }
                            coordinates.add(ringArray);
                        }
                    }
                    geometry.add("coordinates", coordinates); //End coordinates array
                }
                feature.add("geometry", geometry); //End geometry
                feature.add("properties", properties);
            }
            return feature;
        }
    }
}
