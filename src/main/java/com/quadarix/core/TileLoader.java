/*
 * Loads routing graphs from a cached JSON file through the CachedLoader base and rewrites each
 * graph's turn-restriction edge data before handing the result to the caller. setCallback starts a
 * load of the current file name and routes its result through onParsed. parseInputStream and
 * parseString turn a JSON array of RoutingGraph into a GraphList. onFileLoaded rebuilds the file
 * name when the cache suffix changes. restrictionLists is scratch state for each load, cleared at
 * the start of each non-null parse.
 */
package com.quadarix.core;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.quadarix.core.errors.MIError;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class TileLoader extends CachedLoader<GraphList> {

    private final List<List<List<List<Integer>>>> restrictionLists;

    TileLoader(WeakReference context, String cacheDir, String cacheSuffix) {
        super(context, cacheDir, cacheSuffix);

        useKeyedCache = false;
        defaultErrorCode = 1023;
        // The graph file name depends on the cache directory and suffix, and onFileLoaded
        // recomputes it.
        fileName = CacheKeyBuilder.buildGraphUrl(this.cacheDir, this.cacheSuffix);
        restrictionLists = new ArrayList<>();
    }

    @Override
    protected void setCallback(DataCallback<GraphList> callback) {
        load(fileName, (data, err)->onParsed(callback, data, err));
    }

    @Override
    protected GraphList parseInputStream(InputStream stream)
            throws IOException, JsonIOException, JsonSyntaxException {
        RoutingGraph[] result = MPJsonParser.parse(stream, new PArrayTypeToken(this).getType());
        // A null parse yields null data, which onParsed passes to the callback unchanged together
        // with the error.
        return result != null ? new GraphList(result) : null;
    }

    @Override
    protected void onFileLoaded(String cacheSuffix) {
        this.cacheSuffix = cacheSuffix;
        fileName = CacheKeyBuilder.buildGraphUrl(cacheDir, this.cacheSuffix);
    }

    @SuppressWarnings("unchecked")
    private void onParsed(DataCallback<GraphList> callback, GraphList data, MIError err) {
        // Only non-null data is rewritten; null data still reaches the callback below.
        if (data != null) {
            restrictionLists.clear();

            RoutingGraph[] graphs = data.getGraphs();
            if (graphs == null || graphs.length == 0) {
                callback.onResult(data, err);
                return;
            }

            // Copy over the edge-data, that holds the turn-restrictions
            for (RoutingGraph g : graphs) {
                List<List<List<Integer>>> list = new ArrayList<>();
                // Each entry holds a node path in e[0] and an access list in e[1]; the path is
                // split into consecutive node pairs that all share the access list.
                for (final int[][] e : g.getEdgeData()) {
                    int[] restrictedNodes = e[0];
                    int[] accessList = e[1];
                    // Example: nodes [4, 7, 9] with accesses [-1, 2] give two restrictions, {[4,
                    // 7], [0, 2]} and {[7, 9], [0, 2]}; a path of zero or one node gives none.
                    for (int i = 0, size = restrictedNodes.length-1; i<size; i++) {
                        // A raw list holding two entries: the node pair, then the access list.
                        List turnNodeList = new ArrayList<>();

                        turnNodeList.add(Arrays.asList(restrictedNodes[i], restrictedNodes[i + 1]));

                        List<Integer> accesses = new ArrayList<Integer>(accessList.length);
                        for (int access : accessList) {
                            // Negative access values are stored as 0.
                            access = access < 0 ? 0 : access;
                            accesses.add(access);
                        }
                        turnNodeList.add(accesses);
                        list.add(turnNodeList);
                    }
                }
                restrictionLists.add(list);
            }

            int nGraphs = graphs.length;
            // Index i of restrictionLists matches index i of graphs, because both loops walk
            // graphs in the same order.
            for (int i = 0; i < nGraphs; i++) {

                List<List<List<Integer>>> resList = restrictionLists.get(i);
                int resSize = resList.size();

                // Each restriction becomes a two-row array, with the node pair in row 0 and the
                // accesses in row 1; a graph without edge entries gets an empty array.
                int[][][] restrictions = new int[resSize][2][];
                for (int j = 0, rSize = restrictions.length; j < rSize; j++) {
                    List<Integer> listNodes    = resList.get(j).get(0);
                    List<Integer> listAccesses = resList.get(j).get(1);

                    restrictions[j][0] = new int[listNodes.size()];
                    restrictions[j][1] = new int[listAccesses.size()];

                    int c = 0;
                    for (int lN : listNodes)
                        restrictions[j][0][c++] = lN;

                    c = 0;
                    for (int lA : listAccesses)
                        restrictions[j][1][c++] = lA;
                }

                // The graphs are changed in place, so the GraphList given to the callback carries
                // the rewritten edge data.
                graphs[i].setEdgeData(restrictions);
            }
        }

        callback.onResult(data, err);
    }

    @Override
    protected GraphList parseString(String string) throws IOException, JsonIOException,
                                                          JsonSyntaxException {
        RoutingGraph[] result = MPJsonParser.parse(string, new PArrayTypeToken2(this).getType());
        return result != null ? new GraphList(result) : null;
    }
}
