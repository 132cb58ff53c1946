/*
 * Singleton queue of locations waiting to be announced, keyed by location id. addLocations fills
 * the queue; updateLocations matches an incoming list against it, removes the matches and posts
 * them to the will-update listener on the main thread. Nothing is reported until a listener is
 * set.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class LocationStore {

    /**
     * Keyed by location id; the first location added for an id is kept.
     */
    private final HashMap<String, MPLocation> pendingLocations = new HashMap<>();
    private OnWillUpdateLocationsOnMap willUpdateListener;

    private static LocationStore instance;

    private LocationStore() {
    }

    static LocationStore getInstance() {
        if (instance == null) instance = new LocationStore();
        return instance;
    }

    void updateLocations(List<MPLocation> locations) {
        // Without a listener or pending entries nothing happens, and queued locations stay queued.
        if (this.willUpdateListener == null) return;
        if (this.pendingLocations.size() == 0) return;

        final List<MPLocation> pending = new ArrayList<>(this.pendingLocations.size());
        for (final MPLocation loc : locations) {
            if (this.pendingLocations.containsKey(loc.getLocationId())) {
                pending.add(loc);
                // Each matched id is removed, so a later list or a duplicate within this list does
                // not report it again.
                this.pendingLocations.remove(loc.getLocationId());
            }
        }

        if (pending.size() > 0)
            TaskExecutor.postMain(() -> this.willUpdateListener.willUpdateLocationsOnMap(pending));
    }

    void setOnWillUpdateLocationsOnMap(OnWillUpdateLocationsOnMap willUpdateListener) {
        this.willUpdateListener = willUpdateListener;
    }

    /**
     * An id already queued keeps its earlier object.
     */
    void addLocations(List<MPLocation> locations) {
        for (MPLocation loc : locations)
            if (!pendingLocations.containsKey(loc.getLocationId()))
                pendingLocations.put(loc.getLocationId(), loc);
    }

}
