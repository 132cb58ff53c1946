/*
 * Builds and looks up display rules arranged as chains of parents held by weak references. At the
 * top is a hard-coded default rule, with the solution's main rule under it and one rule per
 * location type under that. Each location gets a rule under its type's rule, or under the main
 * rule when its type has none. A separate map holds solution-wide rules (building outline,
 * selection highlight, floor plan, position indicator), each parented to the main rule. initialize
 * must run before putLocationRule or the solution-wide rules are used, because the main rule is
 * null until then.
 */
package com.quadarix.core;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

class DisplayRuleProvider {

    /* ----- Instance fields ----- */

    private final HashMap<String, MPDisplayRule> typeRules = new HashMap<>();
    /**
     * Keyed by location id lowercased with Locale.ROOT, so lookups ignore case.
     */
    private final HashMap<String, MPDisplayRule> locationRules = new HashMap<>();
    /**
     * Keyed by enum names or "FLOORPLAN", all upper case.
     */
    private final HashMap<String, MPDisplayRule> solutionRules = new HashMap<>();
    /**
     * Root of every chain; this field keeps it strongly reachable for the weak parent references.
     */
    private final MPDisplayRule defaultRule;
    /**
     * Null until initialize; putLocationRule copies whatever it holds into a weak parent
     * reference.
     */
    private MPDisplayRule solutionRule;

    /* ----- Constructor ----- */

    DisplayRuleProvider() {
        // Visible from zoom 16 up to 99 with icon and label shown, and the default polygon, wall,
        // extrusion and model styles filled in.
        this.defaultRule = new MPDisplayRule(
                new MPImmutableDisplayRule.Builder("default")
                        .setVisible(true)
                        .setIconVisible(true)
                        .setZoomFrom(16)
                        .setZoomTo(99)
                        .setIcon("https://app.quadarix.com/quadarix/cms/assets/icons/misc/default-marker.png?71488")
                        .setIconSizeObject(IconSizes.defaultIconSize)
                        .setLabelVisible(true)
                        .setLabel("{{name}}")
                        .setLabelZoomFrom(16)
                        .setLabelZoomTo(99)
                        .setLabelMaxWidth(0)
                        .setPolygonDisplayRule(PolygonDisplayRule.createDefault())
                        .setWallDisplayRule(WallDisplayRule.defaultStyle())
                        .setExtrusionDisplayRule(PointStyle.defaults())
                        .setModel3DDisplayRule(ModelMarkerSettings.createDefault())
                        .setModel2DDisplayRule(ModelSettings.createDefault())
                        .build());
    }

    /* ----- API ----- */

    MPDisplayRule getDefaultRule() {
        return this.defaultRule;
    }

    MPDisplayRule getSolutionRule() {
        return solutionRule;
    }

    MPDisplayRule getRuleForSolution(MPSolutionDisplayRule solutionDefault) {
        // Looks up by the enum's name, the same key initialize stores under; an enum with no entry
        // gives null.
        return solutionRules.get(solutionDefault.name());
    }

    MPDisplayRule getResolvedLocationRule(MPLocation location) {
        // Returns the parent of the location's rule rather than the rule itself, or null when the
        // location has no rule; the weak reference can also yield null.
        if (this.locationRules.get(location.getLocationId().toLowerCase(Locale.ROOT)) != null) {
            MPDisplayRule parent = this.locationRules.get(location.getLocationId().toLowerCase(Locale.ROOT)).getParentReference().get();
            return parent;
        }
        return null;
    }

    MPDisplayRule getLocationRule(MPLocation location) {
        return locationRules.get(location.getLocationId().toLowerCase(Locale.ROOT));
    }

    MPDisplayRule findRule(String key) {
        // Search order is location rules, then type rules, then solution-wide rules with the key
        // upper-cased, then the main and default rules by id against the lowercased key. For
        // example, "Selection_Highlight" misses the first two maps and is found as
        // "SELECTION_HIGHLIGHT". An id present both as a location and as a type returns the
        // location rule.
        String ruleKey = key.toLowerCase(Locale.ROOT);
        if (locationRules.containsKey(ruleKey)) {
            return locationRules.get(ruleKey);
        } else if (typeRules.containsKey(ruleKey)) {
            return typeRules.get(ruleKey);
        } else if (solutionRules.containsKey(ruleKey.toUpperCase(Locale.ROOT))) {
            return solutionRules.get(ruleKey.toUpperCase(Locale.ROOT));
        } else if ((solutionRule != null) && (ruleKey.equals(solutionRule.getId()))) {
            return solutionRule;
        } else if (ruleKey.equals(defaultRule.getId())) {
            return defaultRule;
        } else {
            return null;
        }
    }

    void removeLocationRule(String locationId) {
        // Lowercased to match the key that putLocationRule and initialize store under.
        locationRules.remove(locationId.toLowerCase(Locale.ROOT));
    }

    boolean putLocationRule(MPLocation location, MPDisplayRule displayRule) {
        String locationId = location.getLocationId();
        // Locations with an empty id are rejected and nothing is stored.
        if (locationId.isEmpty()) {
            return false;
        }
        // A rule without a parent is hung under the main rule; before initialize that reference
        // holds null.
        if (displayRule.getParentReference().get() == null) {
            displayRule.setParentReference(new WeakReference<MPDisplayRule>(solutionRule));
        }
        // Replaces any existing rule for this id.
        locationRules.put(locationId.toLowerCase(Locale.ROOT), displayRule);
        return true;
    }

    void initialize(MPSolution solution, OnResultReadyListener listener) {
        Check.checkInitialized();

        // The main rule's parent is the default rule.
        solutionRule = new MPDisplayRule(solution.getConfig().getMainDisplayRule(), "main", new WeakReference<>(defaultRule));

        List<MPPOIType> typesList = solution.getTypes();
        if (typesList != null) {
            for (MPPOIType type : typesList) {
                // Type names are lowercased to match lookups, so two types whose names differ only
                // in case share one entry, and the later one wins.
                String typeId = type.getName().toLowerCase(Locale.ROOT);
                MPImmutableDisplayRule immutableDisplayRule = type.getDisplayRule();
                immutableDisplayRule.ensureDefaults();
                MPDisplayRule r = new MPDisplayRule(immutableDisplayRule, new WeakReference<>(solutionRule));
                typeRules.put(typeId, r);
            }
        }

        // First we check if we have locations

        ArrayList<MPLocation> locations = new ArrayList<>(QuadaRix.getInstance().getLocationsSnapshot());
        // With no locations loaded, only type and solution-wide rules are built.
        if (!locations.isEmpty()) {
            // We have locations, so we're loading locations
            for (MPLocation location : locations) {

                MPImmutableDisplayRule displayRule = (MPImmutableDisplayRule)location.getProperty("displayRule");
                if (displayRule == null) {
                    // A location without its own rule gets one: buildings, venues and floors get
                    // an invisible rule under a random id, and every other type gets an empty
                    // rule.
                    switch (location.getBaseType()) {
                        case BUILDING:
                        case VENUE:
                        case FLOOR: {
                            displayRule = new MPImmutableDisplayRule.Builder(UUID.randomUUID().toString())
                                    .setVisible(false)
                                    .build();
                            break;
                        }
                        default: {
                            displayRule = new MPImmutableDisplayRule();
                            break;
                        }
                    }
                }
                displayRule.ensureDefaults();

                // A location whose type has a rule is parented to that type rule and skips the
                // fallback below; an empty, null or unknown type falls through to the main rule.
                if ((location.getType() != null) && !location.getType().isEmpty()) {
                    MPDisplayRule parent = typeRules.get(location.getType().toLowerCase(Locale.ROOT));
                    if (parent != null) {
                        locationRules.put(location.getLocationId().toLowerCase(Locale.ROOT), new MPDisplayRule(displayRule, location.getLocationId().toLowerCase(Locale.ROOT), new WeakReference<>(parent)));
                        continue;
                    }
                }

                locationRules.put(location.getLocationId().toLowerCase(Locale.ROOT), new MPDisplayRule(displayRule, location.getLocationId().toLowerCase(Locale.ROOT), new WeakReference<>(solutionRule)));
            }
        }

        // The building outline comes from the solution config; the other solution-wide rules are
        // built here with fixed styles.
        solutionRules.put(
            MPSolutionDisplayRule.BUILDING_OUTLINE.name(),
            new MPDisplayRule(solution.getConfig().getBuildingHighlightDisplayRule(), new WeakReference<>(solutionRule))
        );

        WeakReference<MPDisplayRule> solutionRuleRef = new WeakReference<>(solutionRule);

        // Selection highlight polygons draw from zoom 15, although the highlight rule itself spans
        // zoom 0 to 99.
        PolygonDisplayRule polygonDefaultDisplayRule = new PolygonDisplayRule.PolygonDisplayRuleBuilder()
                .setZoomFrom(15)
                .setZoomTo(99)
                .setStrokeColor("#43AAA0")
                .setFillOpacity(0.6f)
                .setVisible(true)
                .setStrokeWidth(4)
                .setStrokeOpacity(1.0f)
                .setFillColor("#EF6CCE")
                .build();

        MPImmutableDisplayRule selectedHighlightDefault = new MPImmutableDisplayRule.Builder(MPSolutionDisplayRule.SELECTION_HIGHLIGHT.name())
                .setZoomFrom(0)
                .setZoomTo(99)
                .setPolygonDisplayRule(polygonDefaultDisplayRule)
                .build();

        solutionRules.put(MPSolutionDisplayRule.SELECTION_HIGHLIGHT.name(), new MPDisplayRule(selectedHighlightDefault, solutionRuleRef));

        WeakReference<MPDisplayRule> solutionRuleRef2 = new WeakReference<>(solutionRule);

        PolygonDisplayRule polygonFloorPlanDefaultDisplayRule = new PolygonDisplayRule.PolygonDisplayRuleBuilder()
                .setZoomFrom(15)
                .setZoomTo(99)
                .setVisible(true)
                .setStrokeColor("#6B7280")
                .setStrokeOpacity(1.0f)
                .setStrokeWidth(1)
                .setFillColor("#FFFFFF")
                .setFillOpacity(1.0f)
                .build();

        // Stored under the literal key "FLOORPLAN", which findRule reaches through its upper-case
        // step.
        MPImmutableDisplayRule floorPlanDefault = new MPImmutableDisplayRule.Builder("FLOORPLAN")
                .setPolygonDisplayRule(polygonFloorPlanDefaultDisplayRule)
                .build();

        solutionRules.put("FLOORPLAN", new MPDisplayRule(floorPlanDefault, solutionRuleRef2));

        addPositionIndicator(new WeakReference<>(solutionRule), true);

        if (listener != null) {
            // Called synchronously with null once every rule is in place; a null listener is
            // allowed.
            listener.onResultReady(null);
        }

    }

    /**
     * Replaces any position indicator already stored, so it can be called again with another
     * parent or visibility.
     */
    void addPositionIndicator(WeakReference<MPDisplayRule> parent, boolean defaultVisibility) {

        PolygonDisplayRule polygonPositionDefaultDisplayRule = new PolygonDisplayRule.PolygonDisplayRuleBuilder()
                .setFillColor("#99A6FF")
                .setStrokeColor("#99A6FF")
                .setFillOpacity(0.25f)
                .setStrokeOpacity(0.5f)
                .setVisible(defaultVisibility)
                .build();

        MPImmutableDisplayRule selectedPositionDefault = new MPImmutableDisplayRule.Builder(MPSolutionDisplayRule.POSITION_INDICATOR.name())
                .setVisible(defaultVisibility)
                .setIconSizeObject(IconSizes.MyLocationIcon.myLocationSize)
                .setPolygonDisplayRule(polygonPositionDefaultDisplayRule)
                .build();

        MPDisplayRule positionIndicator = new MPDisplayRule(selectedPositionDefault, parent);
        // After building, the icon on the mutable rule is replaced by the drawable.
        positionIndicator.setIcon(IconSizes.MyLocationIcon.myLocationDrawable, 0);
        solutionRules.put(MPSolutionDisplayRule.POSITION_INDICATOR.name(), positionIndicator);
    }
}
