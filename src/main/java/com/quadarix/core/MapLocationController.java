package com.quadarix.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadarix.core.MapControl.MapControlImpl;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPICameraOperator;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.core.models.MPOnMarkerClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Coordinates location rendering for the map control: it runs a background render loop, turns
 * filter results into markers, and places the floor selector and watermark on the map view.
 */
class MapLocationController {

    /** Controller states; the order matters, since 4 and above count as renderable */
    static final int STATE_NOT_INITIALIZED = 0;
    static final int STATE_DATA_NOT_SYNCHRONIZED = 1;
    static final int STATE_DATA_SYNCHRONIZING = 2;
    static final int STATE_DATA_SYNC_FAILED = 3;
    static final int STATE_MAP = 4;
    static final int STATE_NAVIGATION = 5;
    static final int STATE_SEARCH = 6;
    static final int STATE_RENDER_ROUTE = 7;

    /**
     * The map control this controller belongs to
     */
    final MarkerTag mapControl;

// Logic
    /**
     * Whether to keep the focus on the current location when a filter yields exactly that single location
     */
    private boolean focusOnSingleResult;

    /** Callbacks to the map control */
    private final LocationSelectionCallbacks mapControlCallbacks;

    /** Host for UI components (floor selection, venue lookup) */
    private final MapControlUiHost uiHost;

    /** Listener which forwards floor selection changes to the map control */
    private final FloorSelectionListener floorSelectionListener;

    /**
     * Set when a refresh is requested in a state that can't render yet; setState consumes it and
     * renders on entering state 4.
     */
    private boolean needsRefresh;

// Rendering
    /** The delay between each render call. The delay will be doubled if no task is scheduled at time of check but the initial delay will be restored if/when a task is scheduled */
    long renderDelayMs = 1000;
    /** True if render loop has been scheduled on render task executor */
    boolean renderScheduled = false;
    /** Signals that the render loop should terminate */
    volatile boolean renderStopped = false;

    /** 
     * Used by external control sources to signal that the renderer should pause operation (and use as little CPU power as possible)
     */
    volatile boolean renderPaused = false;

    /** True if a render task is scheduled on the map UI thread or running on the background render thread */
    AtomicBoolean rendering = new AtomicBoolean(false);

// Objects (all weak references where possible) and collaborators
    /** The map view which hosts the floor selector and the watermark */
    private WeakReference<View> mapViewRef = new WeakReference<>(null);

    /** The locations which are currently available in the MapControl */
    ArrayList<MPLocation> locations;

    /** Task for next render pass. Will be set to null by the render loop once run */
    private MapRenderTask pendingRenderTask;

    /** Timestamp since last {@link MPCameraEvent#ON_MOVE} was delivered */
    private long lastMoveTimeMillis;

    // Thread monitor
    /** Guards the controller state */
    private static final Object stateLock = new Object();
    /** Guards the render loop and the pending render task */
    private static final Object renderLock = new Object();

    /** Adapter used to display customized cluster icons */
    MPClusterIconAdapter clusterIconAdapter;

// QuadaRix Listener
    /**
     * Callback to catch and pass on device postion updates.
     */
    private final OnPositionUpdateListener positionUpdateListener = new OnPositionUpdateListener() {

        // Runs on whatever thread the positioning provider uses and hands the result straight to
        // the cluster renderer.
        @Override
        public void onPositionUpdate(MPPositionResultInterface mppri) {
            ((MapControlImpl)mapControl).getClusterRenderer().setPositionResult(mppri);
        }

        @Override
        public void onPositionFailed(MPPositionProvider mpPositionProvider) {
            // NOP
        }

        @Override
        public void onPositioningStarted(MPPositionProvider mpPositionProvider) {
            // NOP
        }
    };

// Filtering

    /** The thread which is run for filter. Interrupted when a new filter is set or the controller is destroyed */
    private Thread filterThread;

// Views 
    /** The (optional) watermark image view */
    private ImageView watermarkImageView;

    /** Watermark view. Only relevant if the watermark is to be shown */
    private View watermarkView;

    /** Watermark layout margin */
    private int watermarkMarginStart, watermarkMarginTop, watermarkMarginEnd, watermarkMarginBottom;

// State
    /** Current controller state. Always read / write from within a stateLock synchronized block */
    private volatile int state;

    /**
     * Location observer which triggers a render when locations change or the location source becomes available.
     */
    final LocationUpdateListener locationListener = new LocationUpdateListener() {
        @Override
        public void onLocationsAdded(List<MPLocation> locations, int count) {
            // Locations go into the shared LocationStore before the state change, so a render
            // triggered here can already see them.
            LocationStore.getInstance().addLocations(locations);
            handleStateChange();
        }

        @Override
        public void onLocationsRemoved(List<MPLocation> locations, int count) {
            handleStateChange();
        }

        // Only the AVAILABLE status triggers a render; other statuses are ignored, because
        // renderIfReady waits on an unavailable source anyway.
        @Override
        public void onStatusChanged(MPLocationSourceStatus status, int count) {
            if(status == MPLocationSourceStatus.AVAILABLE) {
                handleStateChange();
            }
        }
    };

// Cache

    /**
     * Marker click listeners by id
     */
    private final HashMap<String, MPOnMarkerClickListener> markerClickListeners;

    /**
     * Starts in state 1, which isRenderable treats as not renderable, so nothing renders until a
     * solution and the map are ready.
     */
    MapLocationController(MarkerTag mapControl, LocationSelectionCallbacks callbacks, MapControlUiHost uiHost) {
        this.mapControl = mapControl;
        this.mapControlCallbacks = callbacks;
        this.uiHost = uiHost;
        this.floorSelectionListener = new FloorSelectionRelay(callbacks);
        setState(1);
        markerClickListeners = new HashMap<>();
        needsRefresh = false;
        // The callback runs before initDefaults, so it sees a controller whose fields are set but
        // whose defaults are not yet applied.
        mapControlCallbacks.onControllerCreated();
        initDefaults(true);
    }

    private void addFloorSelectorIfNeeded() {
        // Adds the floor selector only once, and never when the outer control hides it.
        if(((MapControlImpl)mapControl).getFloorSelector() == null && !((MapControlImpl)mapControl).outer.isFloorSelectorHidden()) {
            TaskExecutor.postUi(this::addFloorSelector);
        }
    }

    /**
     * Builds a render task from the current camera projection and solution settings and stores it
     * as the pending task for the render loop. It silently does nothing without a map provider,
     * display rule provider or camera operator.
     */
    private void createRendererTask() {
        WeakReference<DisplayRuleProvider> displayRuleProvider = QuadaRix.getInstance().getDisplayRuleProviderRef();

        if (((MapControlImpl)mapControl).outer.getMapProvider() == null || displayRuleProvider.get() == null) {
            return;
        }
        final MPICameraOperator cameraOperator = ((MapControlImpl)mapControl).outer.getMapProvider().getCameraOperator();
        if (cameraOperator == null) {
            return;
        }

        MPMapRendererConfig config = new MPMapRendererConfig.Builder()
                .setProjection(cameraOperator.getProjection())
                .setSelectionDisplayRule(displayRuleProvider.get().getRuleForSolution(MPSolutionDisplayRule.SELECTION_HIGHLIGHT))
                .setCollisionHandling(QuadaRix.getSolution() == null ? RendererDefaults.collisionHandling : QuadaRix.getSolution().getConfig().getCollisionHandling())
                .setClusteringEnabled(QuadaRix.getSolution() == null ? false : QuadaRix.getSolution().getConfig().resolveEnableClustering())
                .setExtrusionOpacity(QuadaRix.getSolution() == null ? 1d : QuadaRix.getSolution().getConfig().getSettings3D().getExtrusionOpacity().floatValue())
                .setWallOpacity(QuadaRix.getSolution() == null ? 1d : QuadaRix.getSolution().getConfig().getSettings3D().getWallOpacity().floatValue())
                .set2DWallsEnabled(QuadaRix.getSolution() == null ? false : QuadaRix.getSolution().is2DWallsEnabled()) // Enable 2D walls
                .set3DWallsEnabled(QuadaRix.getSolution() == null ? false : QuadaRix.getSolution().is3DWallsEnabled()) // Enable 3D walls
                .set3DExtrusionsEnabled(QuadaRix.getSolution() == null ? false : QuadaRix.getSolution().is3DExtrusionsEnabled())
                .build();

        // The completion callback clears the rendering flag under renderLock and wakes the loop,
        // so the next pending task can be posted.
        MapRenderTask renderTask = new MapRenderTask(config, this, () -> {
            synchronized (renderLock) {
                rendering.set(false);
                renderLock.notifyAll();
            }
        }, mapControl, QuadaRix.getInstance().getDisplayRuleProviderRef());

        // Only the latest task is kept; an unconsumed earlier task is replaced, not queued.
        synchronized (renderLock) {
            pendingRenderTask = renderTask;
            renderLock.notifyAll();
        }
    }

    private void addFloorSelector() {
        Context context = ((MapControlImpl)mapControl).outer.getContext();
        if (context != null) {
            // Create with default appearance and add to map view
            MPDefaultFloorSelector defaultFloorSelector = new MPDefaultFloorSelector(context);
            FloorSelection selector = uiHost.getFloorSelection();
            // The map view is held weakly, so the parent passed here may be null once the view is
            // gone.
            selector.attach(defaultFloorSelector, (ViewGroup) mapViewRef.get());

            selector.setFloorListener(floorSelectionListener);
        }
        // Runs even without a context, so the venue lookup still happens when the selector can't
        // be created.
        updateBuildings();
    }

    /**
     * Called when a solution has been loaded - used to prepare data components that relies on
     * a solution being available.
     * @param error An error in case any occurred while loading a solution.
     */
    final void onSolutionLoaded(MIError error) {
        // On a load error the controller enters state 3, which is not renderable, and none of the
        // solution setup below runs.
        if(error != null) {
            setState(3);
            return;
        }
        QuadaRix.getInstance().addPositionUpdateListener(positionUpdateListener);
        MPSolution solution = QuadaRix.getInstance().getCurrentSolution();
        // With no loaded solution the watermark is shown by default.
        boolean watermarkVisible = solution == null || !solution.isWhitelabel();
        ((MapControlImpl)mapControl).getControlState().setVisible(watermarkVisible);
        updateWatermark();
        addFloorSelectorIfNeeded();
        // clearLocations moves the state to 4 and reports onReady, so it must run after the
        // listeners and views above are set up.
        clearLocations();
        MPVenueCollection venueCollection = QuadaRix.getVenues();
        if(venueCollection != null && venueCollection.getDefaultVenue() != null) {
            TileOverlayManager venueController = ((MapControlImpl)mapControl).getClusterRenderer().getVenueListener();
            if(venueController != null) {
                venueController.setVenue(venueCollection.getDefaultVenue());
            }
        }
    }
    
    /**
     * Method that setup everything when a maps solution has been set
     * as well as the map has been loaded and configured. This kicks the initial rendering process
     */
    void onMapReady() {
        // Must be called on the main thread. It returns early without changing state when there is
        // no context or QuadaRix is not ready.
        Check.checkMainThread();
        if (((MapControlImpl)mapControl).outer.getContext() == null || !QuadaRix.isReady()) {
            return;
        }
        
        ((MapControlImpl)mapControl).getClusterRenderer().setLocations(new ArrayList<>());

        uiHost.deselectLocation();

        // State 4 has to be set before renderIfReady, which refuses to render below 4.
        setState(4);
    
        // Start the renderer
        renderIfReady();
    }
    
    /**
     * Removes the listeners, stops the filtering thread and removes the watermark view
     */
    void destroy() {
        // Unregisters listeners first, so no position or location callbacks arrive during
        // teardown.
        QuadaRix indoors = QuadaRix.getInstance();
        if (indoors != null) {
            indoors.removePositionListener(positionUpdateListener);
            indoors.removeLocationListener(locationListener);
            indoors.clearListeners();
        }
        clusterIconAdapter = null;
        if (markerClickListeners != null) {
            markerClickListeners.clear();
        }
        // Stop the location filtering thread
        if (filterThread != null) {
            filterThread.interrupt();
        }
        // Stop the render loop
        renderStopped = true;
        synchronized (renderLock) {
            renderLock.notifyAll();
        }
        // View removal is posted to the UI thread because views may only be changed there.
        TaskExecutor.postUi(()-> {
            if (mapViewRef != null) {
                if (watermarkView != null) {
                    ((ViewGroup) mapViewRef.get()).removeView(watermarkView);
                    watermarkView = null;
                    watermarkImageView = null;
                }
                mapViewRef.clear();
            }
        });
    }

    /**
     * Removes all locations from the Control
     */
    final void clearLocations() {
        MPSolution solution = QuadaRix.getInstance().getCurrentSolution();
        ClusterRenderer clusterRenderer = ((MapControlImpl)mapControl).getClusterRenderer();
        ((MapControlImpl)mapControl).getControlState().setVisible(solution != null && !solution.isWhitelabel());
        // Create the location list on first use
        if(!clusterRenderer.isInitialized()) {
            // The list is created only on the first call; later calls just clear it.
            clusterRenderer.setInitialized(true);
            locations = new ArrayList<>(128);
        }

        // Clear the old locations
        locations.clear();
        setState(4);

        // Reports readiness every time locations are cleared, including the call from
        // onSolutionLoaded.
        mapControlCallbacks.onReady((MIError)null);
    }

    HashMap<String,MPOnMarkerClickListener> getMarkerClickListeners(){
        return markerClickListeners;
    }

    View getMapView() {
        return mapViewRef.get();
    }

    final int getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * Returns true only when a render was requested right away, in state 4. States 2, 5, 6 and 7
     * mark a pending refresh, which setState renders on the next entry to state 4. Nothing happens
     * while the cluster renderer is busy.
     */
    boolean handleStateChange() {

        if (((MapControlImpl)mapControl).getClusterRenderer().isBusy()) {
            return false;
        }
        switch (getState()) {
            case 2:
                needsRefresh = true;
                break;
            case 4:
                renderIfReady();
                return true;
            case 5:
            case 7:
                needsRefresh = true;
                break;
            // State 6 renders now and also keeps a refresh pending for the next state 4.
            case 6:
                renderIfReady();
                needsRefresh = true;
                break;
            default:
                // Ignore
                break;
        }
        return false;
    }

    /**
     * Resume rendering after {@link #renderPaused} has been set to true. The render tasks are running in a different loop on the background thread
     */
    void resumeRendering() {
        // The flag is cleared before notifying, so the woken loop leaves its pause wait.
        renderPaused = false;
        synchronized (renderLock) {
            // Trigger render loop to wake up
            renderLock.notifyAll();
        }
    }

    /**
     * Start the render loop. The loop runs on a background thread and constantly posts render tasks
     */
    void startRenderLoop() {
        // Only start render loop if not already started
        if (renderScheduled) {
            return;
        }

        renderScheduled = true;

        // The whole loop holds renderLock. wait() releases it, so render callbacks and
        // createRendererTask can still take the lock and notify.
        TaskExecutor.postRenderLoop(() -> {
            MapRenderTask task;
            WeakReference reference = null;

            synchronized (renderLock) {
                while (!renderStopped) {
                    long startTime = System.currentTimeMillis();

                    // Wait while rendering is paused
                    while (renderPaused && !renderStopped) {
                        try {
                            renderLock.wait();
                        } catch (InterruptedException ignore) { }
                    }

                    // Constantly check state
                    try {
                        // A notify cuts this wait short; otherwise the loop polls every
                        // renderDelayMs.
                        renderLock.wait(renderDelayMs);
                    } catch (InterruptedException ignore) { }

                    if (renderPaused || renderStopped) {
                        continue;
                    }

                    // Skips this pass while a previous render has not reported completion.
                    if (rendering.get()) {
                        continue;
                    }

                    reference = QuadaRix.getInstance().getDisplayRuleProviderRef();
                    if (reference.get() == null) {
                        continue;
                    }

                    // Let's render
                    rendering.set(true);

                    task = pendingRenderTask;
                    // clear the pending task
                    pendingRenderTask = null;

                    if (task != null) {
                        TaskExecutor.postRender(task);
                        // Render task run - reset delay
                        renderDelayMs = 1000;
                        continue;
                    }

                    long renderTime = System.currentTimeMillis();
                    // Check for timeout
                    if (startTime + renderDelayMs > renderTime) {
                        rendering.set(false);
                        // No render task was pending: increase the delay
                        renderDelayMs = Math.min(renderDelayMs * 2, 4000); // Max 4 seconds delay
                        continue;
                    }
                    final WeakReference finalReference = reference;

                    // The reference is copied into a final local so the lambda can capture it.
                    TaskExecutor.postUi(() -> postRendererTask(finalReference));
                }
            }
        });
    }

    void scheduleRender() {
        if (!renderScheduled) {
            startRenderLoop();
        }

        // The loop is started before the task is created, so the loop's wake-up on renderLock can
        // pick the task up.
        TaskExecutor.postUi(this::createRendererTask);
    }

    /**
     * Looks up the venue at the camera target once the controller is renderable and the buildings and the map are available.
     */
    final void updateBuildings() {
        if(!QuadaRix.isReady()) {
            return;
        }

        MPBuildingCollection buildingCollection = QuadaRix.getInstance().getBuildingCollection();
        // Requires a renderable state (4 or higher), loaded buildings and a map provider.
        if(!isRenderable() || buildingCollection == null || ((MapControlImpl)mapControl).getClusterRenderer().getCameraController().getMapProvider() == null) {
            return;
        }
        findVenueAtCameraTarget(uiHost.getVenueFoundListener());
    }

    /**
     * Perform a render if ready to render
     */
    void renderIfReady() {
        // Renders only in state 4 or higher. Unless the loading state is 7, it also waits for a
        // location source that exists but is not yet AVAILABLE.
        if(mapViewRef == null) {
            return;
        }
        if(getState() < 4) {
            return;
        }
        // Wait for the location source unless loading has finished
        QuadaRix quadaRix = QuadaRix.getInstance();
        if ((quadaRix.getLoadingState() != 7)
                && (quadaRix.getQuadaRixLocationSource() != null)
                && (quadaRix.getQuadaRixLocationSource().getStatus() != MPLocationSourceStatus.AVAILABLE)) {
            return;
        }
        scheduleRender();
    }

    /**
     * Show the default info window on the current location
     */
    void showCurrentLocationInfo() {
        MPLocation location = ((MapControlImpl)mapControl).getClusterRenderer().getSelectedLocation();
        if(location != null) {
            FloorSelection n = uiHost.getFloorSelection();
            // Integer.MAX_VALUE means no floor is selected, and is then treated as floor index 0.
            int selectedFloorIndex = n.floorIndex;
            // Show infowindow - only visible if on active floor
            location.showInfoWindow(location.getFloorIndex() == (selectedFloorIndex == Integer.MAX_VALUE ? 0 : selectedFloorIndex));
        }
    }

    /**
     * If the watermark has been enabled, a watermark is shown on the map view
     */
    final void updateWatermark() {

        // Only relevant if watermark visible
        if (!((MapControlImpl)mapControl).getControlState().isVisible()) {
            // Only runs while the view settings have the watermark visible; it does not remove an
            // existing watermark view.
            return;
        }

        final Context context = ((MapControlImpl)mapControl).outer.getContext();
        if (context == null) {
            return;
        }

        TaskExecutor.postUi(() -> {
            ViewGroup.MarginLayoutParams marginParams;

            if (watermarkView == null) {
                // The view is inflated once. Its original margins are saved here so that repeated
                // padding updates add to the base margins instead of accumulating.
                watermarkView = LayoutInflater.from(context).inflate(R.layout.misdk_control_watermark, null, false);
                watermarkImageView = watermarkView.findViewById(R.id.mp_watermark);

                int direction = context.getResources().getConfiguration().getLayoutDirection();
                // The watermark aligns to the end edge in both layout directions: FIT_END for LTR
                // and FIT_START for RTL.
                if (direction == View.LAYOUT_DIRECTION_LTR) {
                    watermarkImageView.setScaleType(ImageView.ScaleType.FIT_END);
                } else if (direction == View.LAYOUT_DIRECTION_RTL) {
                    watermarkImageView.setScaleType(ImageView.ScaleType.FIT_START);
                }

                // Save original margin
                marginParams = (ViewGroup.MarginLayoutParams) watermarkImageView.getLayoutParams();
                watermarkMarginStart = marginParams.getMarginStart();
                watermarkMarginTop = marginParams.topMargin;
                watermarkMarginEnd = marginParams.getMarginEnd();
                watermarkMarginBottom = marginParams.bottomMargin;

                if (mapViewRef != null) {
                    ((ViewGroup) mapViewRef.get()).addView(watermarkView);
                }
            } else {
                marginParams = (ViewGroup.MarginLayoutParams) watermarkImageView.getLayoutParams();
            }

            final CameraPadding controlPadding = ((MapControlImpl)mapControl).getControlState().getPadding();
            // Final margin = original margin + control padding; for example a start margin of 8
            // plus padding of 16 gives 24.
            marginParams.setMarginStart(watermarkMarginStart + controlPadding.getStart());
            marginParams.topMargin = watermarkMarginTop + controlPadding.getTop();
            marginParams.setMarginEnd(watermarkMarginEnd + controlPadding.getEnd());
            marginParams.bottomMargin = watermarkMarginBottom + controlPadding.getBottom();
            watermarkImageView.setLayoutParams(marginParams);
        });

    }

    /**
     * Called on the filter thread. It hands the locations to the cluster renderer, then does the
     * selection and state change on the UI thread.
     */
    private void setLocations(final List<MPLocation> locations) {
        Context context = ((MapControlImpl)mapControl).outer.getContext();
        ClusterRenderer clusterRenderer = ((MapControlImpl)mapControl).getClusterRenderer();
        if (context == null || clusterRenderer.getCameraController().getMapProvider() == null) {
            return;
        }

        clusterRenderer.setLocations(locations);

        TaskExecutor.postUi(() -> {
            // Keep the focus if focusOnSingleResult is set and the only location is the current one
            boolean focusPreviousLocation = true;

            int locationsSize = locations.size();
            MPLocation currentLocation = clusterRenderer.getSelectedLocation();
            // The selection is kept only when focusOnSingleResult is set, the filter produced
            // exactly one location, and that location has the current location's id. Any other
            // case clears it.
            if (currentLocation == null || !focusOnSingleResult || locationsSize != 1) {
                focusPreviousLocation = false;
            } else {
                MPLocation singleLocation = locations.get(0);
                if(!currentLocation.equals(singleLocation)) {
                    focusPreviousLocation = false;
                }
            }

            if (!focusPreviousLocation) {
                uiHost.deselectLocation();
            }

            // State 6 is set before renderIfReady, so the render request sees a renderable state.
            setState(6);

            // Re-render
            renderIfReady();

        });
    }

    /**
     * Initializes the defaults related to the MapView.
     */
    void initDefaults(boolean alsoCreateLocationFilter) {
        ClusterRenderer clusterRenderer = ((MapControlImpl)mapControl).getClusterRenderer();
        clusterRenderer.getClass();
    }

    /**
     * Interface callback for camera changes.
     * @param eventType The camera event.
     */
    void onCameraEvent(MPCameraEvent eventType) {
        // The camera position and zoom are refreshed before the renderable check, so the map state
        // stays current even when rendering is skipped.
        ClusterRenderer clusterRenderer = ((MapControlImpl)mapControl).getClusterRenderer();

        if (clusterRenderer.getCameraController().getMapProvider() == null) {
            return;
        }
        clusterRenderer.getCameraController().updateCameraPosition();
        // Refresh the camera state before reading the zoom level
        clusterRenderer.getCameraController().updateProjection();
        float zoomLevel = clusterRenderer.getCameraController().getCameraPosition().getZoom();

        if (!isRenderable()) {
            return;
        }

        boolean redraw = true;
        boolean callOnCameraChange = false;
        switch (eventType) {
            // Gesture-started moves skip the redraw; API and developer animations still redraw.
            case MOVE_STARTED_GESTURE:
            case MOVE_STARTED_API_ANIMATION:
            case MOVE_STARTED_DEVELOPER_ANIMATION:
                switch (eventType) {
                    case MOVE_STARTED_API_ANIMATION:
                    case MOVE_STARTED_DEVELOPER_ANIMATION:
                        break;
                    default:
                        // Pan animation
                        redraw = false;
                        break;
                }
                break;
            case ON_MOVE:
                long timeMillis = System.currentTimeMillis();
                // Throttle redraws while moving
                if (timeMillis - lastMoveTimeMillis > 250) {
                    lastMoveTimeMillis = timeMillis;
                } else {
                    redraw = false;
                }
                break;
            // Other events (the camera coming to rest) trigger the venue lookup.
            default:
                callOnCameraChange = true;
                break;
        }

        if (callOnCameraChange) {
            if(QuadaRix.getInstance().getVenueCollection() != null) {
                findVenueAtCameraTarget(uiHost.getVenueFoundListener());
            }
            uiHost.getClass();
        }

        // Pass the zoom level on to the floor selection
        if (redraw) {
            clusterRenderer.getCameraController().getClass();
            // A zoom of 0 is not passed to the floor selection.
            if(zoomLevel != 0) {
                FloorSelection selection = uiHost.getFloorSelection();
                selection.onZoomChanged(zoomLevel);
            }

        }


        if (redraw) {
            renderIfReady();
        }
    }

    /** Finds the venue closest to the camera target within the visible region and passes it (or null) to the listener */
    void findVenueAtCameraTarget(OnVenueFoundAtCameraTargetListener onCameraIdleListener) {

        final MPIMapProvider mapProvider = ((MapControlImpl)mapControl).getClusterRenderer().getCameraController().getMapProvider();
        MPLatLngBounds cameraViewBounds = null;
        MPVenue nearestVenue = null;
        
        try {
            // When the projection has no visible region, the bounds stay null and the lookup below
            // reports a null venue.
            cameraViewBounds = mapProvider.getCameraOperator().getProjection().getVisibleRegion().latLngBounds;
        } catch (IllegalStateException e) {
            MPDebugLog.LogE("c4", "IllegalStateException caught: " + e.getMessage());
        }
        MPLatLng cameraTarget = mapProvider.getCameraOperator().getCameraPosition().getTarget();
        // A camera target of exactly (0, 0) is treated as unset; the listener is then not called
        // at all.
        if (cameraTarget.getLat() == 0d && cameraTarget.getLng() == 0d) {
            return;
        }

        // Find the closest venue
        MPVenueCollection venues = QuadaRix.getInstance().getVenueCollection();
        if (venues != null && cameraViewBounds != null) {
            List<MPVenue> venuesInBounds = venues.getVenuesInBounds(cameraViewBounds);
            if(venuesInBounds != null && !venuesInBounds.isEmpty()) {
                nearestVenue = MPVenueCollection.getVenueClosestToCameraTarget(cameraTarget, venuesInBounds);
            }
        }

        // The listener always receives a result past this point; it may be null when no venue lies
        // in the bounds.
        onCameraIdleListener.onVenueFoundAtCameraTargetListener(nearestVenue);
    }

    /**
     * Updates the controller state. Renders a pending refresh when state 4 is entered.
     * @param state The state to set for the Control
     */
    void setState(int state) {
        // A pending refresh renders only on an actual transition into state 4, and renderIfReady
        // runs while stateLock is held.
        synchronized (stateLock) {
            if (state != this.state) {
                this.state = state;
                if(state == 4 && needsRefresh) {
                    renderIfReady();
                    needsRefresh = false;
                }
            }
        }
    }

    /**
     * Builds a render task with the current solution settings and posts it to the render executor.
     * @param displayRuleProviderReference Reference to the display rule provider
     */
    private void postRendererTask(WeakReference displayRuleProviderReference) {
        // It does not check for a null display rule provider; the render loop
        // has checked the provider reference just before posting this.
        if (((MapControlImpl)mapControl).outer.getMapProvider() == null
                || ((MapControlImpl)mapControl).outer.getMapProvider().getCameraOperator() == null) {
            synchronized (renderLock) {
                rendering.set(false);
                renderLock.notifyAll();
            }
            return;
        }
        MPMapRendererConfig config = new MPMapRendererConfig.Builder()
                .setProjection(((MapControlImpl) mapControl).outer.getMapProvider().getCameraOperator().getProjection())
                .setSelectionDisplayRule(((DisplayRuleProvider) displayRuleProviderReference.get()).getRuleForSolution(MPSolutionDisplayRule.SELECTION_HIGHLIGHT))
                .setCollisionHandling(QuadaRix.getSolution() == null ? RendererDefaults.collisionHandling : QuadaRix.getSolution().getConfig().getCollisionHandling())
                .setClusteringEnabled(QuadaRix.getSolution() == null ? false : QuadaRix.getSolution().getConfig().resolveEnableClustering())
                .setExtrusionOpacity(QuadaRix.getSolution() == null ? 1d : QuadaRix.getSolution().getConfig().getSettings3D().getExtrusionOpacity().floatValue())
                .setWallOpacity(QuadaRix.getSolution() == null ? 1d : QuadaRix.getSolution().getConfig().getSettings3D().getWallOpacity().floatValue())
                .set2DWallsEnabled(QuadaRix.getSolution() == null ? false : QuadaRix.getSolution().is2DWallsEnabled()) // Enable 2D walls
                .set3DWallsEnabled(QuadaRix.getSolution() == null ? false : QuadaRix.getSolution().is3DWallsEnabled()) // Enable 3D walls
                .set3DExtrusionsEnabled(QuadaRix.getSolution() == null ? false : QuadaRix.getSolution().is3DExtrusionsEnabled())
                .build();

        TaskExecutor.postRender(new MapRenderTask(config, this, () -> {
            synchronized (renderLock) {
                rendering.set(false);
                renderLock.notifyAll();
            }
        }, mapControl, QuadaRix.getInstance().getDisplayRuleProviderRef()));
    }

    /**
     * Setter for the map view object of this control instance.
     * @param mapView The map view
     */
    void setMapView(View mapView) {
        mapViewRef = new WeakReference<>(mapView);
    }

    /**
     * Get a value indicating whether or not the MapControl can handle rendering
     * @return True if renderable
     */
    boolean isRenderable() {
        int state = getState();
        // States 0 to 3 are not renderable; every other value is.
        return state != 0 && state != 1 && state != 2 && state != 3;
    }

    /**
     * Loads the locations matching the filter and passes them on to
     * {@link #setFilter(List, boolean, boolean, int, MPSuccessListener, boolean)}.
     * @param filter The filter, placed on the map
     * @param renderMarkers If set to true, the camera moves to the locations
     * @param zoom If set to true, the focus is kept on a single result
     * @param padding The camera animation duration in milliseconds
     */
    void loadFilteredLocations(MPFilter filter, final boolean renderMarkers, final boolean zoom, int padding, boolean focusOnSingleResult, final MPSuccessListener successListener, final boolean includeProjectName){
        // A null result calls onFailure. A non-null result goes to setFilter with zoom, which
        // becomes the focus-on-single-result flag there, and padding, which is used as the
        // animation duration.
        QuadaRix.getLocationsAsync(null, filter, (locations, error) -> {
            if (locations != null) {
                setFilter(locations, renderMarkers, zoom, padding, successListener, includeProjectName);
            } else {
                if (successListener != null) {
                    successListener.onFailure();
                }
            }
        });
    }

    boolean setFilter(final List<MPLocation> locations, final boolean renderMarkers,
                                     final boolean zoom, final int durationMs,
                                     final MPSuccessListener successListener, final boolean includeProjectName) {

        Context context = ((MapControlImpl)mapControl).outer.getContext();
        ClusterRenderer clusterRenderer = ((MapControlImpl)mapControl).getClusterRenderer();
        if (context == null) {
            MPDebugLog.LogE("c4", "setFilter() - Context is null");
            if (successListener != null) {
                successListener.onFailure();
            }
            return false;
        }
        if (clusterRenderer.getCameraController().getMapProvider() == null) {
            MPDebugLog.LogE("c4", "setFilter() - Map is null");
            if (successListener != null) {
                successListener.onFailure();
            }
            return false;
        }
        // A negative duration fails the request; 0 means a camera move without animation further
        // down.
        if (!Check.checkArgument(durationMs >= 0, "durationMs can't be negative")) {
            if (successListener != null) {
                successListener.onFailure();
            }
            return false;
        }

        // In case the consumer uses programmatic fill of the locations list.. and there are null items
        for(int i = locations.size() - 1; i >= 0; i--) {
            if (locations.get(i) == null) {
                locations.remove(i);
            }
        }

        // Remember whether to keep the focus on a single result
        this.focusOnSingleResult = zoom;

        // Set filtering status
        setState(4);

        // Cancel previous filter thread
        if (filterThread != null && filterThread.isAlive()) {
            // interrupt() only sets a flag on the thread; setLocations never checks it, so the old
            // thread may still finish.
            filterThread.interrupt();
            MPDebugLog.LogW("c4", "setFilter() - Interrupted");
        }

        // Animate to list of locations
        TaskExecutor.postUi(() -> animateToLocations(clusterRenderer, locations, renderMarkers, durationMs, includeProjectName, successListener));

        // Run separate thread to filter markers
        Runnable filterTask = () -> setLocations(locations);

        filterThread = new Thread(filterTask);
        filterThread.start();

        return true;
    }

    private static void animateToLocations(ClusterRenderer clusterRenderer, List<MPLocation> locations, boolean renderMarkers, int durationMs, boolean includeProjectName, MPSuccessListener successListener) {
        // With no locations or with renderMarkers false, the camera stays put, but onSuccess is
        // still called.
        if (clusterRenderer.getCameraController().getMapProvider() != null && !locations.isEmpty() && renderMarkers) {
            MPLatLngBounds.Builder builder = new MPLatLngBounds.Builder();
            for (MPLocation l : locations) {
                builder.include(l.getPoint().getLatLng());
            }

            MPIMapProvider mapProvider = clusterRenderer.getCameraController().getMapProvider();
            MPLatLngBounds mapBounds = builder.build();
            // With includeProjectName the camera fits the bounds of all locations; otherwise it
            // centres on the middle of those bounds at the current zoom.
            if(includeProjectName) {
                if(renderMarkers) {
                    // A duration of 0 uses the overloads without a duration, which is different
                    // from animating for 0 ms.
                    if(durationMs == 0) {
                        mapProvider.getCameraOperator().animateCamera(mapBounds, 0);
                    } else {
                        mapProvider.getCameraOperator().animateCamera(mapBounds, durationMs, 0, null);
                    }
                } else {
                    mapProvider.getCameraOperator().moveCamera(mapBounds, 0);
                }
            } else {
                if(renderMarkers) {
                    if(durationMs == 0) {
                        mapProvider.getCameraOperator().animateCamera(mapBounds.getCenter());
                    } else {
                        mapProvider.getCameraOperator().animateCamera(mapBounds.getCenter(), durationMs, null);
                    }
                } else {
                    mapProvider.getCameraOperator().moveCamera(mapBounds, 0);
                }
            }
        }
        // setFilter done!
        if (successListener != null) {
            successListener.onSuccess();
        }
    }

    /**
     * Forwards only the floor index of the selected floor, and only when a listener is set.
     */
    private static class FloorSelectionRelay implements FloorSelectionListener {
        private final LocationSelectionCallbacks callbacks;

        FloorSelectionRelay(LocationSelectionCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void onFloorSelected(MPFloor floor) {
            if(callbacks.getFloorSelectedListener() != null) {
                callbacks.getFloorSelectedListener().onFloorSelected(floor.getFloorIndex());
            }
        }
    }
}
