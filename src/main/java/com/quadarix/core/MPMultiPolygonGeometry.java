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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A MPMultiPolygonGeometry is a MPGeometry with multiple polygons inside it
 *
 */

public class MPMultiPolygonGeometry extends MPGeometry {

    /** Bounding box: min longitude (0), min latitude (1), max longitude (2), max latitude (3) */
    @SerializedName("bbox")
    protected double[] mBbox;
    /**
     * GeoJSON order applies: each vertex is [longitude, latitude], nested as
     * [polygon][ring][vertex][xy], with ring 0 the outer ring and any later rings holes.
     */
    @SerializedName("coordinates")
    protected double[][][][] mCoordinates;

    /**
     * The next four fields are lazy caches built from mBbox and mCoordinates; clearCache resets
     * them whenever either array is replaced.
     */
    private MPPoint position;
    private MPLatLngBounds latLngBounds;
    private MICoordinateBounds coordinateBounds;
    /**
     * A value of -1 marks the area as not yet computed, since a real area is never below 0.001.
     */
    private float area;
    /**
     * computeSquaredDistance replaces this with a new instance centred on the query latitude, so
     * getArea re-centres it on mBbox[1] before each use.
     */
    private MPFastSphericalUtils sphericalUtils = new MPFastSphericalUtils(0d);

    /**
     * Instantiates a new MPMultiPolygonGeometry.
     */
    public MPMultiPolygonGeometry() {
        iType = 5;
        type = "MultiPolygon";
        area = -1;
    }

    /**
     * Even-odd ray test on one ring. Each vertex is [lng, lat], so iX and jX hold latitudes and iY
     * and jY hold longitudes; a ray is cast along the longitude axis and the crossings are
     * counted.
     */
    private static boolean isPointInRing(double pLat, double pLng, double[][] ring) {
        int j = ring.length-1;
        boolean oddTransitions = false;

        // j starts at the last vertex, so the closing edge from the last vertex back to the first
        // is also tested.
        for (int i = 0; i < ring.length; j = i++) {
            double iX = ring[i][1];
            double iY = ring[i][0];

            double jX = ring[j][1];
            double jY = ring[j][0];

            // Only edges that straddle pLat count, which also keeps jX - iX from being zero in the
            // division below.
            if ((iX > pLat) != (jX > pLat)) {
                // This is the longitude where the edge crosses pLat. For example, the edge (lat 0,
                // lng 0) to (lat 2, lng 4) crosses pLat 1 at lng 2, so a point with lng below 2
                // toggles the flag.
                if (pLng < (pLat - iX) * (jY - iY) / (jX - iX) + iY)
                    oddTransitions = !oddTransitions;
            }
        }
        return oddTransitions;
    }

    /**
     * Gets coordinate bounds. Only available intra-SDK
     *
     * @return the coordinate bounds
     */
    final MICoordinateBounds getCoordinateBounds() {
        if (coordinateBounds == null) {
            // mBbox is [minLng, minLat, maxLng, maxLat], so this passes the corners as (maxLat,
            // maxLng) and (minLat, minLng). A null or short bbox fails here.
            coordinateBounds = new MICoordinateBounds(new MICoordinate(mBbox[3],mBbox[2]), new MICoordinate(mBbox[1],mBbox[0]));
        }

        return coordinateBounds;
    }

    /**
     * Gets the area of the geometry in m2
     *
     *
     * @return the area of the geometry in m2
     */
    @Override
    public float getArea() {
        if (area < 0) {
            // The area calculation is referenced to the southern edge of the bounding box,
            // mBbox[1].
            double areaSum = 0;
            for (double[][][] polygon : mCoordinates) {
                areaSum += Math.abs(sphericalUtils.updateReferenceLatitude(mBbox[1]).area(polygon));
            }
            float unsafeArea = (float) areaSum;
            // Each polygon counts by its magnitude. A zero result is clamped to 0.001 m², so the
            // value stays above the -1 "not computed" marker and is never recomputed.
            area = unsafeArea <= 0 ? 0.001f : unsafeArea;
            area = unsafeArea <= 0 ? 0.001f : unsafeArea;
        }
        return area;
    }

    /**
     * Get the bounding box
     *
     * @return the BBox
     */
    public double[] getBBox() {
        return mBbox;
    }

    /**
     * Get coordinates for the MultiPolygon, with following element hierarchy: [polygon][ring index][vertex index][xy]
     *
     * @return the coordinates
     */

    public double[][][][] getCoordinates() {
        return mCoordinates;
    }

    /**
     * Gets lat lng bounds.
     *
     * @return the lat lng bounds
     */
    public MPLatLngBounds getLatLngBounds() {
        if (latLngBounds == null) {
            // The ±1000 start values lie outside every valid latitude and longitude, so the first
            // vertex always replaces them.
            double minLat = 1000;
            double minLng = 1000;
            double maxLat = -1000;
            double maxLng = -1000;

            for (int i = mCoordinates.length; --i >= 0;) {
                // Only the outer ring (index 0) of each polygon is scanned, because holes lie
                // inside it and cannot widen the bounds.
                for (double[] coor : mCoordinates[i][0]) {
                    double lng = coor[0];
                    double lat = coor[1];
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
            }

            MPLatLngBounds.Builder builder = new MPLatLngBounds.Builder();
            builder.include(new MPLatLng(minLat, minLng));
            builder.include(new MPLatLng(maxLat, maxLng));
            latLngBounds = builder.build();
        }

        return latLngBounds;
    }

    /**
     * Gets reference position/centerposition of the polygon, used for rendering texts and Icons
     *
     * Average of the vertices of the outer ring of every polygon
     *
     * @return the position of the Polygon
     */

    public MPPoint getPosition() {
        if (position == null) {
            double sumLat = 0;
            double sumLng = 0;
            int verticesCount = 0;

            for (int i = mCoordinates.length; --i >= 0;) {
                double[][] ring = mCoordinates[i][0];
                // All outer-ring vertices are averaged with equal weight, so a polygon with more
                // vertices pulls the position toward itself. A closed ring that repeats its first
                // vertex counts that vertex twice.
                verticesCount += ring.length;
                for (double[] coord : ring) {
                    sumLat += coord[1];
                    sumLng += coord[0];
                }
            }

            // With no polygons, verticesCount is 0 and both coordinates become NaN.
            final double oneOverVertexCount = 1/(double)verticesCount;
            // MPPoint takes (lat, lng), while coordinates are stored as [lng, lat].
            position = new MPPoint(sumLat*oneOverVertexCount, sumLng*oneOverVertexCount);
        }

        return position;
    }

    /**
     * Get squared distance to the closest edge, or -1 if the position is outside the bounding box.
     *
     * @param latLng the lat lng
     * @return the squared distance to the closest edge
     */
    public float getSquaredDistanceToClosestEdge(MPLatLng latLng) {
        return computeSquaredDistance(latLng.getLat(), latLng.getLng(), true);
    }

    /**
     * Get squared distance to the closest edge, or -1 if the point is outside the bounding box.
     *
     * @param point the point
     * @return the squared distance to the closest edge
     */
    public float getSquaredDistanceToClosestEdge(MPPoint point) {
        return computeSquaredDistance(point.getLat(), point.getLng(), true);
    }

    /**
     * Is inside using the Ray Casting algorithm
     *
     * @param latLng the lat lng
     * @return the boolean
     */
    @Override
    public boolean isInside(MPLatLng latLng) {
        return containsLatLng(latLng.getLat(), latLng.getLng());
    }

    /**
     * Is inside boolean.
     *
     * @param point the point
     * @return the boolean
     */
    public boolean isInside(MPPoint point) {
        return containsLatLng(point.getLat(), point.getLng());
    }

    /**
     * Sets BBox.
     *
     * @param bbox the bbox
     */
    public void setBBox(double[] bbox) {
        mBbox = bbox;
        clearCache();
    }

    /**
     * Set coordinates of the geometry, path contains the following element order { polygon index, ring index, vertex index, xy }
     *
     * @param coordinates the coordinates
     */
    public void setCoordinates(double[][][][] coordinates) {
        mCoordinates = coordinates;
        clearCache();
    }

    /**
     * Returns a list of MPPolygonGeometry objects, one for each polygon part in this MultiPolygon
     *
     * @return the list of MPPolygonGeometry objects
     */
    public List<MPPolygonGeometry> toMPPolygonGeometries() {
        List<MPPolygonGeometry> list = new ArrayList<>();
        for (double [][][] polygon : mCoordinates) {
            list.add(new MPPolygonGeometry(polygon));
        }
        return list;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        if (MPDebugLog.isDeveloperMode()) {
            // The area shown is the cached field, which reads -1 until getArea has been called.
            return String.format(Locale.ROOT, "BBOX: [%.4f, %.4f, %.4f, %.4f] / a: %.2f", mBbox[0], mBbox[1], mBbox[2], mBbox[3], area);
        } else {
            return super.toString();
        }
    }

    @Override
    void clearCache() {
        // Any geometry change must drop every cached value derived from the coordinates or the
        // bounding box.
        super.clearCache();

        position = null;
        latLngBounds = null;
        coordinateBounds = null;
        area = -1;
    }

    /**
     * Unlike the public variants, this one skips the bounding-box check and always returns a
     * distance.
     */
    float squaredDistanceToEdge(MPLatLng latLng) {
        return computeSquaredDistance(latLng.getLat(), latLng.getLng(), false);
    }

    private boolean containsLatLng(double lat, double lng) {
        // The bounding-box test is a quick reject that avoids the ring tests; it assumes the bbox
        // encloses every polygon.
        if (lat > mBbox[3] || lat < mBbox[1] || lng > mBbox[2] || lng < mBbox[0]) {
            return false;
        } else {
            boolean inside = false;
            // The point is inside when it lies in the outer ring of any polygon and in none of
            // that polygon's holes.
            for (int i = mCoordinates.length; --i >= 0;) {
                double[][][] ringList = mCoordinates[i];
                inside = isPointInRing(lat, lng, ringList[0]);
                int ringListCount = ringList.length;

                // Make sure point isn't excluded by any inner rings
                if (inside && ringListCount > 1) {
                    for (int j = 1; j < ringListCount; ++j) {
                        if (isPointInRing(lat, lng, ringList[j])) {
                            inside = false;
                            break;
                        }
                    }
                }
                if (inside) {
                    return true;
                }
            }
            return inside;
        }
    }

    private float computeSquaredDistance(double lat, double lng, boolean respectBound) {

        if (respectBound && (lat > mBbox[3] || lat < mBbox[1] || lng > mBbox[2] || lng < mBbox[0])) {
            return -1;
        }

        // The distance helper is re-centred on the query latitude. This replaces the shared field,
        // so it is not thread-safe.
        sphericalUtils = new MPFastSphericalUtils(lat);

        int i = mCoordinates.length;
        int j;
        double minSqDistPtr = Double.MAX_VALUE;
        while (--i >= 0) {
            int polygonCount = mCoordinates[i].length;
            // Despite its name, polygonCount walks the rings of polygon i, holes included.
            while(--polygonCount >= 0) {
                double xy[][] = mCoordinates[i][polygonCount];

                int size = xy.length;
                j = size;
                while(--j >= 0) {
                    double[] pt1 = xy[j];
                    // Each vertex is paired with the one before it; vertex 0 pairs with the last
                    // vertex, which closes the ring.
                    double[] pt2 = xy[j > 0 ? j - 1 : size - 1];
                    double pt1y = pt1[1];
                    double pt1x = pt1[0];
                    double pt2y = pt2[1];
                    double pt2x = pt2[0];
                    double pt2MinusPt1x = pt2x - pt1x;
                    double pt2MinusPt1y = pt2y - pt1y;
                    // u is the projection factor of the query point onto the edge, treating
                    // degrees as planar. A zero-length edge gives 0/0, which is NaN, so that edge
                    // fails the 0..1 check and is skipped.
                    double u = ((lat - pt1y) * pt2MinusPt1y + (lng - pt1x) * pt2MinusPt1x) / (pt2MinusPt1y*pt2MinusPt1y + pt2MinusPt1x*pt2MinusPt1x);

                    final double squaredDistance;
                    // Projections that fall outside the segment are marked -1, so the minimum
                    // check below ignores them.
                    if (u < 0 || u > 1)
                        squaredDistance = -1;
                    else {
                        // pt2y and pt1x are reused to hold the (lat, lng) of the closest point on
                        // the segment.
                        if (u == 0 || (pt1x == pt2x && pt1y == pt2y))
                            pt2y = pt1y;
                        else if (u == 1) {
                            pt1x = pt2x;
                        } else {
                            pt2y = pt1y + u * pt2MinusPt1y;
                            pt1x = pt1x + u * pt2MinusPt1x;
                        }
                        // The distance is scaled by 0.25 here and in the vertex fallback alike, so
                        // both results can be compared.
                        squaredDistance = 0.25f * sphericalUtils.sqrDistance(lat, lng, pt2y, pt1x);
                    }

                    if (0 <= squaredDistance && squaredDistance < minSqDistPtr) {
                        minSqDistPtr = squaredDistance;
                    }
                }
            }
        }
        // Vertex distances are always compared too, since the closest boundary point may be a
        // corner even when some edge has a perpendicular foot within its segment.
            i = mCoordinates.length;
            while(--i >= 0) {
                int polygonCount = mCoordinates[i].length;
                while(--polygonCount >= 0) {
                    double xy[][] = mCoordinates[i][polygonCount];
                    j = xy.length;
                    while(--j >= 0) {
                        double[] pt1 = xy[j];
                        double squaredDist = 0.25f * sphericalUtils.sqrDistance(lat, lng, pt1[1], pt1[0]);
                        if (0 <= squaredDist && squaredDist < minSqDistPtr) {
                            minSqDistPtr = squaredDist;
                        }
                    }
                }
            }
        // If there is no coordinate at all, the result is Double.MAX_VALUE cast to float, which is
        // Infinity.
        return (float)minSqDistPtr;
    }

    /**
     * Serialises the geometry as a GeoJSON Feature with empty properties; bbox is written only
     * when it is set.
     */
    static class GeoJSONFeatureAdapter implements JsonSerializer<MPMultiPolygonGeometry> {

        @Override
        public JsonElement serialize(MPMultiPolygonGeometry src, Type typeOfSrc, JsonSerializationContext context) {

            JsonObject feature = new JsonObject();
            feature.addProperty("type","Feature");
            if(src.mBbox != null) {
                JsonArray bboxJsonArray = new JsonArray(src.mBbox.length);
                for (double v : src.mBbox) {
                    bboxJsonArray.add(v);
                }
                feature.add("bbox",bboxJsonArray);
            }

            JsonObject geometry = new JsonObject();
            JsonObject properties = new JsonObject();

            geometry.addProperty("type",src.type);
            JsonArray coordinatesJsonArray = new JsonArray();
            for (double[][][] polygon : src.mCoordinates) {
                JsonArray polygonJsonArray = new JsonArray();
                for (double[][] ring : polygon) {
                    JsonArray ringJsonArray = new JsonArray();
                    for (double[] coords : ring) {
                        JsonArray coordinateJsonArray = new JsonArray();
                        for (double coord : coords) {
                            coordinateJsonArray.add(coord);
                        }
                        ringJsonArray.add(coordinateJsonArray);
                    }
                    polygonJsonArray.add(ringJsonArray);
                }
                coordinatesJsonArray.add(polygonJsonArray);
            }
            geometry.add("coordinates",coordinatesJsonArray);

            feature.add("geometry",geometry);
            feature.add("properties",properties);

            return feature;
        }
    }
}
