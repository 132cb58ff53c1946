package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.github.davidmoten.rtree.Entry;
import com.github.davidmoten.rtree.RTree;
import com.github.davidmoten.rtree.geometry.Geometries;
import com.github.davidmoten.rtree.geometry.Geometry;
import com.github.davidmoten.rtree.geometry.Rectangle;
import com.github.davidmoten.rtree.internal.EntryDefault;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class LocationClusterer
{
    private final ClusterRenderer renderer;
    private final MPIProjection projection;
    private final List<MPLocation> locations = new ArrayList<>();
    private final MPClusterIconAdapter iconAdapter;
    private final HashMap<MPLocation, LocationCluster> clusters = new HashMap<>();

    LocationClusterer(ClusterRenderer renderer, MPClusterIconAdapter iconAdapter, MPIProjection projection)
    {
        this.renderer = renderer;
        this.iconAdapter = iconAdapter;
        this.projection = projection;
    }

    List<MPViewModel> cluster(List<MPLocation> locationsToCluster)
    {
        clusters.clear();
        locations.clear();
        locations.addAll(locationsToCluster);

        // Starting at MAX_VALUE guarantees the first pass runs; afterwards count holds how many
        // clusters the last pass created.
        int count = Integer.MAX_VALUE;
        int iter = 0;
        while (count > 0 && iter < 10) {

            HashMap<MPLocation, Point> locationsAndTheirPoints = new HashMap<>();
            for (MPLocation location : locations) {
                MPPoint centerPosition =  location.getPoint();
                Point point = projection.toScreenLocation(centerPosition.getLatLng());
                // Locations that cannot be projected are left out of this pass entirely and cannot
                // root a cluster.
                if (point != null) {
                    locationsAndTheirPoints.put(location, point);
                }
            }

            // Build R-tree
            List<Entry<MPLocation, Geometry>> entries = new ArrayList<>();
            for (Map.Entry<MPLocation, Point> hashMapEntry : locationsAndTheirPoints.entrySet()) {

                MPLocation key = hashMapEntry.getKey();
                Point value = hashMapEntry.getValue();

                MPDisplayRule displayRule = QuadaRix.getDisplayRule(key);
                // Locations without a rule, or not visible at this zoom, stay out of the tree, so
                // nothing can cluster against them.
                if(null == displayRule ||
                        !displayRule.isVisibleAt(projection.getZoom(), (int) (projection.getZoom() - projection.getNativeZoom()))) {
                    continue;
                }

                // Resetting highlighted lets each visible location in the working list act as a
                // root again in this pass.
                key.highlighted = false;
                Bitmap bm = null;
                if (key.selected && clusters.containsKey(key)) {
                    LocationCluster cluster = clusters.get(key);
                    MPViewModel model = cluster.createViewModel(projection, displayRule);
                    if (model != null) {
                        bm = model.getImage();
                        value = projection.toScreenLocation(cluster.getCenter());
                        if (null == value) {
                            continue;
                        }
                    }
                }
                if(bm == null) {
                    bm = (Bitmap) key.getIconPair().first;
                }
                Rectangle rect = bitmapBounds(bm, value);
                entries.add(new EntryDefault(key, rect));
            }
            iter++;
            count = buildClusters(RTree.create(entries), locationsAndTheirPoints);
        }

        // One model per cluster left in the map, using the display rule of its first member; null
        // models are dropped.
        ArrayList<MPViewModel> resultArray = new ArrayList<>(clusters.size());
        for (HashMap.Entry<MPLocation, LocationCluster> entry : clusters.entrySet()) {
            LocationCluster cluster = entry.getValue();
            if (cluster != null) {
                MPDisplayRule displayRule = ((DisplayRuleProvider) QuadaRix.getInstance().getDisplayRuleProviderRef().get()).getLocationRule(cluster.getMembers().get(0));
                MPViewModel model = entry.getValue().createViewModel(projection, displayRule);
                if (model != null) {
                    resultArray.add(model);
                }
            }
        }

        // The renderer is cleared and given every cluster, including ones whose view model was
        // null, between setBusy(true) and setBusy(false).
        renderer.setBusy(true);
        renderer.clearMarkers();
        for (HashMap.Entry<MPLocation, LocationCluster> entry : clusters.entrySet()) {
            LocationCluster cluster = entry.getValue();
            renderer.addMarker(cluster);
        }
        renderer.setBusy(false);

        return resultArray;
    }

    /**
     * One clustering pass; it returns the number of new clusters formed, which cluster() uses to
     * decide whether to run again, and merges into existing clusters are not counted.
     */
    private int buildClusters(RTree<MPLocation, Geometry> tree, HashMap<MPLocation, Point> locationsAndTheirPoints)
    {
        List<LocationCluster> newClusters = new ArrayList<>();
        List<MPLocation> insertedClusters = new ArrayList<>();
        for (MPLocation location : locations) {
            // Highlighted locations have already joined a cluster, and unprojected ones have no
            // screen point.
            if (location.highlighted || !locationsAndTheirPoints.containsKey(location)) {
                continue;
            }

            Bitmap bm = (Bitmap) location.getIconPair().first;
            if(bm == null) {
                continue;
            }
            // The search uses the root's own icon rectangle at its projected point, so any entry
            // rectangle it touches is a hit.
            Rectangle searchRect = bitmapBounds(bm, locationsAndTheirPoints.get(location));
            List<MPLocation> searchResults = new ArrayList<>();
            // The hits include the root's own entry; isClusterCandidate drops it because its rank
            // is equal.
            tree.search(searchRect).forEach(result -> searchResults.add(result.value()));

            List<MPLocation> allCandidates = new ArrayList<>();
            for (MPLocation searchResult : searchResults) {
                MPDisplayRule displayRule = QuadaRix.getDisplayRule(location);
                // The root's display rule is checked for each hit; when it fails, no hit is taken.
                if(null != displayRule &&
                        displayRule.isVisibleAt(projection.getZoom(), (int) (projection.getZoom() - projection.getNativeZoom()))) {
                    if (searchResult.selected) {
                        LocationCluster cluster = clusters.get(searchResult);
                        if (cluster != null) {
                            for (MPLocation member : cluster.getMembers()) {
                                if (isClusterCandidate(location, member)) {
                                    allCandidates.add(member);
                                }
                            }
                        }
                    } else {
                        if (isClusterCandidate(location, searchResult)) {
                            allCandidates.add(searchResult);
                        }
                    }
                }
            }

            if (allCandidates.size() > 0) {
                if (location.selected) {
                    LocationCluster cluster = clusters.get(location);
                    if (cluster != null) {
                        for (MPLocation candidate : allCandidates) {
                            if (candidate.selected && clusters.containsKey(candidate)) {
                                cluster.absorb(clusters.get(candidate));
                                // Removing the absorbed cluster's key keeps it from also being
                                // rendered as a separate marker.
                                clusters.remove(candidate);
                            } else {
                                if (candidate.selected && renderer.getMarker(candidate.getLocationId()) != null) {
                                    cluster.absorb(renderer.getMarker(candidate.getLocationId()));
                                } else {
                                    if (!candidate.selected) {
                                        insertedClusters.add(candidate);
                                        cluster.updateMembers(Collections.singletonList(candidate));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A plain root starts a new cluster with the candidates not yet claimed; fewer
                    // than two entries means no other location qualified.
                    List<MPLocation> finalList = new ArrayList<>();
                    finalList.add(location);
                    for (MPLocation candidate : allCandidates) {
                        if (candidate.highlighted) {
                            continue;
                        }
                        finalList.add(candidate);
                    }
                    if (finalList.size() < 2) {
                        continue;
                    }
                    // The constructor marks every member highlighted, so none of them can root a
                    // cluster or be picked by a later plain root in this pass.
                    LocationCluster cluster = new LocationCluster(finalList, iconAdapter);
                    insertedClusters.addAll(finalList);
                    newClusters.add(cluster);
                }
            }
        }

        for (LocationCluster cluster : newClusters) {
            MPLocation clusterLocation = cluster.getClusterLocation();
            locations.add(clusterLocation);
            clusters.put(clusterLocation, cluster);
        }
        locations.removeAll(insertedClusters);

        return newClusters.size();
    }

    /**
     * Rectangle of the bitmap's size centred on the point, using integer halves, e.g. a 25x40 icon
     * at (100, 200) gives (88, 180)-(112, 220).
     */
    private Rectangle bitmapBounds(Bitmap bitmap, Point point)
    {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int x = point.x;
        int y = point.y;
        return Geometries.rectangle(x - w / 2, y - h / 2, x + w / 2 , y + h / 2);
    }

    /**
     * Two locations cluster only if both have a type and the types match ignoring case, their
     * ranks differ, neither is a venue, building or floor, and they share a floor index; the rank
     * check is what keeps a root from matching itself.
     */
    private boolean isClusterCandidate(MPLocation rootLocation, MPLocation candidate)
    {
        return (
            candidate != null &&
            rootLocation.getType() != null &&
            candidate.getType() != null &&
            rootLocation.getType().equalsIgnoreCase(candidate.getType()) &&
            rootLocation.getRank() != candidate.getRank() &&
            rootLocation.getBaseType() != MPLocationBaseType.VENUE &&
            rootLocation.getBaseType() != MPLocationBaseType.BUILDING &&
            rootLocation.getBaseType() != MPLocationBaseType.FLOOR &&
            candidate.getBaseType() != MPLocationBaseType.VENUE &&
            candidate.getBaseType() != MPLocationBaseType.BUILDING &&
            candidate.getBaseType() != MPLocationBaseType.FLOOR &&
            rootLocation.getFloorIndex() == candidate.getFloorIndex()
        );
    }
}
