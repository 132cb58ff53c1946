/*
 * Shows one tile overlay per floor of the current venue in the current map style. Each overlay and
 * its MPTileProvider are created on first use and cached under a floor-plus-venue key. setVenue
 * must come before setFloor, which hides the previous overlay and shows the requested one on the
 * UI thread through showFloorOverlay. setMapStyle picks the style, removes every overlay and
 * provider, deletes the previous non-default style's tile folder and redisplays the current floor.
 * clearOverlays and setFadeIn drop cached overlays so that later floor changes create new ones.
 */
package com.quadarix.core;

import android.util.Range;

import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPITileOverlay;
import com.quadarix.core.models.MPMapStyle;
import com.quadarix.core.models.MPTileOverlayOptions;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class TileOverlayManager {

    private final HashMap<String, MPITileOverlay> overlays = new HashMap<>();
    private final HashMap<String, MPTileProvider> tileProviders = new HashMap<>();

    private int tileSize = 2;
    private String styleFolder = null;

    private MPIMapProvider  mapProvider;

    private boolean fadeIn        = true;
    private boolean defaultStyle;
    private MPMapStyle      mapStyle;
    private MPVenue         venue;
    private int currentFloor;
    private MPITileOverlay currentOverlay;

    private final String baseFolder;

    TileOverlayManager(String baseFolder, MPIMapProvider mapProvider) {
        this.mapProvider = mapProvider;
        this.baseFolder = baseFolder;
    }

    /**
     * Floor 2 in a venue with id abc gives the key "2+abc".
     */
    private String overlayKey(int floor, MPVenue venue) {
        return floor + "+" + venue.getId();
    }

    MPMapStyle getMapStyle() {
        return mapStyle;
    }

    void setVenue(MPVenue venue) {
        this.venue = venue;
    }

    void setFloor(final int floor) {
        // The same floor with an overlay already shown is only made visible again.
        if (floor == currentFloor && currentOverlay != null) {
            TaskExecutor.postUi(() -> currentOverlay.setVisible(true));
            return;
        }

        if (venue == null) {
            return;
        }

        // Captured before the switch so the UI task can hide it.
        MPITileOverlay oldOverlay = currentOverlay;
        // Looked up on the calling thread; a null result defers creation to the UI task.
        final MPITileOverlay overlay = this.overlays.get(overlayKey(floor, venue));
        this.currentFloor = floor;

        if (mapStyle == null) {
            // With no venue default style nothing is shown; otherwise setMapStyle(null) adopts
            // that style and itself calls setFloor again before this call continues.
            if (venue.getDefaultMapStyle() == null) {
                return;
            }
            setMapStyle(null);
        }

        TaskExecutor.postUi(() -> showFloorOverlay(overlay, floor, oldOverlay));
    }

    /**
     * Runs on the UI thread; an overlay is created only when the key has no overlay yet, and an
     * existing provider for the key is reused.
     */
    private void showFloorOverlay(MPITileOverlay newOverlay, int floor, MPITileOverlay oldOverlay) {
        if (newOverlay == null) {
            if (!this.overlays.containsKey(overlayKey(floor, venue))) {
                if (this.tileProviders.get(overlayKey(floor, venue)) == null) {
                    String baseUrl = venue.getTilesUrl();

                    String folder  = mapStyle.getFolder();
                    MPTileProvider tileProvider = new MPTileProvider(baseFolder,
                            baseUrl, folder, floor, tileSize, defaultStyle);


                    tileProviders.put(overlayKey(floor, venue), tileProvider);
                }
                final MPTileProvider tileProvider = tileProviders.get(overlayKey(floor, venue));

                Range<Integer> range = MPConstants.ZINDEX_RANGE_FOR_QUADARIX_TILE_LAYERS;
                // Floors stack by z-index around the middle of the reserved range; for a range of
                // 100 to 200, floor 3 gets 153 and floor -1 gets 149.
                int              mid = (range.getUpper() + range.getLower()) / 2;

                MPTileOverlayOptions overlayOptions = new MPTileOverlayOptions()
                        .setTileProvider(tileProvider)
                        .setZIndex(mid + floor)
                        .setFadeIn(this.fadeIn);

                newOverlay = mapProvider.addTileOverlay(overlayOptions);
                this.overlays.put(overlayKey(floor, venue), newOverlay);
            } else {
                newOverlay = null;
            }
        }

        // The old overlay is hidden even when no new one is shown, and currentOverlay changes only
        // when a new one exists.
        if (oldOverlay != null) {
            oldOverlay.setVisible(false);
        }

        if (newOverlay != null) {
            newOverlay.setVisible(true);
            currentOverlay = newOverlay;
        }
    }

    void setMapStyle(MPMapStyle mapStyle) {

        // Re-applying the current style does nothing, which avoids removing and recreating all
        // overlays.
        if (this.mapStyle != null && this.mapStyle.equals(mapStyle)) {
            return;
        }

        // A null argument selects the venue's default style and marks it as the default.
        if (mapStyle == null) {
            if (venue != null && venue.getDefaultMapStyle() != null) {
                defaultStyle = true;
                this.mapStyle = venue.getDefaultMapStyle();
            }
        }

        // A non-null style is taken only if the venue lists it; styleFolder records the outgoing
        // style's folder, unless that style was unset or the default, so its tiles can be deleted.
        if (venue != null && mapStyle != null && venue != null && venue.getMapStyles().contains(mapStyle)) {
            defaultStyle = mapStyle.equals(venue.getDefaultMapStyle());

            styleFolder = (this.mapStyle == null || this.mapStyle.equals(venue.getDefaultMapStyle())) ? null : this.mapStyle.getFolder();

            this.mapStyle = mapStyle;
        }

        // Every overlay is removed whether or not a style was accepted, so tiles are rebuilt from
        // the current style.
        for (Map.Entry<String, MPITileOverlay> entry : overlays.entrySet()) {
            MPITileOverlay tileOverlay = entry.getValue();
            tileOverlay.clearTileCache();
            tileOverlay.remove();
        }

        overlays.clear();
        tileProviders.clear();
        currentOverlay = null;

        if (styleFolder != null) {
            // Slashes in the folder become underscores; e.g. "a/b" is deleted as tiles/a_b under
            // baseFolder.
            FileStore.deleteDirectory(baseFolder + File.separator + "tiles" + File.separator + styleFolder.replace('/', '_'));
        }

        // Redisplays the current floor with the new style; currentOverlay is now null, so setFloor
        // takes the full path.
        setFloor(currentFloor);
    }

    void setFadeIn(boolean fade) {
        this.fadeIn = fade;
        // Clears only the lookup map, so the next floor change creates overlays with the new fade
        // setting while providers are reused.
        overlays.clear();
    }


    /**
     * Resetting mapStyle makes the next setFloor adopt the venue default again.
     */
    void clearOverlays() {
        tileProviders.clear();

        for (Map.Entry<String, MPITileOverlay> entry : overlays.entrySet()) {
            MPITileOverlay tileOverlay = entry.getValue();
            tileOverlay.clearTileCache();
            tileOverlay.remove();
        }

        overlays.clear();
        currentOverlay = null;
        mapStyle = null;
    }
}
