package com.quadarix.core;

import java.util.List;

/**
 * Options for {@link MPDirectionsRenderer#useContentOfNearbyLocations(MPContextualInfoSettings)}:
 * which locations near the end of a route leg may lend their icon or name to its label.
 *
 * <pre>{@code
 *        MPContextualInfoSettings settings = new MPContextualInfoSettings.Builder()
 *                 .setTypes(Collections.singletonList("Toilet"))
 *                 .setMaxDistance(10)
 *                 .build();
 * }</pre>
 */
public final class MPContextualInfoSettings {

    private final List<String> types;
    private final List<String> categories;
    private final double maxDistance;
    private final MPContextualInfoScope contextualInfoScope;

    private MPContextualInfoSettings(Builder builder) {
        // The lists are kept as given, not copied, so later changes to the caller's list show up
        // here.
        this.types = builder.types;
        this.categories = builder.categories;
        this.maxDistance = builder.maxDistance;
        this.contextualInfoScope = builder.contextualInfoScope;
    }

    List<String> getTypes() {
        return types;
    }

    List<String> getCategories() {
        return categories;
    }

    /**
     * @return the search radius around the leg end, in metres
     */
    double getMaxDistance() {
        return maxDistance;
    }

    MPContextualInfoScope getContextualInfoScope() {
        return contextualInfoScope;
    }

    /**
     * Defaults: any type and category, 5 metres, {@link MPContextualInfoScope#ICON_NAME}.
     */
    public static final class Builder {
        /**
         * Stays null until setTypes is called, and the built settings keep that null.
         */
        private List<String> types;
        private List<String> categories;
        /**
         * Used as 5 metres when setMaxDistance is never called. Zero or negative values are kept
         * unchecked.
         */
        private double maxDistance = 5.0;
        private MPContextualInfoScope contextualInfoScope = MPContextualInfoScope.ICON_NAME;

        public Builder setTypes(List<String> types) {
            this.types = types;
            return this;
        }

        public Builder setCategories(List<String> categories) {
            this.categories = categories;
            return this;
        }

        public Builder setMaxDistance(double maxDistance) {
            this.maxDistance = maxDistance;
            return this;
        }

        /**
         * A null scope is stored as given, replacing the ICON_NAME default.
         */
        public Builder setContextualInfoScope(MPContextualInfoScope scope) {
            this.contextualInfoScope = scope;
            return this;
        }

        public MPContextualInfoSettings build() {
            return new MPContextualInfoSettings(this);
        }
    }
}
