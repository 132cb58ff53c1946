/*
 * Routes input from a map provider to location selection and to listeners set by the caller. The
 * constructor builds adapter lambdas through initListeners, bindMapProvider installs them on the
 * provider, and clearListeners detaches them and nulls every adapter. Marker clicks are split by
 * marker id: start and end markers, cluster markers that zoom the camera, and ordinary locations
 * that get selected. Floor changes flow from floorChangeListener to floorSelectedListener, which
 * sets the camera floor, tells floor update listeners and refreshes. After clearListeners the
 * adapter fields are null, so bindMapProvider would install nulls unless initListeners runs again.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quadarix.core.MapControl.MapControlImpl;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.models.IOnMapClickListener;
import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPCameraEventListener;
import com.quadarix.core.models.MPIMapProvider;
import com.quadarix.core.models.MPIMarker;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPOnGroundoverlayClickListener;
import com.quadarix.core.models.MPOnInfoWindowClickListener;
import com.quadarix.core.models.MPOnMarkerClickListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the MapControl. All actions related to user intention goes through here.
 **/
final class CoreManager {

    /**
     * Cast from the MarkerTag given to the constructor; its outer object supplies context, map
     * provider and selection manager, and it also hands out the cluster renderer.
     */
    private MapControlImpl mapControlHost;
    /**
     * Performs selecting and deselecting, and decides through isSelectable whether a location may
     * be selected at all.
     */
    private final MapControlUiHost selectionDelegate;
    /**
     * Receives solution-loaded, refresh and camera callbacks, and supplies the start/end marker
     * click listeners and the locations list used for map-click hit tests.
     */
    private CameraTargetListenerHost mapControlCallbacks;

    private MPOnMapClickListener mapClickListener;
    private OnVenueFoundAtCameraTargetListener venueFoundListener;
    private MPOnMarkerClickListener markerClickListener;
    private OnLocationSelectedListener locationSelectedListener;
    private OnLocationClusterClickListener locationClusterClickListener;
    private OnBuildingFoundAtCameraTargetListener buildingFoundListener;
    /**
     * Additions are de-duplicated by addFloorUpdateListener; both floorSelectedListener and
     * notifyListeners iterate it.
     */
    private List<OnFloorUpdateListener> floorUpdateListeners;
    private OnMapControlReadyListener mapControlReadyListener;
    private MPOnInfoWindowClickListener infoWindowClickListener;
    private MPCameraEventListener cameraEventListener;
    private MPOnInfoWindowClickListener infoWindowCloseListener;
    /**
     * The getter returns this live list, so callers add to it directly; null entries are skipped
     * when camera events are dispatched.
     */
    private final List<MPCameraEventListener> cameraEventListeners;

    private final OnSyncDataReadyListener syncDataReadyListener = solution -> CoreManager.this.mapControlCallbacks.onSolutionLoaded(solution);

    /**
     * On a floor index it sets the camera controller's floor if there is one, reports the current
     * building and index to every floor update listener, then asks for a refresh. clearListeners
     * sets this field to null, which is why floorChangeListener checks it.
     */
    private OnFloorSelectedListener floorSelectedListener = floorIndex -> {
        FloorSelection floorSelector = CoreManager.this.mapControlHost.outer.getSelectionManager().getCameraController();
        if (floorSelector != null) {
            floorSelector.setFloor(floorIndex, true);
        }
        ClusterRenderer clusterRenderer = CoreManager.this.mapControlHost.getClusterRenderer();
        for (OnFloorUpdateListener listener : CoreManager.this.floorUpdateListeners) {
            listener.onFloorUpdate(clusterRenderer.getCurrentBuilding(), floorIndex);
        }
        if (clusterRenderer == null) {
            return;
        }
        // Compares against the renderer's previous floor: previous 2 and selected 3 gives
        // refresh(true), selecting 2 again gives refresh(false).
        boolean floorChanged = clusterRenderer.getPreviousFloorIndex() != floorIndex;
        CoreManager.this.mapControlCallbacks.refresh(floorChanged);
    };
    private IOnMapClickListener mapClickAdapter;
    private MPOnMarkerClickListener markerClickHandler;
    private MPOnGroundoverlayClickListener groundoverlayClickListener;
    private MPOnInfoWindowClickListener infoWindowClickForwarder;
    private MPOnInfoWindowClickListener infoWindowCloseForwarder;

    /**
     * Hands each position result to the cluster renderer; start and failure are ignored.
     * clearListeners removes it from QuadaRix by this reference before nulling it.
     */
    private OnPositionUpdateListener positionUpdateListener = new OnPositionUpdateListener() {
        @Override
        public void onPositionUpdate(MPPositionResultInterface positionResult) {
            mapControlHost.getClusterRenderer().setPositionResult(positionResult);
        }

        @Override
        public void onPositioningStarted(MPPositionProvider positionProvider) {}

        @Override
        public void onPositionFailed(MPPositionProvider positionProvider) {}
    };

    /**
     * Turns a floor object into its index for floorSelectedListener, skipping the call once
     * clearListeners has nulled that field.
     */
    private final FloorSelectionListener floorChangeListener = floor -> {
        if (CoreManager.this.floorSelectedListener != null) {
            CoreManager.this.floorSelectedListener.onFloorSelected(floor.getFloorIndex());
        }
    };


    /**
     * Listener lists start empty. The provider adapters are built here, before bindMapProvider
     * hands them to the provider.
     */
    public CoreManager(@NonNull MarkerTag mapController, @NonNull CameraTargetListenerHost mapControlCallbacks, MapControlUiHost selectionDelegate, WeakReference<Context> host) {
        this.selectionDelegate = selectionDelegate;
        this.mapControlCallbacks = mapControlCallbacks;
        this.mapControlHost = (MapControlImpl) mapController;
        this.cameraEventListeners = new ArrayList<>();
        this.floorUpdateListeners = new ArrayList<>();
        // Builds the provider adapters so bindMapProvider has handlers to install.
        initListeners();
    }


    OnMapControlReadyListener getMapControlReadyListener() {
        return mapControlReadyListener;
    }

    OnBuildingFoundAtCameraTargetListener getBuildingFoundListener() {
        return buildingFoundListener;
    }

    /**
     * The live list is returned, not a copy, so entries added by the caller reach the camera event
     * dispatch.
     */
    List<MPCameraEventListener> getCameraEventListeners() {
        return cameraEventListeners;
    }

    OnFloorSelectedListener getFloorSelectedListener() {
        return floorSelectedListener;
    }

    OnLocationSelectedListener getLocationSelectedListener() {
        return locationSelectedListener;
    }

    OnVenueFoundAtCameraTargetListener getVenueFoundListener() {
        return venueFoundListener;
    }

    void initListeners() {
        mapClickAdapter = this::handleMapClick;
        // A ground overlay click selects the overlay through the selection delegate with default
        // selection behavior.
        groundoverlayClickListener = opaqueGroundOverlay -> CoreManager.this.selectionDelegate.selectLocation(opaqueGroundOverlay, MPSelectionBehavior.DEFAULT);
        markerClickHandler = this::handleMarkerClick;
        // Both forwarders read the caller's listener field at click time, so a listener set after
        // bindMapProvider still takes effect without rebinding.
        infoWindowClickForwarder = mpiMarker -> {
            if (CoreManager.this.infoWindowClickListener != null) {
                CoreManager.this.infoWindowClickListener.onInfoWindowClick(mpiMarker);
            }
        };
        infoWindowCloseForwarder = mpiMarker -> {
            if (CoreManager.this.infoWindowCloseListener != null) {
                CoreManager.this.infoWindowCloseListener.onInfoWindowClick(mpiMarker);
            }
        };
        // The six listed events also go to mapControlCallbacks; an event not named in the switch
        // skips it but still reaches each non-null entry in cameraEventListeners.
        cameraEventListener = event -> {
            switch (event) {
                case IDLE:
                case ON_MOVE:
                case MOVE_CANCELLED:
                case MOVE_STARTED_GESTURE:
                case MOVE_STARTED_API_ANIMATION:
                case MOVE_STARTED_DEVELOPER_ANIMATION:
                    CoreManager.this.mapControlCallbacks.onCameraEvent(event);
                    break;
            }

            for (MPCameraEventListener listener : cameraEventListeners) {
                if (listener != null) {
                    listener.onCameraEvent(event);
                }
            }
        };
    }


    /**
     * Private handle marker click event
     *
     * @param marker the clicked marker.
     * @return true if the marker handled the click event and false otherwise.
     */
    private boolean handleMarkerClick(@NonNull MPIMarker marker) {

        // The marker id serves as the tag for every branch below, including the location lookup.
        String tag = marker.getId();
        if (tag != null) {
            // A String switch throws on null, hence the null check around it.
            switch (tag) {
                // Start and end markers use a listener supplied by mapControlCallbacks for that
                // tag; when there is none, the break drops into the general handling below.
                case "END_MARKER":
                case "START_MARKER":
                    // Start- and end markers
                    MPOnMarkerClickListener listener = mapControlCallbacks.getMarkerClickListener(tag);
                    if (listener != null) {
                        listener.onMarkerClick(marker);
                        return true;
                    }
                    break;
                // Markers with this id are reported as handled and nothing else happens.
                case "-<MIBD>-":
                    return true;
            }
        }

        // Looked up before the branches so both the normal-click logging and the final selection
        // fallback can use it.
        MPLocation location = QuadaRix.getLocationById(tag);

        // Ids containing "q1" are treated as cluster markers; if the renderer has no cluster for
        // the id, control falls to the selection fallback at the end.
        if (tag != null && tag.contains("q1")) {
            // A cluster item has been clicked
            LocationCluster cluster = mapControlHost.getClusterRenderer().getMarker(tag);
            if (cluster != null) {
                boolean clusterClickHandled = false;

                // The caller's cluster listener gets first say; returning true suppresses the
                // default zoom to the cluster.
                if (locationClusterClickListener != null) {
                    clusterClickHandled = locationClusterClickListener.onLocationClusterClick(cluster.getCenter(), cluster.getMembers());
                }

                if (!clusterClickHandled) {
                    Context context = mapControlHost.outer.getContext();
                    new ScreenInfo(context);
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    Point displaySize;
                    // On Android 12 (API 31) and later the current window bounds are used, earlier
                    // versions use the default display size.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        Rect rect = windowManager.getCurrentWindowMetrics().getBounds();
                        displaySize = new Point(rect.width(), rect.height());
                    } else {
                        Display display = windowManager.getDefaultDisplay();
                        displaySize = new Point();
                        display.getSize(displaySize);
                    }

                    // Padding is 10% of the smaller screen side, e.g. 1080x2400 gives min(108,
                    // 240) = 108 px.
                    int mapPadding = (int) Math.min(displaySize.x * 0.1, displaySize.y * 0.1);
                    if (mapControlHost.outer.getMapProvider() != null) {
                        // The camera animation runs on the UI thread and only when a map provider
                        // exists.
                        TaskExecutor.postUi(() -> animateToCluster(cluster, mapPadding));
                    }
                }
                // A found cluster always counts as handled, whether the listener consumed it, the
                // camera moved, or nothing happened.
                return true;
            }
        } else if (markerClickListener != null) {
            // A normal location has been clicked
            if (markerClickListener.onMarkerClick(marker)) {
                // Notify analytics anyway of the marker click
                LogEntry mapclickEntry = LogEntry.create(LogDomain.MAP, Event.MAP_CLICKED);
                if (location != null) {
                    mapclickEntry = mapclickEntry.addParameter("location_type", location.getType());
                }
                LogManager.getInstance().logEntry(mapclickEntry);
                return true;
            }
        }

        // With a known location the result is selectLocation's, so it is false when the delegate
        // rejects the location.
        if (location != null) {
            return selectLocation(location);
        } else if (markerClickListener != null && tag != null && tag.contains("q1")) {
            return markerClickListener.onMarkerClick(marker);
        }
        return false;
    }

    /**
     * Tells the floor update listeners the current building and floor.
     */
    void notifyListeners() {
        // Reports the renderer's current building and floor index, unlike the floor selection
        // path, which reports the newly selected index.
        ClusterRenderer clusterRenderer = mapControlHost.getClusterRenderer();
        for (OnFloorUpdateListener listener : floorUpdateListeners) {
            listener.onFloorUpdate(clusterRenderer.getCurrentBuilding(), clusterRenderer.getFloorIndex());
        }
    }

    void removeFloorUpdateListener(OnFloorUpdateListener listener) {
        floorUpdateListeners.remove(listener);
    }

    void setInfoWindowCloseListener(MPOnInfoWindowClickListener mInfoWindowCloseListener) {
        this.infoWindowCloseListener = mInfoWindowCloseListener;
    }


    /**
     * Clears the ready listener after calling it, so it receives at most one error through this
     * path.
     */
    private void notifyMapControlReadyError(MIError error) {
        if (mapControlReadyListener != null) {
            mapControlReadyListener.onMapControlReady(mapControlHost.outer, error);
            mapControlReadyListener = null;
        }
    }

    /**
     * @return the floor selection listener
     */
    FloorSelectionListener getFloorChangeListener() {
        return floorChangeListener;
    }

    /**
     * @param mapProvider the used map provider
     */
    void bindMapProvider(MPIMapProvider mapProvider) {
        // Installs the adapters built by initListeners; from here the provider calls back into
        // this object.
        mapProvider.setOnMapClickListener(mapClickAdapter);
        mapProvider.setOnMarkerClickListener(markerClickHandler);
        mapProvider.setOnGroundoverlayClickListener(groundoverlayClickListener);
        mapProvider.setOnInfoWindowClickListener(infoWindowClickForwarder);
        mapProvider.setOnInfoWindowCloseListener(infoWindowCloseForwarder);
        mapProvider.setOnCameraEventListener(cameraEventListener);
    }

    private void handleMapClick(@Nullable MPLatLng latLng) {
        final LogEntry mapClickEntry = LogEntry.create(LogDomain.MAP, Event.MAP_CLICKED);
        LogManager.getInstance().logEntry(mapClickEntry);
        // Deselection runs before the null check, so any map click clears the current selection
        // even without a position.
        selectionDelegate.deselectLocation();

        if (latLng == null) {
            return;
        }
        // The click position is stored on the camera controller and read back from there for the
        // hit test below.
        mapControlHost.getClusterRenderer().getCameraController().setLatLng(latLng);

        ClusterRenderer clusterRenderer = mapControlHost.getClusterRenderer();
        if (clusterRenderer.getCameraController().getMapProvider() == null) {
            // Abort if we don't have a map provider
            return;
        }

        // The hit test runs on the location executor with the click position, projection, current
        // floor, locations list and the caller's map click listener; a found location is selected
        // back on the UI thread.
        TaskExecutor.postLocation(new MapClickRunnable(clusterRenderer.getCameraController().getLatLng(),
                clusterRenderer.getCameraController().getMapProvider().getCameraOperator().getProjection(),
                location -> {
                    TaskExecutor.postUi(() -> selectLocation(location));
                    return false;
                },
                mapControlHost.outer.getContext(),
                clusterRenderer.getFloorIndex(),
                mapControlCallbacks.getLocationsList(),
                mapClickListener));
    }

    /**
     * Animates to the cluster's bounds with a duration argument of 1000 and the given padding, and
     * forces a refresh once the animation reports FINISHED.
     */
    private void animateToCluster(LocationCluster cluster, int mapPadding) {
        mapControlHost.outer.getMapProvider().getCameraOperator().animateCamera(
                cluster.getBounds(),
                1000,
                mapPadding,
                (MPCameraEvent event) -> {
                    if (event == MPCameraEvent.FINISHED) {
                        CoreManager.this.mapControlCallbacks.refresh(true);
                    }
                }
        );
    }

    /**
     * Select a location on the map control.
     *
     * @param location the location to be selected.
     * @return false if the selection was rejected, true otherwise
     */
    boolean selectLocation(@Nullable MPLocation location) {

        // isSelectable is asked even for null; a null that passes returns true without selecting
        // anything.
        if (!selectionDelegate.isSelectable(location)) {
            return false;
        }
        if (location != null) {
            final LogEntry mapClickEntry = LogEntry.create(LogDomain.MAP, Event.MAP_CLICKED)
                    .addParameter("location_type", location.getType());
            LogManager.getInstance().logEntry(mapClickEntry);

            // The info window opens only if the location is not already selected and the control
            // state enables it on click, so clicking a selected location reselects it without one.
            boolean showInfoWindow = !location.selected && mapControlHost.getControlState().isShowInfoWindowOnClick();
            // The camera moves straight to the location with no animation and no zoom-to-fit, and
            // may change floor to reach it.
            MPSelectionBehavior.Builder b = new MPSelectionBehavior.Builder()
                    .setMoveCamera(true)
                    .setShowInfoWindow(showInfoWindow)
                    .setAnimationDuration(0)
                    .setZoomToFit(false)
                    .setAllowFloorChange(true);
            selectionDelegate.selectLocation(location, b.build());
        }
        return true;
    }

    /**
     * @param listener to be set
     */
    void setLocationSelectedListener(OnLocationSelectedListener listener) {
        locationSelectedListener = listener;
    }

    /**
     * @param listener to be set
     */
    void setVenueFoundListener(OnVenueFoundAtCameraTargetListener listener) {
        venueFoundListener = listener;
    }

    /**
     * @param listener to be set
     */
    void setBuildingFoundListener(OnBuildingFoundAtCameraTargetListener listener) {
        buildingFoundListener = listener;
    }

    /**
     * @param listener to be added
     */
    void addFloorUpdateListener(OnFloorUpdateListener listener) {
        // Adding a listener already in the list does nothing, so it is never notified twice.
        if (!floorUpdateListeners.contains(listener)) {
            floorUpdateListeners.add(listener);
        }
    }

    /**
     * @param listener to be set
     */
    void setLocationClusterClickListener(OnLocationClusterClickListener listener) {
        locationClusterClickListener = listener;
    }

    /**
     * @param listener to be set
     */
    void setMapClickListener(MPOnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * @param listener to be set
     */
    void setMarkerClickListener(MPOnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * @param listener to be set
     */
    void setInfoWindowClickListener(MPOnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /**
     * @param listener to be set
     */
    void setMapControlReadyListener(OnMapControlReadyListener listener) {
        this.mapControlReadyListener = listener;
    }

    /**
     * Get the OnSyncDataReadyListener
     *
     * @return syncDataReadyListener
     */
    OnSyncDataReadyListener getSyncDataReadyListener() {
        return syncDataReadyListener;
    }


    /**
     * Notify the mapControlReadyListener about errors.
     *
     * @param error to be notified with
     */
    void notifyError(MIError error) {
        // Only notifies when a ready listener is set and the map control has a context.
        // Delivery is posted to the UI thread.
        if (mapControlReadyListener != null) {
            if (mapControlHost.outer.getContext() != null) {
                // notifyMapControlReadyError checks the listener again because clearListeners or
                // an earlier error may null it before the posted task runs.
                TaskExecutor.postUi(() -> notifyMapControlReadyError(error));
            }
        }
    }


    /**
     * Clear the listeners includes listeners from the MapProviderInterface
     */
    void clearListeners() {
        ClusterRenderer clusterRenderer = mapControlHost.getClusterRenderer();
        if (clusterRenderer.getCameraController().getMapProvider() != null) {
            MPIMapProvider mapProvider = clusterRenderer.getCameraController().getMapProvider();
            mapProvider.setOnMapClickListener(null);
            mapProvider.setOnMarkerClickListener(null);
            mapProvider.setOnInfoWindowClickListener(null);
            mapProvider.setOnInfoWindowCloseListener(null);
            mapProvider.setOnCameraEventListener(null);
        }

        mapControlReadyListener = null;
        floorSelectedListener = null;
        mapClickListener = null;
        markerClickListener = null;
        infoWindowClickListener = null;
        infoWindowCloseListener = null;
        buildingFoundListener = null;

        // With the adapters nulled, bindMapProvider would hand null handlers to a provider until
        // initListeners runs again.
        mapClickAdapter = null;
        markerClickHandler = null;
        groundoverlayClickListener = null;
        infoWindowClickForwarder = null;
        infoWindowCloseForwarder = null;
        cameraEventListener = null;

        locationClusterClickListener = null;
        locationSelectedListener = null;

        // Removed before the field is nulled so QuadaRix gets the same reference it holds.
        QuadaRix.getInstance().removePositionListener(positionUpdateListener);
        positionUpdateListener = null;
    }
}
