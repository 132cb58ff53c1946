/*
 * Holds the list of venues loaded for the app and answers lookups on it: by id or graph id through
 * linear case-insensitive scans, by administrative id through a lowercased map, by nearest edge to
 * a camera target, and by overlap with visible map bounds. The constructor and merge both end in
 * rebuildIndexes, which keeps the two maps in step with the list. merge updates the list in place
 * and tags venues with state values: 1 for incoming new ones, 2 for updated ones and 3 for dropped
 * ones. releaseVenues clears those values again.
 */
package com.quadarix.core;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("ALL")
public class MPVenueCollection {

    /**
     * Stored as the caller's own list, not a copy; merge clears and refills it in place, so it
     * must be mutable.
     */
    private final List<MPVenue> venues;
    /**
     * Keyed by exact id and read only by merge, to match incoming venues; with duplicate ids the
     * last venue in the list wins.
     */
    private final HashMap<String, MPVenue> venuesById;
    /**
     * Keyed by administrative id lowercased with Locale.ROOT, so lookups do not depend on the
     * device locale.
     */
    private final HashMap<String, MPVenue> venuesByAdministrativeId;
    /**
     * Filled by getDefaultVenue on first use and left untouched by merge.
     */
    private MPVenue defaultVenue;
    /**
     * Set to true for the duration of merge and back to false at its end.
     */
    private final AtomicBoolean updating = new AtomicBoolean();

    MPVenueCollection(List<MPVenue> venues) {
        this.venues = venues;

        int collectionSize = venues.size();
        venuesById = new HashMap<>(collectionSize);
        venuesByAdministrativeId = new HashMap<>(collectionSize);
        rebuildIndexes();
    }

    /**
     * Prepares each venue before indexing it. Maps are cleared first, so entries for venues
     * dropped by merge are no longer reachable through getVenueByName.
     */
    private void rebuildIndexes() {
        venuesById.clear();
        venuesByAdministrativeId.clear();
        for (MPVenue venue : venues) {
            // Cleanup runs on every rebuild, so venues adopted by merge are normalised the same
            // way as those given to the constructor.
            venue.clearEmptyAliases();
            venue.clearEmptyFields();
            venuesById.put(venue.getId(), venue);
            venuesByAdministrativeId.put(
                    venue.getAdministrativeId().toLowerCase(Locale.ROOT),
                    venue
            );
        }
    }

    /**
     * Finds and returns the venue whose closest edge is closest to {@code target}.
     */
    public static MPVenue getVenueClosestToCameraTarget(MPLatLng target, List<MPVenue> venues) {
        MPVenue closestVenue = null;

        if (target == null || venues == null || venues.isEmpty()) {
            return closestVenue;
        }

        // h and k are longitude and latitude passed as x and y; path points are read in the same
        // [0], [1] order.
        double h = target.getLng();
        double k = target.getLat();
        double minDistance = Double.MAX_VALUE;

        for (MPVenue venue : venues) {
            for (double[][] path : venue.getCoordinates()) {
                // Each path is walked segment by segment from its last point back to its first; a
                // path with a single point yields no segment.
                double[] lastPoint = path[path.length - 1];

                for (int i = path.length - 2; i >= 0; i--) {
                    double[] currentPoint = path[i];

                    // Squared distances keep the ordering of true distances, so the nearest venue
                    // is found without a square root.
                    double distance = MPFastSphericalUtils.getSquaredDistanceToLine(h, k,
                            lastPoint[0], lastPoint[1],
                            currentPoint[0], currentPoint[1]
                    );

                    // Strict less-than, so on a tie the venue met first in the list is kept.
                    if (distance < minDistance) {
                        closestVenue = venue;
                        minDistance = distance;
                    }

                    lastPoint = currentPoint;
                }
            }
        }

        return closestVenue;
    }

    /**
     * Note: {@code venueBBox}, must contain 4 values in the following order:
     * [minumumLongitude, minimumLatitude, maximumLongitude, maximumLatitude]
     */
    public static double intersectionArea(double[] venueBBox, @NonNull MPLatLngBounds bounds) {

        // Overlap on each axis is the smaller maximum minus the larger minimum; e.g. bbox
        // [0,0,10,10] and bounds from (5,5) to (15,15) give 10-5=5 on each axis, so the area is
        // 25.
        double xOverlap = Math.min(venueBBox[2], (bounds.getNorthEast().getLng())) - Math.max(venueBBox[0], bounds.getSouthWest().getLng());
        double yOverlap = Math.min(venueBBox[3], (bounds.getNorthEast().getLat())) - Math.max(venueBBox[1], bounds.getSouthWest().getLat());

        // Disjoint boxes give a negative overlap and return 0; boxes that only share an edge give
        // 0 overlap and also return 0.
        if (xOverlap < 0.0 || yOverlap < 0.0)
            return 0.0;

        return xOverlap * yOverlap;
    }

    boolean merge(MPVenueCollection otherCollection) {
        updating.set(true);
        List<MPVenue> newCollection = otherCollection.venues;
        ArrayList<MPVenue> venuesToKeep = new ArrayList<>(newCollection.size());

        // Walks the incoming list from its end, so venuesToKeep, and thus the final list, is in
        // reverse order relative to otherCollection.
        for (int i = newCollection.size() - 1; i >= 0; i--) {
            MPVenue otherVenue = newCollection.get(i);
            String otherId = otherVenue.getId();

            MPVenue myVenue = venuesById.get(otherId);
            if (myVenue != null) {
                // The existing object is updated and kept rather than replaced by the incoming
                // one.
                myVenue.copyFrom(otherVenue);
                myVenue.setStateBits(2);
                venuesToKeep.add(myVenue);
            } else {
                otherVenue.setStateBits(1);
                venuesToKeep.add(otherVenue);
            }
        }
        // Leaves in venues only those absent from the incoming data; removeAll matches through
        // MPVenue.equals.
        venues.removeAll(venuesToKeep);
        if (!venues.isEmpty()) {
            for (MPVenue venueToRemove : venues) {
                venueToRemove.setStateBits(3);
            }
        }

        // Replaces the contents in place, then rebuilds the maps so they drop the removed venues.
        venues.clear();
        venues.addAll(venuesToKeep);
        rebuildIndexes();
        updating.set(false);
        return true;
    }

    List<MPVenue> getVenueList() {
        return venues;
    }

    public MPVenue getDefaultVenue() {
        // Resolved once; afterwards the cached venue is returned even if settings or the list
        // change.
        if (defaultVenue == null) {
            MPAppConfig appConfig = QuadaRix.getAppConfig();
            if (appConfig != null) {
                HashMap<String, String> settings = appConfig.getAppSettings();
                if (settings != null) {

                    String defaultVenueId = settings.get("defaultVenue");
                    if (defaultVenueId != null) {
                        try {

                            for (MPVenue venue : this.venues) {
                                // The setting is matched against the id exactly, whereas
                                // getVenueById ignores case.
                                if (defaultVenueId.equals(venue.getId())) {
                                    defaultVenue = venue;
                                    break;
                                }
                            }

                        } catch (Exception e) {
                            MPDebugLog.LogE(getClass().getSimpleName(), "Default venue was null!");
                        }
                    }
                }
            }

            // Falls back to the first venue when the setting is absent or names no loaded venue;
            // null only when there are no venues.
            if (defaultVenue == null && venues != null && !venues.isEmpty()) {
                defaultVenue = venues.get(0);
            }
        }
        return defaultVenue;
    }

    public MPVenue getVenueById(String id) {
        MPVenue result = null;

        // A null or empty id returns null without scanning; the first case-insensitive match in
        // list order wins.
        if (venues != null && !TextUtils.isEmpty(id)) {
            for (int i = 0, len = venues.size(); i < len; i++) {
                MPVenue venue = venues.get(i);

                if (venue != null && venue.getId().equalsIgnoreCase(id)) {
                    result = venue;
                    break;
                }
            }
        }

        return result;
    }

    public MPVenue getVenueByName(String name) {
        // Looks up the administrative id, ignoring case; a null or empty name gives null.
        return !TextUtils.isEmpty(name) ? venuesByAdministrativeId.get(name.toLowerCase(Locale.ROOT)) : null;
    }

    public List<MPVenue> getVenues() {
        // A read-only view of the live list, so later merges show through it.
        return Collections.unmodifiableList(venues);
    }

    public List<MPVenue> getVenuesInBounds(@NonNull MPLatLngBounds bounds) {
        if (venues == null) return null;

        MPVenue currentlySelected = null;
        double maximumArea = 0.0;
        double[] venueBoundingBox;
        List<MPVenue> result = new ArrayList<>(venues.size());
        double bL = bounds.getSouthWest().getLng();
        double bB = bounds.getSouthWest().getLat();
        double bR = bounds.getNorthEast().getLng();
        double bT = bounds.getNorthEast().getLat();

        for (MPVenue venue : venues) {

            venueBoundingBox = venue.getBoundingBoxAsArray();

            // Skips venues with no bounding box or whose box lies wholly outside bounds; boxes
            // that only share an edge pass with area 0.
            if (venueBoundingBox == null || bR < venueBoundingBox[0] || bL > venueBoundingBox[2] || bT < venueBoundingBox[1] || bB > venueBoundingBox[3]) {
                // No intersection
                continue;
            }

            double intersectionArea = intersectionArea(venueBoundingBox, bounds);
            // Using >= lets a zero-area overlap be chosen when it is the only one; on ties the
            // later venue wins.
            if (intersectionArea >= maximumArea) {
                maximumArea = intersectionArea;
                currentlySelected = venue;
            }

            result.add(venue);
        }

        // Swaps the largest-overlap venue to index 0; e.g. areas 4, 9, 1 put the second venue
        // first and the first where it was. Index 0 or -1 leaves the order alone.
        final int selectedIndex = result.indexOf(currentlySelected);
        if (selectedIndex > 0 && result.size() > 1) {
            Collections.swap(result, 0, selectedIndex);
        }

        return result;
    }

    void releaseVenues() {
        // Resets the state values that merge set on the venues still in the list.
        for (MPVenue venue : venues) {
            venue.clearStateBits();
        }
    }

    MPVenue getVenueByGraphId(String id) {
        MPVenue result = null;

        if (venues != null && !TextUtils.isEmpty(id)) {
            for (int i = 0, len = venues.size(); i < len; i++) {
                MPVenue venue = venues.get(i);

                // The same scan as getVenueById, but on the graph id; the first case-insensitive
                // match wins.
                if (venue != null && venue.getGraphId().equalsIgnoreCase(id)) {
                    result = venue;
                    break;
                }
            }
        }

        return result;
    }
}
