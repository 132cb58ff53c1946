package com.quadarix.core;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.QuadaRixException;
import com.quadarix.core.models.IInfoWindowAdapter;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPCameraPosition;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPIMarker;
import com.quadarix.core.models.MPMapStyle;
import com.quadarix.core.models.MPOnInfoWindowClickListener;
import com.quadarix.core.models.MPOnMarkerClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The MapControl is an interface to the underlying map provider giving the developer
 * access to view functionality as well as add-on QuadaRix functionality such as
 * location selection, filtering and live data.
 *
 */
public final class MapControl {
    static{
        // The native library is loaded once, when the class is first touched, so that every
        // instance after that can rely on it.
        NativeLibraryLoader.loadNativeLibrary();
    }

    /**
     * This starts as an empty reference so that getContext() returns null rather than throwing
     * when construction stops early.
     */
    private WeakReference<Context> contextRef = new WeakReference<>(null);
    private MapLocationController mapManager;
    private ControlState paddingManager;
    private CoreManager coreManager;
    private CameraTargetTracker selectionManager;
    private ClusterRenderer stateManager;
    private LiveDataController liveDataController;
    private final List<String> liveDataDomainTypes = new ArrayList<>();
    private PositionController dataManager;
    private QuadaRix registry;
    private MPIMapConfig mapConfig;

    // Export interface for accessing data that might be state dependent
    // Other components or accessors don't need to care about
    private final MarkerTag mapHost = new MapControlImpl();

    final class MapControlImpl implements MarkerTag {
        final MapControl outer = MapControl.this;

        @Override
        public List<MPLocation> getLocations() {
            return stateManager.getLocations();
        }

        @Override
        public MPFloorSelectorInterface getFloorSelector() {
            return selectionManager.getCameraController().getSelector();
        }

        @Override
        public ControlState getControlState() {
            return paddingManager;
        }

        @Override
        public ClusterRenderer getClusterRenderer() {
            return stateManager;
        }
    }

    /**
     * The locations the live data controller reads and the marker refresh it asks for.
     */
    interface LocationsProvider {
        List<MPLocation> getLocations();

        List<MPLocation> getVisibleLocations();

        void refreshMarkers();
    }

    /**
     * These callbacks are handed to the managers before mapManager is assigned. Each method reads
     * the field only when it is called, so it must not be invoked during construction until
     * mapManager has been set.
     */
    private final CameraTargetListenerHost stateCallbacks = new MapControlCameraHost();

    final class MapControlCameraHost implements CameraTargetListenerHost, LocationsProvider {
        @Override
        public void onSolutionLoaded(MIError err) {
            mapManager.onSolutionLoaded(err);
        }

        @Override
        public List<MPLocation> getLocations() {
            return mapManager.locations;
        }

        @Override
        public ArrayList<MPLocation> getLocationsList() {
            return mapManager.locations;
        }

        @Override
        public MPCameraPosition getCameraPosition() {
            // This chain assumes the map provider has already been set; before initMapProvider has
            // run it can throw a NullPointerException.
            return mapManager.mapControl.getClusterRenderer().getCameraController().getMapProvider().getCameraOperator().getCameraPosition();
        }

        @Override
        public View getMapView() {
            return mapManager.getMapView();
        }

        @Override
        public boolean handleStateChange() {
            return mapManager.handleStateChange();
        }

        @Override
        public void showCurrentLocationInfo() {
            mapManager.showCurrentLocationInfo();
        }

        @Override
        public void refresh(boolean afterDataLoaded) {
            // Location info and rendering are only refreshed after a data load, but the position
            // is refreshed on every call.
            if (afterDataLoaded) {
                mapManager.showCurrentLocationInfo();
                mapManager.renderIfReady();
            }
            dataManager.refreshPosition();
        }

        @Override
        public MPOnMarkerClickListener getMarkerClickListener(String locationId) {
            return mapManager.getMarkerClickListeners().get(locationId);
        }

        @Override
        public void onCameraEvent(MPCameraEvent event) {
            mapManager.onCameraEvent(event);
        }

        @Override
        public boolean isRenderable() {
            return mapManager.isRenderable();
        }

        @Override
        public void findVenueAtCameraTarget(OnVenueFoundAtCameraTargetListener onVenueFoundListener) {
            mapManager.findVenueAtCameraTarget(onVenueFoundListener);
        }

        void onSelectionCleared() {
            mapManager.renderIfReady();
        }

        void onFloorSelected() {
            coreManager.getFloorSelectedListener().onFloorSelected(stateManager.getFloorIndex());
        }

        @Override
        public List<MPLocation> getVisibleLocations() {
            return stateManager.getLocations();
        }

        @Override
        public void refreshMarkers() {
            mapManager.renderIfReady();
        }
    }

    private final MapControlUiHost uiHost = new MapControlUiHost() {
        @Override
        public void deselectLocation() {
            selectionManager.clearSelection();
        }

        @Override
        public FloorSelection getFloorSelection() {
            return selectionManager.getCameraController();
        }

        @Override
        public OnVenueFoundAtCameraTargetListener getVenueFoundListener() {
            return selectionManager.venueFoundListener;
        }

        @Override
        public boolean isSelectable(MPLocation location) {
            // Buildings and venues are not selectable as locations
            if (location != null && location.isActive() && location.getProperties() != null) {
                // The location type ("building", "venue", ...) is what building and venue locations set.
                String type = location.getProperties().locationType;
                if (!"building".equals(type) && !"venue".equals(type)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void selectLocation(MPLocation location, MPSelectionBehavior selectionBehaviour) {
            selectionManager.selectLocation(location, selectionBehaviour);
        }

        @Override
        public void selectLocation(String locationId, MPSelectionBehavior selectionBehavior) {
            if (QuadaRix.isInitialized()) {
                selectionManager.selectLocation(QuadaRix.getLocationById(locationId), selectionBehavior);
            }
        }

    };

    private final LocationSelectionCallbacks uiCallbacks = new MapControlSelectionHost();

    final class MapControlSelectionHost implements LocationSelectionCallbacks {
        @Override
        public OnFloorSelectedListener getFloorSelectedListener() {
            return coreManager.getFloorSelectedListener();
        }

        @Override
        public OnLocationSelectedListener getLocationSelectedListener() {
            return coreManager.getLocationSelectedListener();
        }

        @Override
        public void notifyListeners() {
            coreManager.notifyListeners();
        }

        @Override
        public void reportError(MIError err) {
            // Until QuadaRix is ready the error is queued and reported once the ready event
            // fires. The ready event's own error is ignored, and the original error is reported
            // either way.
            if (!QuadaRix.isReady()) {
                QuadaRix.addOnQuadaRixReadyListener((error) -> onReady(err, error));
            } else {
                coreManager.notifyError(err);
            }
        }

        private void onReady(final MIError err, final MIError readyError){
            coreManager.notifyError(err);
        }

        @Override
        public void addCameraEventListener(MPCameraEventListener listener) {
            coreManager.getCameraEventListeners().add(listener);
        }

        @Override
        public void setOnWillUpdateLocationsOnMap(OnWillUpdateLocationsOnMap listener) {
            LocationStore.getInstance().setOnWillUpdateLocationsOnMap(listener);
        }

        @Override
        public void onControllerCreated() {
            // Called from the MapLocationController constructor, before mapManager is assigned.
        }

        @Override
        public void onReady(MIError error) {
            coreManager.notifyError(error);
        }
    }

    private MapControl(final MPIMapConfig config, final OnMapControlReadyListener listener) {
        System.currentTimeMillis();

        // On a network failure the listener is called with a null MapControl, and nothing else is
        // set up.
        if (Check.initFailedDueToNetwork()) {
            listener.onMapControlReady(null, new MIError(10, "QuadaRix has failed initialization due to network issues"));
            return;
        }

        // When this check fails the constructor returns without calling the listener, and the
        // managers stay null.
        if (!Check.requireInitialized(MPDebugLog.sGeneralTag + "MapControl ERROR: Must be called AFTER calling QuadaRix.initialize()")) {
            return;
        }

        contextRef = new WeakReference<>(config.getContext());
        mapConfig = config;

        // ClusterRenderer and ControlState are created first, because the adapters that the other
        // managers receive return these two fields.
        stateManager = new ClusterRenderer(this);
        paddingManager = new ControlState(this);

        coreManager = new CoreManager(mapHost, stateCallbacks, uiHost, new WeakReference<>(contextRef.get()));
        selectionManager = new CameraTargetTracker(mapHost, stateCallbacks, uiCallbacks);
        mapManager = new MapLocationController(mapHost, uiCallbacks, uiHost);
        dataManager = new PositionController(mapHost, config);
        // The ready listener has to be stored before registration and init(), since init() reports
        // its failures through it.
        coreManager.setMapControlReadyListener(listener);

        registry = QuadaRix.getInstance();
        // A second registration of the same instance throws, and at that point the managers are
        // already built.
        if (!registry.registerMapControl(this)) {
            throw new QuadaRixException("ERROR: This MapControl instance has already been registered");
        }

        // The config is applied before init(), so the map provider and view are queued to be set
        // on the main thread before data loading starts.
        applyConfig(config);

        init();
    }

    /*
     * THE QUADARIX CORE MUST BE INITIALIZED USING QUADARIX' 'initialize()'
     * METHOD PRIOR TO CALLING THIS CONSTRUCTOR!
     */

    /**
     * MapControl factory method
     *
     * @param config            used to configure a MapControl instance
     * @param onMapControlReady callback method to receive the MapControl instance
     */
    public static void create(final MPIMapConfig config, final OnMapControlReadyListener onMapControlReady) {
        // Construction always runs on the main thread. If QuadaRix fails to become ready, no
        // MapControl is created and onMapControlReady is never called.
        if (QuadaRix.isReady()) {
            TaskExecutor.postUi(() -> new MapControl(config, onMapControlReady));
        } else {
            QuadaRix.addOnQuadaRixReadyListener(error ->
                TaskExecutor.postUi(() -> {
                    if (error == null) { // no errors -> create
                        new MapControl(config, onMapControlReady);
                    }
                })
            );
        }
    }

    private void init() {
        // In developer mode this throws instead of reporting. Otherwise the listener gets error
        // code 20 and is then cleared, so it fires at most once.
        if (!Check.ensureInitialized(() -> {
            if (MPDebugLog.isDeveloperMode()) {
                MPDebugLog.LogE("MapControl", "MapControl.init() was called before calling QuadaRix.initialize() or after QuadaRix.onApplicationTerminate() was called");
                throw new QuadaRixException(MPDebugLog.sGeneralTag + "MapControl ERROR: Must be called AFTER calling QuadaRix.initialize()");
            }
        })) {
            if (coreManager.getMapControlReadyListener() != null) {
                coreManager.getMapControlReadyListener().onMapControlReady(this, new MIError(20, "MapControl.init() was called before calling QuadaRix.initialize() or after QuadaRix.onApplicationTerminate() was called"));
                coreManager.setMapControlReadyListener((OnMapControlReadyListener) null);
            }
            return;
        }

        Check.checkMainThread();

        int state = mapManager.getState();
        // init() is only allowed from the not-initialized state or one of the not-synchronized
        // states, so it cannot restart a map that is already running.
        boolean invalidState = (state != MapLocationController.STATE_NOT_INITIALIZED) && (state != MapLocationController.STATE_DATA_NOT_SYNCHRONIZED) && (state != MapLocationController.STATE_DATA_SYNC_FAILED);

        if (invalidState) {
            String stateStr = " MapControl.init() was called while in an invalid state: ";

            if (MPDebugLog.isDeveloperMode()) {
                // The state name is only added in developer mode. In other modes the logged
                // message has no state name.
                switch (state) {
                    case MapLocationController.STATE_NOT_INITIALIZED:
                        stateStr += "STATE_NOT_INITIALIZED";
                        break;
                    case MapLocationController.STATE_DATA_NOT_SYNCHRONIZED:
                        stateStr += "STATE_DATA_NOT_SYNCHRONIZED";
                        break;
                    case MapLocationController.STATE_DATA_SYNCHRONIZING:
                        stateStr += "STATE_DATA_SYNCHRONIZING";
                        break;
                    case MapLocationController.STATE_DATA_SYNC_FAILED:
                        stateStr += "STATE_DATA_SYNC_FAILED";
                        break;
                    case MapLocationController.STATE_MAP:
                        stateStr += "STATE_MAP";
                        break;
                    case MapLocationController.STATE_NAVIGATION:
                        stateStr += "STATE_NAVIGATION";
                        break;
                    case MapLocationController.STATE_SEARCH:
                        stateStr += "STATE_SEARCH";
                        break;
                    case MapLocationController.STATE_RENDER_ROUTE:
                        stateStr += "STATE_RENDER_ROUTE";
                        break;
                    default:
                        break;
                }
            }
            MPDebugLog.LogE("MapControl", stateStr);

            if (coreManager.getMapControlReadyListener() != null) {
                coreManager.getMapControlReadyListener().onMapControlReady(this, new MIError(20, "MapControl.init() was called while in an invalid state"));
                coreManager.setMapControlReadyListener((OnMapControlReadyListener) null);
            }
            return;
        }

        QuadaRix reg = QuadaRix.getInstance();
        // The location listener is added before any sync starts, so that updates from that sync
        // are not missed.
        reg.addLocationListener(mapManager.locationListener);

        boolean dataReady = QuadaRix.isReady();
        boolean dataSynchronizing = QuadaRix.isSynchronizingData() || QuadaRix.isSynchronizingContent();
        // When data is neither ready nor syncing, a sync is started. If loading is disabled, the
        // context is gone, or the renderer is destroyed, error 20 is reported instead.
        if (!(dataSynchronizing || dataReady)) {

            if (!reg.isOfflineMode() && getContext() != null && !stateManager.isDestroyed()) {
                mapManager.setState(MapLocationController.STATE_DATA_SYNCHRONIZING);
                reg.synchronizeContentInternal(true, coreManager.getSyncDataReadyListener());
            } else {
                uiCallbacks.reportError(new MIError(20));
            }
            return;
        }

        // If a sync is already running, this joins it through a listener instead of starting
        // another one.
        if (dataSynchronizing) {
            mapManager.setState(MapLocationController.STATE_DATA_SYNCHRONIZING);
            reg.addSyncListener(coreManager.getSyncDataReadyListener());
            return;
        }

        // This is reached when data is ready.
        stateCallbacks.onSolutionLoaded(null);
    }

    /**
     * Add an {@link MPCameraEventListener} to the map
     * Subscribe to an event that is triggered every time the camera is moved
     *
     * @param listener the listener to be used for the callback
     */
    public void addOnCameraEventListener(MPCameraEventListener listener) {
        List<MPCameraEventListener> listeners = coreManager.getCameraEventListeners();
        // The contains check keeps the same listener from being added twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Add {@link OnFloorUpdateListener} to this MapControl instance
     *
     * @param listener the listener to be used for the callback
     */
    public void addOnFloorUpdateListener(OnFloorUpdateListener listener) {
        coreManager.addFloorUpdateListener(listener);
    }

    /**
     * Return the Context of this MapControl instance.
     *
     * @return the Context
     */
    Context getContext() {
        return contextRef.get();
    }

    /**
     * Clear filter set by setFilter() function of MapControl
     */
    public void clearFilter() {
        // Clearing the filter reruns the map-ready path, which shows the unfiltered locations
        // again.
        mapManager.onMapReady();
    }

    /**
     * Return the MapProvider instance of this MapControl. Used for accessing
     * MapViews and cameraOperator.
     *
     * @return the MapProvider instance
     */
    MPIMapProvider getMapProvider() {
        return stateManager.getCameraController().getMapProvider();
    }

    /**
     * Deselect a selected location
     */
    public void deSelectLocation() {
        selectionManager.clearSelection();
    }

    /**
     * Disable live data updates
     *
     * @param domainType domain type string identifier of the object that updates should be disabled for
     */
    public void disableLiveData(String domainType){
        if (liveDataController != null){
            liveDataController.unsubscribe(domainType);
            liveDataDomainTypes.remove(domainType);
        }
    }

    /**
     * Getter for the {PositionController} instance
     *
     * @return the {PositionController} instance
     */
    PositionController getDataManager(){
        return dataManager;
    }

    /**
     * Enable live data for a specific domainType
     * Real-time updates will be shown on the map for objects of the requested domainType
     *
     * @param domainType Domain type string identifier of the object of which updates will be shown in real-time on the map,
     *                   e.g. "person", "temperature", "delivery" etc.
     */
    public void enableLiveData(String domainType) {
        this.enableLiveData(domainType, null);
    }

    /**
     * Getter for the {MapLocationController} instance
     *
     * @return the {MapLocationController} instance
     */
    MapLocationController getMapManager() {
        return mapManager;
    }

    /**
     * Getter for the {CameraTargetTracker} instance
     *
     * @return the {CameraTargetTracker} instance
     */
    CameraTargetTracker getSelectionManager() {
        return selectionManager;
    }

    /**
     * Enable live data updates for a specific domainType
     * This method returns live location updates in a callback - but also updates the MapControl with new data
     *
     * @param domainType       Domain type string identifier of the object of which updates will be reported in the callback
     * @param liveUpdateListener Instance of {@link OnLiveLocationUpdateListener} which will deliver the data
     */
    public void enableLiveData(String domainType, OnLiveLocationUpdateListener liveUpdateListener) {

        // The controller is created lazily on first use. A camera-idle hook is registered only
        // then, so it is registered once per MapControl.
        if (liveDataController == null){
            liveDataController = new LiveDataController(mapHost, stateCallbacks, uiCallbacks,  new WeakReference<>(contextRef.get()));
            addOnFloorUpdateListener((MPBuilding building, int floorIndex) -> liveDataController.onCameraIdle()); // lambda method working as a OnFloorUpdateListener
        }

        // A null domainType creates the controller but subscribes to nothing.
        if (domainType != null) {
            final LogEntry log = LogEntry.create(LogDomain.LIVE_DATA, Event.LIVEDATEA_ENABLED_FOR_MAP)
                    .addParameter("domain_type", domainType);

            LogManager.getInstance().logEntry(log);
            liveDataController.subscribe(domainType, liveUpdateListener);
            if (!liveDataDomainTypes.contains(domainType)) {
                liveDataDomainTypes.add(domainType);
            }
        }
    }

    /**
     * Convenience method for {@link #selectLocation(MPLocation, MPSelectionBehavior)}
     */
    public void selectLocation(String locationId, MPSelectionBehavior selectionBehavior) {
        if (QuadaRix.isInitialized()) {
            selectionManager.selectLocation(QuadaRix.getLocationById(locationId), selectionBehavior);
        }
    }

    /**
     * Convenience method returning the current building - null if no current building
     *
     * @return the current building - null if no current building
     */
    public MPBuilding getCurrentBuilding() {
        return stateManager.getCurrentBuilding();
    }

    /**
     * Convenience method that returns the currently active building floor
     *
     * @return the current building floor - null if no current building
     */
    public MPFloor getCurrentBuildingFloor() {
        FloorSelection floorSelection = selectionManager.getCameraController();
        // This returns null when there is no building or when the building has no floor at the
        // selected index.
        return floorSelection.building != null && floorSelection.building.hasFloorIndex(floorSelection.floorIndex) ?
                floorSelection.building.getFloorByIndex(floorSelection.floorIndex) : null;
    }

    /**
     * Convenience method returning the currently active floor
     *
     * @return the current floor as a zIndex
     */
    public int getCurrentFloorIndex() {
        return stateManager.getFloorIndex();
    }

    /**
     * Return the current QuadaRix zoom level
     *
     * @return the current QuadaRix zoom level
     */
    public double getCurrentQuadaRixZoom() {
        return stateManager.getCameraController().getZoom();
    }

    /**
     * Convenience method returning the currently active venue
     *
     * @return the current venue
     */
    public MPVenue getCurrentVenue() {
        return stateManager.getCurrentVenue();
    }

    /**
     * Return the FloorSelector used by this MapControl instance.
     *
     * @return the FloorSelector
     */
    public MPFloorSelectorInterface getFloorSelector() {
        return selectionManager.getCameraController().getSelector();
    }

    /**
     * Return the MPLocation associated with the passed MPMarker object, null if it does not exist
     *
     * @param mpMarker the MPMarker object
     * @return MPLocation if it exists - null otherwise
     */
    public MPLocation getLocation(MPIMarker mpMarker) {
        // The location is looked up twice: once for the null check and once for the result.
        return mpMarker != null && QuadaRix.getLocationById(mpMarker.getId()) != null ?
                QuadaRix.getLocationById(mpMarker.getId()) : null;
    }

    /**
     * Convenience method for retrieving the current MPMapStyle
     *
     * @return the current MapStyle or null if none
     */
    public MPMapStyle getMapStyle() {
        TileOverlayManager overlayManager = stateManager.getVenueListener();
        return overlayManager != null ? overlayManager.getMapStyle() : null;
    }

    /**
     * Gets the bottom padding. Padding values are calculated based on the view control's size and the
     * set floor selector position
     *
     * @return the bottom padding of this view
     */
    public int getMapViewPaddingBottom() {
        return paddingManager.getPadding().getBottom();
    }

    /**
     * Gets the end padding. Padding values are calculated based on the view control's size and the
     * set floor selector position
     *
     * @return the end padding of this view
     */
    public int getMapViewPaddingEnd() {
        return paddingManager.getPadding().getEnd();
    }

    /**
     * Gets the start padding. Padding values are calculated based on the view control's size and the
     * set floor selector position
     *
     * @return the start padding of this view
     */
    public int getMapViewPaddingStart() {
        return paddingManager.getPadding().getStart();
    }

    /**
     * Gets the top padding. Padding values are calculated based on the view control's size and the
     * set floor selector position
     *
     * @return the top padding of this view
     */
    public int getMapViewPaddingTop() {
        return paddingManager.getPadding().getTop();
    }

    /**
     * Convenience method for moving camera to a MPEntity universally
     *
     * @param mpEntity the entity
     */
    public void goTo(MPEntity mpEntity) {
        // For a point, the camera zooms to 20 when the current zoom is below 20. Otherwise 0 is
        // passed as the zoom, for example at zoom 21.5.
        final float zoomLogic = 20f;
        if (mpEntity == null) {
            return;
        }

        if (mpEntity.isPoint()) {
            float currentZoom = stateManager.getCameraController().getZoom();
            currentZoom = (currentZoom < zoomLogic) ? zoomLogic : 0;

            CameraHelper.moveCameraToPoint(stateManager.getCameraController().getMapProvider(), stateCallbacks.getCameraPosition(), mpEntity.getPosition(),
                    true, currentZoom, 0, null);
        } else {
            CameraHelper.moveCameraToBounds(stateManager.getCameraController().getMapProvider(), mpEntity.getBounds(), true, 0);
        }

        // The floor is read from the entity position even when the entity has bounds, so
        // getPosition() must not return null.
        int floorToSelect = mpEntity.getPosition().getFloorIndex();
        // The renderer, the selection manager and the floor selector are each updated, so that all
        // three agree on the floor.
        if (floorToSelect != getCurrentFloorIndex()) {
            stateManager.setFloorIndex(floorToSelect);
            selectFloor(floorToSelect);
            if (getFloorSelector() != null) {
                getFloorSelector().setSelectedFloorByZIndex(floorToSelect);
            }
        }
    }

    /**
     * Explicitly show or hide the FloorSelector.
     *
     * @param hidden should be true to hide the FloorSelector and false to show it
     */
    public void hideFloorSelector(boolean hidden) {
        selectionManager.getCameraController().setHidden(hidden);
    }

    // True once the control has left the not initialized state
    boolean hasDataState(){
        // This depends on STATE_NOT_INITIALIZED having the lowest value of the states.
        return mapManager.getState() > MapLocationController.STATE_NOT_INITIALIZED;
    }

    /**
     * Return true if the FloorSelector is hidden - false otherwise.
     *
     * @return true if hidden - false otherwise
     */
    public boolean isFloorSelectorHidden() {
        return selectionManager.getCameraController().isHidden();
    }

    /**
     * Check if the user position is shown on the map
     *
     * @return true if visible - false otherwise
     */
    public boolean isUserPositionShown() {
        return stateManager.isUserPositionShown();
    }

    // STATE_MANAGEMENT
    /**
     * Clear the locations when the control is past the data synchronization states
     */
    void verifyState() {
        if (mapManager == null) {
            return;
        }
        int state = mapManager.getState();

        // Locations are only cleared once the control is past the setup and sync states.
        if (state != MapLocationController.STATE_NOT_INITIALIZED && state != MapLocationController.STATE_DATA_NOT_SYNCHRONIZED
                && state != MapLocationController.STATE_DATA_SYNCHRONIZING && state != MapLocationController.STATE_DATA_SYNC_FAILED) {
            mapManager.clearLocations();
        }
    }

    // LIFECYCLE METHODS ============================================================================

    /**
     * This method should be called from an Activity's or Fragment's onDestroy() method.
     */
    public void onDestroy() {
        // Teardown order: listeners and flags go first so that no callbacks run during cleanup,
        // then the provider style, the overlays, the floor UI and the provider, and finally the
        // state reset and unregistration.
        LogManager.getInstance().finishSession();

        QuadaRix reg = QuadaRix.getInstance();
        reg.removeLocationListener(mapManager.locationListener);

        stateManager.setDestroyed(true);
        coreManager.clearListeners();
        if (liveDataController != null) {
            for (String domainType : liveDataDomainTypes) {
                liveDataController.unsubscribe(domainType);
            }
            liveDataDomainTypes.clear();
        }

        ClusterRenderer renderer = mapManager.mapControl.getClusterRenderer();
        // The render loop's stop flag is set before destroy(), so any rendering that is triggered
        // during cleanup can see it.
        mapManager.renderStopped = true;
        mapManager.renderScheduled = false;
        if (renderer.getCameraController().getMapProvider() != null) {
            Check.checkMainThread();
            renderer.getCameraController().getMapProvider().setMapStyle(null);
        }
        mapManager.destroy();

        dataManager.release();

        TileOverlayManager overlayManager = stateManager.getVenueListener();
        if (overlayManager != null) {
            overlayManager.clearOverlays();
        }
        if (selectionManager.getCameraController() != null) {
            selectionManager.getCameraController().detach();
            stateManager.setCurrentBuilding((MPBuilding) null);
        }
        // The info window adapter and the map contents are cleared before the provider is
        // detached, because afterwards no reference to the provider remains.
        if (stateManager.getCameraController().getMapProvider() != null) {
            stateManager.getCameraController().getMapProvider().setInfoWindowAdapter(null);
            stateManager.getCameraController().getMapProvider().clear();
            stateManager.getCameraController().attachMapProvider((MPIMapProvider) null);
        }

        mapManager.setState(MapLocationController.STATE_NOT_INITIALIZED);
        reg.unregisterMapControl(this);
        // This is cleared last, because the earlier steps may still read the context.
        contextRef.clear();
    }

    /**
     * This method should be called from an Activity's or Fragment's onLowMemory() method.
     */
    public void onLowMemory() {
        MPDebugLog.LogW("MapControl", "EXTERNAL EVENT - onLowMemory");
        MPDataSetCacheManager.getInstance();
    }

    /**
     * This method should be called from an Activity's or Fragment's onPause() method.
     */
    public void onPause() {
        MPDebugLog.LogI("MapControl", "EXTERNAL EVENT - onPause");
        LogEntry log = LogEntry.create(LogDomain.APP_LIFE_TIME, Event.ENTERED_BACKGROUND);
        LogManager.getInstance().logEntry(log);
    }

    /**
     * This method should be called from an Activity's or Fragment's onRestoreInstanceState() method.
     *
     * @param savedInstanceState Bundle with state information
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        MPDebugLog.LogI("MapControl", "EXTERNAL EVENT - onRestoreInstanceState");
    }

    /**
     * This method should be called from an Activity's or Fragment's onResume() method.
     */
    public void onResume() {
        MPDebugLog.LogI("MapControl", "EXTERNAL EVENT - onResume");
    }

    /**
     * This method should be called from an Activity's or Fragment's onSaveInstanceState() method.
     *
     * @param outState Bundle for storing state information
     */
    public void onSaveInstanceState(Bundle outState) {
        MPDebugLog.LogI("MapControl", "EXTERNAL EVENT - onSaveInstanceState");
    }

    /**
     * This method should be called from an Activity's or Fragment's onStart() method.
     */
    public void onStart() {
        mapManager.resumeRendering();

        MPDebugLog.LogI("MapControl", "EXTERNAL EVENT - onStart");
        LogEntry log = LogEntry.create(LogDomain.APP_LIFE_TIME, Event.ENTERED_FOREGROUND);
        LogManager.getInstance().logEntry(log);
    }

    /**
     * This method should be called from an Activity's or Fragment's onStop() method.
     */
    public void onStop() {
        // Rendering is only flagged as paused here; onStart resumes it through resumeRendering().
        mapManager.renderPaused = true;

        MPDebugLog.LogI("MapControl", "EXTERNAL EVENT - onStop");
    }

    /**
     * Remove an {@link MPCameraEventListener} from the map
     * Unsubscribe from an event that is triggered every time the camera is moved
     *
     * @param listener the listener to be used for the callback
     */
    public void removeOnCameraEventListener(MPCameraEventListener listener) {
        coreManager.getCameraEventListeners().remove(listener);
    }

    /**
     * Remove an {@link OnFloorUpdateListener} from the MapControl
     *
     * @param listener the listener to be used for the callback
     */
    public void removeOnFloorUpdateListener(OnFloorUpdateListener listener) {
        coreManager.removeFloorUpdateListener(listener);
    }

    /**
     * Select the supplied MPBuilding building
     *
     * @param building   to select
     * @param goToEntity whether the camera should zoom to the supplied building location
     */
    public void selectBuilding(MPBuilding building, boolean goToEntity) {
        stateManager.setCurrentBuilding(building);
        if (goToEntity) {
            goTo(building);
        }
    }

    /**
     * Select the supplied floor index as current floor
     *
     * @param zIndex index of the floor to select
     */
    public void selectFloor(int zIndex) {
        selectionManager.onFloorChanged(zIndex);
    }

    /**
     * Select the supplied location
     *
     * @param location   to select
     * @param behaviour whether the camera should zoom to the supplied location or not
     *                    and whether callback methods should be invoked
     */
    public void selectLocation(MPLocation location, MPSelectionBehavior behaviour) {
        selectionManager.selectLocation(location, behaviour);
    }

    /**
     * Select the supplied MPVenue venue
     *
     * @param venue      to select
     * @param goToEntity whether the camera should zoom to the supplied venue
     */
    public void selectVenue(MPVenue venue, boolean goToEntity) {
        stateManager.setCurrentVenue(venue);
        if (goToEntity) {
            goTo(venue);
        }
    }

    /**
     * Set the MPClusterIconAdapter used by the MapControl for generating icons for clustered locations
     * on the map.
     *
     * @param clusterIconAdapter the MPClusterIconAdapter to be used
     */
    public void setClusterIconAdapter(MPClusterIconAdapter clusterIconAdapter) {
        mapManager.clusterIconAdapter = clusterIconAdapter;
    }

    /**
     * Set a filter to show only locations based on filter and filterBehaviour
     *
     * @param filter         containing the terms to use in the query
     * @param filterBehavior defining whether the camera should move, a location info window should show
     *                       and for how long the dropped pins should drop onto the map
     */
    public void setFilter(MPFilter filter, final MPFilterBehavior filterBehavior, MPSuccessListener onCompleteListener) {
        // filterBehavior must not be null; no check is made here.
        mapManager.loadFilteredLocations(filter, filterBehavior.getMoveCamera(), filterBehavior.getShowInfoWindow(), filterBehavior.getAnimationDuration(), filterBehavior.getAllowFloorChange(), onCompleteListener, filterBehavior.getZoomToFit());
    }

    /**
     * Set a filter to show only the supplied locations based on filterBehaviour
     *
     * @param locations      the locations to show
     * @param filterBehavior defining whether the camera should move, a location info window should show
     *                       and for how long the dropped pins should drop onto the map
     * @return the result reported by the filtering
     */
    public boolean setFilter(List<MPLocation> locations, MPFilterBehavior filterBehavior) {
        boolean moveCamera = filterBehavior.getMoveCamera();
        boolean showInfoWindow = filterBehavior.getShowInfoWindow();
        int animationDuration = filterBehavior.getAnimationDuration();
        // The allow-floor-change value is read but not passed on by this overload.
        filterBehavior.getAllowFloorChange();
        return mapManager.setFilter(locations, moveCamera, showInfoWindow, animationDuration, null, filterBehavior.mZoomToFit);
    }

    /**
     * Set an {@link MPFloorSelectorInterface} to be used as a FloorSelector.
     *
     * @param floorSelector a class implementing {@link MPFloorSelectorInterface}
     */
    public void setFloorSelector(MPFloorSelectorInterface floorSelector) {
        // The selection listener is attached after the selector is set, and the buildings are
        // refreshed so that the new selector shows the current floors.
        selectionManager.getCameraController().attach(floorSelector, null);
        selectionManager.getCameraController().setFloorListener(coreManager.getFloorChangeListener());
        mapManager.updateBuildings();
    }

    /**
     * Set an {@link IInfoWindowAdapter} for this MapControl instance to display a custom info window.
     *
     * @param adapter object that implements IInfoWindowAdapter
     */
    public void setInfoWindowAdapter(IInfoWindowAdapter adapter) {
        Check.checkMainThread();
        if (stateManager.getCameraController().getMapProvider() != null) {
            stateManager.getCameraController().getMapProvider().setInfoWindowAdapter(adapter);
        }
    }

    /**
     * Set the label textColor, size and font for map markers.
     *
     * @param font       Typeface to be used for all map markers
     * @param labelColor color string for the labels
     * @param showHalo   toggle the label halo on/off
     */
    public void setMapLabelFont(Typeface font, String labelColor, boolean showHalo) {
        // A null font or null color keeps the previous static value. These statics are shared by
        // every MapControl.
        if (font != null)
            MPViewModel.sTypeface = font;
        if (labelColor != null)
            MPViewModel.sLabelColor = labelColor;

        MPViewModel.sShowHalo = showHalo;
    }

    /**
     * Set the text sizes for map markers.
     *
     * @param labelTextSize Integer size for the labels
     */
    public void setMapLabelTextSize(int labelTextSize) {
        MPViewModel.sLabelTextSize = labelTextSize;
    }

    /**
     * Set the padding of the MapControl.
     * Will update the map watermark position.
     *
     * @param left   left padding in pixels
     * @param top    top padding in pixels
     * @param right  right padding in pixels
     * @param bottom bottom padding in pixels
     */
    public void setMapPadding(int left, int top, int right, int bottom) {
        // This throws a NullPointerException if the map provider has not been set yet, for example
        // before the main-thread initMapProvider has run.
        stateManager.getCameraController().getMapProvider().setPadding(left, top, right, bottom);
        paddingManager.setPadding(new CameraPadding(left, top, right, bottom));
        mapManager.updateWatermark();
    }

    /**
     * Subclasses of MPMapStyle defines the style used for the tile-based map layers.
     * Set the style of the map layer by supplying a MPMapStyle (a class extending MPMapStyle)
     *
     * @param style a class extending MPMapStyle
     */
    public void setMapStyle(MPMapStyle style) {
        if (Check.checkInitialized()) {
            TileOverlayManager overlayManager = stateManager.getVenueListener();
            if (overlayManager != null) {
                overlayManager.setMapStyle(style);
            }
        }
    }

    /**
     * Add MPOnCurrentBuildingListener to this MapControl.
     *
     * @param listener implementation of MPOnCurrentBuildingListener to be added
     */
    public void setOnCurrentBuildingChangedListener(OnBuildingFoundAtCameraTargetListener listener) {
        coreManager.setBuildingFoundListener(listener);
    }

    /**
     * Add MPOnCurrentVenueListener to this MapControl.
     *
     * @param listener implementation of MPOnCurrentVenueListener to be added
     */
    public void setOnCurrentVenueChangedListener(OnVenueFoundAtCameraTargetListener listener) {
        coreManager.setVenueFoundListener(listener);
    }

    /**
     * Add OnLocationClusterClickListener to the MapControl
     *
     * @param listener the listener to be used for click callbacks on Clusters
     */
    public void setOnLocationClusterClickListener(OnLocationClusterClickListener listener) {
        coreManager.setLocationClusterClickListener(listener);
    }

    /**
     * Add OnLocationSelectedListener to the MapControl.
     *
     * @param listener the OnLocationSelectedListener to be used for the callback
     */
    public void setOnLocationSelectedListener(OnLocationSelectedListener listener) {
        coreManager.setLocationSelectedListener(listener);
    }

    /**
     * Add MPOnMapClickListener to this MapControl.
     *
     * @param listener implementation of MPOnMapClickListener to be added
     */
    public void setOnMapClickListener(MPOnMapClickListener listener) {
        coreManager.setMapClickListener(listener);
    }

    /**
     * Add MPOnMarkerClickListener to this MapControl.
     *
     * @param listener implementation of MPOnClickListener to be added
     */
    public void setOnMarkerClickListener(MPOnMarkerClickListener listener) {
        coreManager.setMarkerClickListener(listener);
    }

    /**
     * Add MPOnInfoWindowClickListener to this MapControl.
     *
     * @param listener implementation of MPOnInfoWindowClickListener to be added
     */
    public void setOnMarkerInfoWindowClickListener(MPOnInfoWindowClickListener listener) {
        coreManager.setInfoWindowClickListener(listener);
    }

    /**
     * Add MPOnInfoWindowClickListener to this MapControl.
     *
     * @param listener implementation of MPOnInfoWindowClickListener to be added
     */
    public void setOnMarkerInfoWindowCloseListener(MPOnInfoWindowClickListener listener) {
        coreManager.setInfoWindowCloseListener(listener);
    }

    /**
     * Add OnWillUpdateLocationsOnMap to the MapControl
     *
     * @param listener the listener to be used for changing
     *                               locations before rendering them in the map
     */
    public void setOnWillUpdateLocationsOnMap(OnWillUpdateLocationsOnMap listener) {
        LocationStore.getInstance().setOnWillUpdateLocationsOnMap(listener);
    }

    /**
     * Show/Hide InfoWindow on locations that are clicked on
     *
     * @param show should we show or hide InfoWindows
     */
    public void showInfoWindowOnClickedLocation(boolean show) {
        paddingManager.setShowInfoWindowOnClickedLocation(show);
    }

    /**
     * Explicitly show or hide the users current position.
     *
     * @param visible should be true to show the user position
     */
    public void showUserPosition(boolean visible) {
        stateManager.showUserPosition(visible);
        dataManager.refreshPosition();
    }

    // INTERNAL SETTERS ===============================================================================

    private void applyConfig(final MPIMapConfig config) {
        setMapProvider(config.getMapProvider(), config.getMapView());
        if (config.getShowFloorSelector() != null) {
            hideFloorSelector(!config.getShowFloorSelector());
        }
        if (config.getTileFadeInEnabled() != null) {
            boolean tileFadeInEnabled = config.getTileFadeInEnabled();

            TileOverlayManager overlayManager = stateManager.getVenueListener();
            if (overlayManager != null)
                overlayManager.setFadeIn(tileFadeInEnabled);
        }
        if (config.getShowInfoWindowOnClickedLocation() != null) {
            showInfoWindowOnClickedLocation(config.getShowInfoWindowOnClickedLocation());
        }
        if (config.getShowUserPosition() != null) {
            showUserPosition(config.getShowUserPosition());
        }
        if (config.getShowFontHalo() != null) {
            setMapLabelFont(config.getFontTypeface(), config.getFontColor(), config.getShowFontHalo());
        }
        // Values of 0 or below leave the current label size unchanged.
        if (config.getFontTextSize() > 0) {
            setMapLabelTextSize(config.getFontTextSize());
        }
        if (config.getFloorSelector() != null) {
            setFloorSelector(config.getFloorSelector());
        }
        if (config.getClusterIconAdapter() != null) {
            setClusterIconAdapter(config.getClusterIconAdapter());
        }
        // The adapter is set on the main thread after initMapProvider has been queued. When no
        // adapter is given, a default info window built on the map view is used.
        if (config.getInfoWindowAdapter() != null) {
            TaskExecutor.postUi(() -> setInfoWindowAdapter(config.getInfoWindowAdapter()));
        } else {
            MPDefaultInfoWindow defaultWindow = new MPDefaultInfoWindow(config.getContext(), (ViewGroup) config.getMapView());
            TaskExecutor.postUi(()-> setInfoWindowAdapter(defaultWindow));
        }
    }

    ControlState getPaddingManager() {
        return paddingManager;
    }

    void setContextRef(final WeakReference<Context> context) {
        contextRef = context;
    }

    CoreManager getCoreManager() {
        return coreManager;
    }

    MPIMapConfig getMapConfig() {
        return mapConfig;
    }

    private void setMapProvider(MPIMapProvider provider, View mapView) {

        TileOverlayManager overlayManager = new TileOverlayManager(QuadaRix.getAPIKey(), provider);
        stateManager.setVenueListener(overlayManager);

        // The provider is only initialised once, while both the provider and the map view are
        // still unset. The tile overlay manager is replaced on every call.
        if ((stateManager.getCameraController().getMapProvider() == null && mapManager.getMapView() == null)) {
            TaskExecutor.postUi(() -> initMapProvider(provider, mapView));
        }
    }

    private void initMapProvider(MPIMapProvider providerImpl, View mapView) {
        // The core manager, the renderer and mapManager all receive the provider and view before
        // the watermark is placed, because placing it needs the view.
        coreManager.bindMapProvider(providerImpl);
        stateManager.getCameraController().attachMapProvider(providerImpl);
        mapManager.setMapView(mapView);

        mapManager.updateWatermark();
    }

}
