/*
 * Holds rendering settings for the map, filled only through Builder.build(), which copies each
 * builder value into the package-private fields. The constructor is package-private and leaves
 * every field null. The three geometry flags have no getter here and are reachable only within the
 * package.
 */
package com.quadarix.core;

public class MPMapRendererConfig {
    MPCollisionHandling collisionHandling;
    MPIProjection projection;
    Boolean clusteringEnabled;
    Double wallOpacity;
    Double extrusionOpacity;
    /**
     * Set by set3DWallsEnabled; secondaryGeometriesEnabled comes from set3DExtrusionsEnabled and
     * floorPlanEnabled from set2DWallsEnabled.
     */
    Boolean primaryGeometriesEnabled;
    Boolean secondaryGeometriesEnabled;
    Boolean floorPlanEnabled;
    MPDisplayRule selectionDisplayRule;

    public MPCollisionHandling getCollisionHandling() {
        return collisionHandling;
    }

    public Double getExtrusionOpacity() {
        return extrusionOpacity;
    }

    public MPIProjection getProjection() {
        return projection;
    }

    public MPDisplayRule getSelectionDisplayRule() {
        return selectionDisplayRule;
    }

    public Double getWallOpacity() {
        return wallOpacity;
    }

    /**
     * Unboxes the field. A config from Builder always holds a value, because the default is TRUE
     * and the setter takes a primitive. One made with the bare constructor holds null, and this
     * call then throws NullPointerException.
     */
    public boolean isClusteringEnabled() {
        return clusteringEnabled;
    }

    MPMapRendererConfig() {
    }

    /**
     * Defaults are ALLOW_OVERLAP, clustering on and all three geometry flags (3D walls, 3D
     * extrusions, 2D walls) false. Wall and extrusion opacity, projection and the selection rule
     * stay null unless set.
     */
    static class Builder {
        private MPCollisionHandling collisionHandling = MPCollisionHandling.ALLOW_OVERLAP;
        private Boolean primaryGeometriesEnabled = Boolean.FALSE;
        private Boolean floorPlanEnabled = Boolean.FALSE;
        private Double wallOpacity;
        private Double extrusionOpacity;
        private Boolean secondaryGeometriesEnabled = Boolean.FALSE;
        private MPIProjection projection;
        private MPDisplayRule selectionDisplayRule;
        private Boolean clusteringEnabled = Boolean.TRUE;

        public Builder setCollisionHandling(MPCollisionHandling mode) {
            collisionHandling = mode;
            return this;
        }

        public Builder setWallOpacity(Double opacity) {
            wallOpacity = opacity;
            return this;
        }

        /**
         * Takes a Boolean, so passing null replaces the FALSE default with null; the same holds
         * for the other Boolean and Double setters.
         */
        public Builder set3DWallsEnabled(Boolean opt) {
            primaryGeometriesEnabled = opt;
            return this;
        }

        public Builder setClusteringEnabled(boolean enabled) {
            clusteringEnabled = enabled;
            return this;
        }
        public Builder set2DWallsEnabled(Boolean opt) {
            floorPlanEnabled = opt;
            return this;
        }

        public Builder setProjection(MPIProjection proj) {
            projection = proj;
            return this;
        }

        public Builder setSelectionDisplayRule(MPDisplayRule rule) {
            selectionDisplayRule = rule;
            return this;
        }

        public Builder setExtrusionOpacity(Double opacity) {
            extrusionOpacity = opacity;
            return this;
        }

        public Builder set3DExtrusionsEnabled(Boolean opt) {
            secondaryGeometriesEnabled = opt;
            return this;
        }

        /**
         * Each call makes a new config from the builder's current values, so the builder can be
         * changed and built again without altering earlier results; the projection and display
         * rule objects are shared, not copied.
         */
        public MPMapRendererConfig build() {
            final MPMapRendererConfig result = new MPMapRendererConfig();
            result.collisionHandling = collisionHandling;
            result.projection = projection;
            result.clusteringEnabled = clusteringEnabled;
            result.selectionDisplayRule = selectionDisplayRule;
            result.wallOpacity = wallOpacity;
            result.extrusionOpacity = extrusionOpacity;
            result.secondaryGeometriesEnabled = secondaryGeometriesEnabled;
            result.primaryGeometriesEnabled = primaryGeometriesEnabled;
            result.floorPlanEnabled = floorPlanEnabled;
            return result;
        }
    }
}
