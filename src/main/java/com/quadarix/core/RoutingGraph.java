/*
 * Routing graph portion read by Gson, with nodes and edges stored as packed int arrays whose
 * property columns are named by ValueTables. A node row holds latitude and longitude scaled by
 * 1e7, a floor value, and then from position 3 one code per node property. An edge holds its node
 * indices at [0] and per-property codes at [1]. Getters find a property's column by name on first
 * use and either return the raw code or look it up in that property's row of the mapping table.
 * Access entries give per-index restriction lists, and immutableNodes is parsed lazily into a
 * BitSet.
 */
package com.quadarix.core;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Holds a portion of the routing graph with {@code nodes}, {@code edges}, and their
 * properties.
 */
final class RoutingGraph
{
    @SerializedName("graphId")
    private String graphId;

    /**
     * getProperties names the node property columns, and getRow(k) gives the strings that column
     * k's codes index.
     */
    @SerializedName("nodeMapping")
    private ValueTable nodeMapping;

    @SerializedName("edgeMapping")
    private ValueTable edgeMapping;

    @SerializedName("flagMapping")
    private String[] flagMapping;

    /**
     * One row per node: [0] latitude ×1e7, [1] longitude ×1e7, [2] floor value, [3 + k] code for
     * node property k.
     */
    @SerializedName("nodeData")
    private int[][] nodeData;

    /**
     * Per edge: [i][0] holds its node indices and [i][1][k] holds the code for edge property k.
     */
    @SerializedName("edgeData")
    private int[][][] edgeData;

    @SerializedName("graphArea")
    private MPPolygonGeometry graphArea;

    @SerializedName("nodeLabels")
    private NodeLabelEntry[] nodeLabels;

    @SerializedName("nodeAccess")
    AccessEntry[] nodeAccess;

    @SerializedName("edgeAccess")
    AccessEntry[] edgeAccess;

    /**
     * Contains a list of disabled node indices and ranges.
     * E.g "0,12,18-19,88"
     */
    @SerializedName("immutableNodes")
    private String immutableNodes;

    /**
     * Lookups from index to restriction list, built lazily; getNodeRestrictions fills
     * nodeRestrictions.
     */
    Map<Integer, List<String>> nodeRestrictions;
    Map<Integer, List<String>> edgeRestrictions;

    // Edge properties:
    private int distanceIndex    = -1;
    /**
     * Column positions stay -1 until resolved; a property missing from the mapping keeps -1, so
     * each call that needs it scans the names again.
     */
    private int contextIndex     = -1;
    private int highwayIndex     = -1;
    /**
     * This starts at -1, so getEdgeWaitTime resolves the indices lazily on first use.
     */
    private int waitIndex        = -1;
    // Node properties:
    private int boundaryIndex    = -1;
    private int barrierIndex     = -1;
    /**
     * Like waitIndex, this starts at -1, so getNodeWaitTime resolves the indices lazily on first
     * use.
     */
    private int waitTimeIndex    = -1;

    /**
     * rangeParsed ensures immutableNodes is parsed at most once, even when parsing fails and
     * leaves m_immutableBits null.
     */
    private boolean rangeParsed = false;
    @Nullable
    private BitSet m_immutableBits;

    void setEdgeData(int[][][] data)
    {
        // Only the edge arrays are replaced; resolved column positions come from edgeMapping and
        // stay valid while the new data uses the same columns.
        edgeData = data;
    }

    @Nullable
    String getEdgeContext(int i)
    {
        final ValueTable indices = edgeMapping;
        if (this.contextIndex < 0){
            resolveEdgeIndices();
        }
        final String[] mapping = indices.getRow(contextIndex);
        if (this.contextIndex < 0){
            resolveEdgeIndices();
        }
        // The stored code for edge i indexes the context column's row of strings.
        return mapping[edgeData[i][1][this.contextIndex]];
    }

    int[][][] getEdgeData()
    {
        return edgeData;
    }

    final String getGraphId()
    {
        return graphId;
    }

    int[][] getNodeData()
    {
        return nodeData;
    }

    int getEdgeWaitTime(int i)
    {
        if (waitIndex < 0) {
            resolveEdgeIndices();
        }
        // Returns the wait-time column's stored value directly, without a mapping lookup.
        return edgeData[i][1][waitIndex];
    }

    @Override protected void finalize()
            throws Throwable
    {
        super.finalize();
    }

    @Nullable
    String getNodeBarrier(int i)
    {
        if (barrierIndex < 0) {
            resolveNodeIndices();
        }
        final String[] mapping = nodeMapping.getRow(barrierIndex);
        // When the barrier row is empty, a code has no string, so "" is returned instead of
        // indexing.
        if (mapping.length > 0)
        {
            if (barrierIndex < 0) {
                resolveNodeIndices();
            }
            // Node property columns start at position 3, after latitude, longitude and floor.
            return mapping[nodeData[i][3 + barrierIndex]];
        }

        return "";
    }

    int getNodeBoundary(int i)
    {
        // Returns the raw stored code; getNodeBoundaryName maps the same code to its string.
        return nodeData[i][getBoundaryIndex() + 3];
    }

    String getNodeBoundaryName(int i)
    {
        final String[] mapping = nodeMapping.getRow(getBoundaryIndex());
        if (mapping.length > 0)
        {
            return mapping[nodeData[i][3 + getBoundaryIndex()]];
        }

        return "";
    }

    MPRouteCoordinate getNodeCoordinate(int i)
    {
        // Coordinates are stored as integers scaled by 1e7, e.g. 556761234 becomes 55.6761234.
        double lat     = this.nodeData[i][0] * 1e-07;
        double lng     = this.nodeData[i][1] * 1e-07;
        int floorId    = this.nodeData[i][2];
        return new MPRouteCoordinate(lat, lng, floorId);
    }

    @Nullable
    HashMap<String, String> getNodeLabels(int index)
    {
        if (nodeLabels == null) {
            return null;
        }
        // Linear scan; the first entry with a matching index wins, and null means the node has no
        // labels.
        for (NodeLabelEntry entry : nodeLabels) {
            if (entry.index == index) {
                return entry.labels;
            }
        }
        return null;
    }

   @Nullable
    List<String> getNodeRestrictions(int index)
    {
        if (nodeAccess == null) {
            return null;
        }
        // The map is built once and cached; when buildRestrictionMap returns null for empty access
        // data, it is built again on the next call.
        if(nodeRestrictions == null) {
            nodeRestrictions = buildRestrictionMap(nodeAccess);
        }
        return null != nodeRestrictions ? nodeRestrictions.get(index) : null;
    }

    int getNodeWaitTime(int i)
    {
        if (waitTimeIndex < 0) {
            resolveNodeIndices();
        }
        return nodeData[i][3 + waitTimeIndex];
    }

    boolean isInsideGraphArea(MPPoint point)
    {
        if (graphArea != null) {
            // A present area with no coordinates counts as outside.
            return graphArea.mCoordinates.length > 0 && graphArea.isInside(point);
        }
        return false;
    }

    float getEdgeDistance(int i)
    {
        if (distanceIndex < 0) {
            resolveEdgeIndices();
        }
        // Stored values are scaled by 0.001, e.g. 2500 becomes 2.5.
        return edgeData[i][1][distanceIndex] * 0.001f;
    }

    String getEdgeHighway(int i)
    {
        final ValueTable indices = edgeMapping;
        if (highwayIndex < 0){
            resolveEdgeIndices();
        }
        final String[] mapping = indices.getRow(highwayIndex);

        if (highwayIndex < 0){
            resolveEdgeIndices();
        }
        return mapping[edgeData[i][1][highwayIndex]];
    }

    int[] getEdgeNodes(int i)
    {
        return edgeData[i][0];
    }

    /**
     * A duplicate index keeps the last entry's list; null or empty input gives null rather than an
     * empty map.
     */
    @Nullable
    Map<Integer, List<String>> buildRestrictionMap(AccessEntry[] accessEntries){
        if (null == accessEntries || accessEntries.length < 1) {
            return null;
        }

        final Map<Integer, List<String>> restrictionsMap = new HashMap<>(accessEntries.length);

        for (AccessEntry entry : accessEntries) {
            restrictionsMap.put(entry.mappingIndex, entry.restrictions);
        }

        return restrictionsMap;
    }

    private void resolveEdgeIndices()
    {
        // One scan sets all four edge columns together, so the first getter that needs any of them
        // resolves the others too.
        final String[] mapping = edgeMapping.getProperties();

        for (int i = 0, n = mapping.length; i < n; i++) {

            String s = mapping[i];
            switch (s) {
                case "waittime":
                    waitIndex = i;
                    break;
                case "distance":
                    distanceIndex = i;
                    break;
                case "highway":
                    highwayIndex = i;
                    break;
                case "context":
                    contextIndex = i;
                    break;
                default:
                    break;
            }
        }
    }

    boolean isEdgeRestricted(int index, @Nullable List<String> modes){
        return isRestricted(edgeAccess, edgeRestrictions, index, modes);
    }

    private boolean isRestricted(AccessEntry[] accessEntries, Map<Integer, List<String>> mRestrictions, int index, @Nullable List<String> modes) {
        if (null == accessEntries) {
            return false;
        }

        // Without a cached map, a fresh map is built for this call only and is not stored.
        final Map<Integer, List<String>> restrictions = null != mRestrictions ? mRestrictions : buildRestrictionMap(accessEntries);
        if(null == restrictions) {
            return false;
        }

        final List<String> restriction = restrictions.get(index);
        if (null != restriction) {
            // An index with an entry is restricted unless one of the given modes appears in its
            // list, e.g. an entry of ["wheelchair"] with modes ["walk", "wheelchair"] is not
            // restricted; an index with no entry is never restricted.
            boolean isRestricted = true;
            // A null modes list matches no entry, so an index that has an entry is restricted.
            if (null != modes) {
                for (String mode : modes) {
                    if (restriction.contains(mode)) {
                        isRestricted = false;
                        break;
                    }
                }
            }

            return isRestricted;
        }

        return false;
    }

    private int getBoundaryIndex()
    {
        if (boundaryIndex < 0){
            resolveNodeIndices();
        }
        return boundaryIndex;
    }

    private void resolveNodeIndices()
    {
        // One scan sets the barrier, boundary and node wait-time columns together.
        final String[] mapping = nodeMapping.getProperties();

        for (int i = 0, n = mapping.length; i < n; i++) {

            String s = mapping[i];
            switch (s) {
                case "barrier":
                    barrierIndex = i;
                    break;
                case "boundary":
                    boundaryIndex = i;
                    break;
                case "waittime":
                    waitTimeIndex = i;
                    break;
                default:
                    break;
            }
        }
    }

    boolean isNodeRestricted(int index, @Nullable List<String> modes){
        return isRestricted(nodeAccess, nodeRestrictions, index, modes);
    }

    /**
     * Determines if a node lies outside the parsed "immutable nodes" ranges.
     * Returns false when no valid ranges are available.
     */
    boolean isMutableNode(int nodeIndex) {
        if(m_immutableBits == null) {
            if (immutableNodes != null && !rangeParsed) {
                rangeParsed = true;
                m_immutableBits = new BitSet();
                try {
                    //split main array
                    StringTokenizer mainTokenizer = new StringTokenizer(this.immutableNodes, ",");
                    String currentToken;
                    int i = 0;
                    while (mainTokenizer.hasMoreTokens() && i >= 0) {
                        currentToken = mainTokenizer.nextToken();

                        // "5-" splits to ["5"] because split drops trailing empty strings, so the
                        // endsWith check is what rejects it; "-1-2" splits into three parts and
                        // falls to the default case.
                        String[] tokens = currentToken.split("-");

                        int start;
                        int end;

                        switch (tokens.length) {
                            case 1:
                                start = Integer.parseInt(tokens[0]);
                                end = start;
                                break;
                            case 2:
                                start = Integer.parseInt(tokens[0]);
                                end = Integer.parseInt(tokens[1]);
                                break;
                            default:
                                start = -1;
                                end = -1;
                                break;
                        }

                        // A negative or reversed range such as "9-3" sets i to -1, which ends the
                        // loop at the next check.
                        if (start >= 0 && start <= end && !currentToken.endsWith("-")) { // line disabled for \d{1,}-
                            i++;
                            for (int j = start; j <= end; j++) {
                                m_immutableBits.set(j);
                            }
                        } else {
                            //force error
                            i = -1;
                        }

                    }

                    //if immutableNodes doesn't start with number or is of the from "-1-2"
                    if (i <= 0 && !immutableNodes.isEmpty()/* INVALID INPUT*/) {
                        // i is -1 after a rejected token and 0 when no token was read; either way,
                        // with a non-empty string, all bits are discarded. An empty string keeps
                        // the empty BitSet, so every node counts as mutable.
                        m_immutableBits = null;
                    }

                } catch (Exception e) {
                    // Non-numeric parts make parseInt throw; the bits are discarded in the same
                    // way, and because rangeParsed is already true, parsing is not retried.
                    m_immutableBits = null;
                    MPDebugLog.LogE("p0", "Really, REALLY disappointed in your rangeString: " + this.immutableNodes);
                }
            }
        }
        return m_immutableBits != null ? !m_immutableBits.get(nodeIndex) : false;
    }

    boolean hasImmutableNodes() {
        // Reports only whether a range string was supplied, not whether it parsed.
        return immutableNodes != null;
    }

}
