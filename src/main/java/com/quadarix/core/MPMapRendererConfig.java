package com.quadarix.core;

/**
 * Built through Builder. Unset boxed fields stay null, and the getters return them as they are.
 */
public class MPMapRendererConfig {
    MPCollisionHandling collisionHandling;
    MPIProjection projection;
    Boolean clusteringEnabled;
    Double wallOpacity;
    Double extrusionOpacity;
    Boolean firstRendererFlag;
    Boolean secondRendererFlag;
    Boolean thirdRendererFlag;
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
     * Unboxes the field, so this throws on a config whose flag was never set. Builder always sets
     * it, defaulting to true.
     */
    public boolean isClusteringEnabled() {
        return clusteringEnabled;
    }

    MPMapRendererConfig() {
    }

    /**
     * Defaults are ALLOW_OVERLAP, clustering on and all three renderer flags false. Wall and
     * extrusion opacity, projection and the selection rule stay null unless set.
     */
    static class Builder {
        private MPCollisionHandling collisionHandling = MPCollisionHandling.ALLOW_OVERLAP;
        private Boolean firstRendererFlag = Boolean.FALSE;
        private Boolean thirdRendererFlag = Boolean.FALSE;
        private Double wallOpacity;
        private Double extrusionOpacity;
        private Boolean secondRendererFlag = Boolean.FALSE;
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

        public Builder setFirstRendererFlag(Boolean opt) {
            firstRendererFlag = opt;
            return this;
        }

        /**
         * Takes a primitive, so clustering can never be null, unlike the Boolean flag setters,
         * which accept null.
         */
        public Builder setClusteringEnabled(boolean enabled) {
            clusteringEnabled = enabled;
            return this;
        }
        public Builder setThirdRendererFlag(Boolean opt) {
            thirdRendererFlag = opt;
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

        public Builder setSecondRendererFlag(Boolean opt) {
            secondRendererFlag = opt;
            return this;
        }

        /**
         * Copies the current values into a new config, so the builder can be changed and built
         * again without affecting configs already returned.
         */
        public MPMapRendererConfig build() {
            final MPMapRendererConfig result = new MPMapRendererConfig();
            result.collisionHandling = collisionHandling;
            result.projection = projection;
            result.clusteringEnabled = clusteringEnabled;
            result.selectionDisplayRule = selectionDisplayRule;
            result.wallOpacity = wallOpacity;
            result.extrusionOpacity = extrusionOpacity;
            result.secondRendererFlag = secondRendererFlag;
            result.firstRendererFlag = firstRendererFlag;
            result.thirdRendererFlag = thirdRendererFlag;
            return result;
        }
    }
}
