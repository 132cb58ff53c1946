/*
 * Builds the full list of map view models for the current camera view and hands it to the map
 * provider in one call. run() gathers locations in the visible extent on the current floor,
 * filters them and may cluster them. Each drawable location becomes a view model with its derived
 * geometries, followed by a building outline and floor plans for visible buildings. Display rules
 * come from the DisplayRuleProvider; the outline and floor plan rules are read once in the
 * constructor. The ready listener is called at the end unless run() returned early.
 */
package com.quadarix.core;

import com.quadarix.core.models.MPIMapProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

final class MapRenderTask implements Runnable {

    private final MPMapRendererConfig config;
    private final MarkerTag mapControl;
    private final MapLocationController renderer;
    private final MPReadyListener readyListener;
    /**
     * Held weakly so the task does not keep the rule provider alive, which is why each use checks
     * for null.
     */
    private WeakReference<DisplayRuleProvider> mapViewRef;
    MPDisplayRule buildingOutlineRule = null;
    MPDisplayRule floorplanRule = null;

    MapRenderTask(MPMapRendererConfig config, MapLocationController renderer, MPReadyListener readyListener, MarkerTag mapControl, WeakReference<DisplayRuleProvider> mapViewRef) {
        this.config = config;
        this.renderer = renderer;
        this.readyListener = readyListener;
        this.mapControl = mapControl;
        this.mapViewRef = mapViewRef;
        // If the provider is already gone, both rules stay null and the outline and floor plan
        // steps are skipped.
        if(this.mapViewRef.get() != null) {
            this.buildingOutlineRule = this.mapViewRef.get().getRuleForSolution(MPSolutionDisplayRule.BUILDING_OUTLINE);
            this.floorplanRule = this.mapViewRef.get().findRule("FLOORPLAN");
        }

    }

    @Override
    public void run() {
        if(QuadaRix.getInstance().isTerminating() || !QuadaRix.isInitialized()) return;

        final MPIProjection projection = config.getProjection();
        float zoom = projection.getZoom();
        float maxZoom = projection.getMaxZoom();
        // Whole zoom levels above the native zoom, truncated toward zero. Zoom 21.7 with native 20
        // gives 1, and zoom 18.5 with native 20 gives -1.
        int zoomOffset = (int) (projection.getZoom() - projection.getNativeZoom());


        MPMapExtend extend = new MPMapExtend(projection.getVisibleRegion().latLngBounds);

        int floor = ((MapControl.MapControlImpl)mapControl).getClusterRenderer().getFloorIndex();

        DerivedGeometryIndex primaryGeometryIndex = QuadaRix.getInstance().getPrimaryGeometryIndex();
        DerivedGeometryIndex secondaryGeometryIndex = QuadaRix.getInstance().getSecondaryGeometryIndex();

        LocationManager locationManager = QuadaRix.getInstance().getLocationService();
        // Without a location service, neither the provider nor the ready listener is called.
        if(locationManager == null) return;

        List<MPLocation> locations;
        // An empty control list means no filter is active, so every location in the extent is
        // kept.
        if (((MapControl.MapControlImpl) mapControl).getLocations().isEmpty()) {
            locations = locationManager.getLocationsInExtend(extend, floor, true);
        } else {
            // Keep only the locations that are part of the filtered set
            List<MPLocation> vmLocations = ((MapControl.MapControlImpl) mapControl).getLocations();
            locations = locationManager.getLocationsInExtend(extend, floor, true);
            List<MPLocation> disposeLocations = new ArrayList<>(locations.size());

            for (MPLocation loc : locations) {
                if (!vmLocations.contains(loc)) {
                    disposeLocations.add(loc);
                }
            }
            locations.removeAll(disposeLocations);
        }

        if(!locations.isEmpty()) {
            LocationStore.getInstance().updateLocations(locations);
        }
        // Refilled on each run with the locations handled in the per-location loop below.
        renderer.locations.clear();
        final List viewModels = new ArrayList<>();

        // Debug render-all mode skips the highlight reset, the inactive filter and clustering, and
        // later adds every location.
        if (!MPDebugLog.isRenderAll()) {
            List<MPLocation> inactiveLocations = new ArrayList<>();
            for (MPLocation loc : locations) {
                loc.highlighted = false;
                if (!loc.isActive()) {
                    inactiveLocations.add(loc);
                }
            }
            locations.removeAll(inactiveLocations);


            // Clustering happens only below the maximum zoom. At maximum zoom, locations reach the
            // map only as individual view models.
            if (config.isClusteringEnabled() && zoom < maxZoom) {
                LocationClusterer locationClusterer = new LocationClusterer(((MapControl.MapControlImpl) mapControl).getClusterRenderer(), renderer.clusterIconAdapter, config.getProjection());
                List clusters = locationClusterer.cluster(locations);
                viewModels.addAll(clusters);
            }

            List<MPLocation> highlightedLocations = new ArrayList<>();
            // Get all highlighted location from the active set of locations
            for (MPLocation arrLocation : locations) {
                if (arrLocation.highlighted) {
                    highlightedLocations.add(arrLocation);
                }
            }
            // Remove all highlightlocations from visible locations
            locations.removeAll(highlightedLocations);

        }

        for (MPLocation location : locations ) {
            // When the rule provider is gone, a location is skipped and also left out of
            // renderer.locations.
            if(mapViewRef.get() == null) continue;

            this.renderer.locations.add(location);
            MPDisplayRule rule = mapViewRef.get().getLocationRule(location);

            List<MPDerivedGeometry> geometries = new ArrayList<MPDerivedGeometry>();
            // Boolean.TRUE.equals treats a null flag as disabled. A location can carry zero, one
            // or two derived geometries.
            if(primaryGeometryIndex != null && Boolean.TRUE.equals(config.primaryGeometriesEnabled) && primaryGeometryIndex.hasGeometry(location.getLocationId())){
                geometries.add(primaryGeometryIndex.getGeometry(location.getLocationId()));
            }
            if(secondaryGeometryIndex != null && Boolean.TRUE.equals(config.secondaryGeometriesEnabled) && secondaryGeometryIndex.hasGeometry(location.getLocationId())){
                geometries.add(secondaryGeometryIndex.getGeometry(location.getLocationId()));
            }

            // Render-all adds every location with its extra flag set. The selected location,
            // matched by reference, is added whenever it has a rule. All others must pass the
            // visibility check.
            if (MPDebugLog.isRenderAll()) {
                viewModels.add(new MPLocationViewModel(location, rule, "MIGeojson", projection.getZoom(), zoomOffset, true, geometries, true));
            } else if(rule != null && location == ((MapControl.MapControlImpl)mapControl).getClusterRenderer().getSelectedLocation()){
                // Always draw the selected location.
                viewModels.add(new MPLocationViewModel(location, rule, "MIGeojson", projection.getZoom(), zoomOffset, true, geometries));
            } else if (rule != null) {
                // Only add the location if its rule is visible and some part of it is visible at this zoom
                float zoomPos = projection.getZoom();
                // Negative offsets are clamped to 0 for the visibility checks, so an offset of -1
                // is checked as 0. The view model still gets the raw offset.
                int clampedOffset = Math.max(0, zoomOffset);
                boolean locationInfoToDraw =     rule.isVisible() &&
                                            (   rule.isVisibleAt(zoomPos, clampedOffset)
                                             || rule.isPolygonVisibleAt(zoomPos, clampedOffset)
                                             || rule.isExtrusionVisibleAt(zoomPos, clampedOffset)
                                             || rule.isModel2DVisibleAt(zoomPos, clampedOffset)
                                             || rule.isWallVisibleAt(zoomPos, clampedOffset)
                                            );
                if(locationInfoToDraw) {
                    MPLocationViewModel vm = new MPLocationViewModel(location, rule, "MIGeojson", projection.getZoom(), zoomOffset, false, geometries);
                    viewModels.add(vm);
                }
            }
        }

        // The outline needs the current building's cached location. It is drawn for the selected
        // floor index, and its visibility check uses the unclamped offset.
        if(    ((MapControl.MapControlImpl)mapControl).getClusterRenderer().getCurrentBuilding() != null    &&
               ((MapControl.MapControlImpl)mapControl).getClusterRenderer().getCurrentBuilding().cachedLocation != null       ){

            MPFloor selectedFloor = ((MapControl.MapControlImpl)mapControl).getClusterRenderer().getCurrentBuilding().getFloorByIndex(((MapControl.MapControlImpl)mapControl).getClusterRenderer().getFloorIndex());
            if (selectedFloor != null &&
                 this.buildingOutlineRule != null &&
                 this.buildingOutlineRule.isPolygonVisibleAt(projection.getZoom(), zoomOffset)) {
                viewModels.add(new FloorOutlineViewModel( ((MapControl.MapControlImpl)mapControl).getClusterRenderer().getCurrentBuilding().cachedLocation, this.buildingOutlineRule, "MIGeojson", zoom, zoomOffset, "area", selectedFloor));
            }
        }

        // Floor plans are considered for every building in the visible bounds, not just the
        // current one, each at the same floor index. A building without that floor or without a
        // floor plan geometry is skipped.
        if( Boolean.TRUE.equals(config.floorPlanEnabled) && this.floorplanRule != null ) {
            DerivedGeometryIndex floorplanGeometryIndex = QuadaRix.getInstance().getFloorPlanGeometryIndex();
            if(floorplanGeometryIndex != null){

                List<MPBuilding> buildings = QuadaRix.getInstance().getBuildings().getBuildingsInBounds(projection.getVisibleRegion().latLngBounds);

                for(MPBuilding building : buildings){
                    MPFloor floor2 = building.getFloorByIndex(((MapControl.MapControlImpl)mapControl).getClusterRenderer().getFloorIndex());
                    if(floor2 != null && floorplanGeometryIndex.hasGeometry(floor2.getFloorId())){
                        MPFloorPlanViewModel floorPlanViewModel = new MPFloorPlanViewModel(floor2.buildLocation(building.getVenueId()), this.floorplanRule, "MIGeojson", "area", floorplanGeometryIndex.getGeometry(floor2.getFloorId()));
                        viewModels.add(floorPlanViewModel);
                    }

                }

            }
        }

        // The provider comes from the outer map control. A null provider skips the update but
        // still lets the ready listener fire.
        MPIMapProvider mapProvider = ((MapControl.MapControlImpl) mapControl).outer.getMapProvider();

        if (mapProvider != null) {
            // Checked again because building the list takes time and shutdown may have started
            // meanwhile. Returning here also skips the ready listener.
            if(QuadaRix.getInstance().isTerminating() || !QuadaRix.isInitialized()){
                return;
            }
            mapProvider.setViewModels(viewModels, config);
        }


        readyListener.onResult();
    }
}
