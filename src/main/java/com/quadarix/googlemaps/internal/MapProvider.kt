/*
 * Adapts one GoogleMap to the MPIMapProvider interface by building a camera operator, position
 * presenter, map renderer, and directions and distance-matrix services around that single map and
 * handing them out on request. Listener setters install Google callbacks on the main dispatcher,
 * and private notify helpers turn Google markers, coordinates and reason codes into MP types
 * before calling the caller's listener. Location rendering goes through a DispatchQueue, and the
 * current selection is kept as an id and marker pair. destroyMap clears the renderer and map,
 * destroys a MapView if one is passed, and then stops the queue.
 */
package com.quadarix.googlemaps.internal

import android.content.Context
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.quadarix.core.MPDirectionsServiceExternalInterface
import com.quadarix.core.MPDistanceMatrixServiceInterface
import com.quadarix.core.MPIPositionPresenter
import com.quadarix.core.MPIRouteRenderer
import com.quadarix.core.MPLocationViewModel
import com.quadarix.core.MPMapRendererConfig
import com.quadarix.core.MPViewModel
import com.quadarix.core.models.IInfoWindowAdapter
import com.quadarix.core.models.IOnMapClickListener
import com.quadarix.core.models.MPCameraEvent
import com.quadarix.core.models.MPCameraEventListener
import com.quadarix.core.models.MPICameraOperator
import com.quadarix.core.models.MPIMapProvider
import com.quadarix.core.models.MPITileOverlay
import com.quadarix.core.models.MPMapStyleOptions
import com.quadarix.core.models.MPOnGroundoverlayClickListener
import com.quadarix.core.models.MPOnInfoWindowClickListener
import com.quadarix.core.models.MPOnMarkerClickListener
import com.quadarix.core.models.MPTileOverlayOptions
import com.quadarix.googlemaps.MPMarker
import com.quadarix.googlemaps.R
import com.quadarix.googlemaps.converters.internal.TileOverlayOptionsConverter
import com.quadarix.googlemaps.converters.toMPLatLng
import com.quadarix.googlemaps.services.directions.DirectionsService
import com.quadarix.googlemaps.services.distancematrix.DistanceMatrixService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The three dispatchers can be injected. The default dispatcher is used only to back the dispatch
 * queue.
 */
internal class MapProvider(
    mGoogleMap: GoogleMap,
    mGoogleAPIKey: String?,
    private val context: Context,
    useQuadaRixStyle: Boolean = true,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
) : MPIMapProvider {

    private val googleMap: GoogleMap = mGoogleMap
    private val apiKey: String? = mGoogleAPIKey
    private val cameraOperator: CameraOperator = CameraOperator(googleMap)
    private val positionPresenter: PositionPresenter = PositionPresenter(googleMap)
    private val directionsService: DirectionsService = DirectionsService(apiKey, context)
    private val distanceMatrixService: DistanceMatrixService = DistanceMatrixService(apiKey, context)
    /**
     * The density is read once at construction, so getScreenDensity returns this cached value.
     */
    private val density: Float = context.resources.displayMetrics.density
    /**
     * The renderer receives this provider and both the main and IO dispatchers.
     */
    private val mapRenderer: MapRenderer = MapRenderer(googleMap, this, mainDispatcher, ioDispatcher)

    /**
     * setViewModels adds render work to this queue, and destroyMap stops it.
     */
    private val dispatchQueue = DispatchQueue(defaultDispatcher)
    /**
     * This stays null until getRouteRenderer is first called. Until then, handleMarkerClick has no
     * renderer to forward route marker clicks to.
     */
    private var routeRenderer: RouteRenderer? = null
    /**
     * Holds the selected location id and its marker. selectLocation sets it inside a
     * main-dispatcher coroutine, and deselectLocation sets it back to null.
     */
    private var selectedLocation: Pair<String, Marker>? = null

    init {
        // This block runs asynchronously after the constructor returns. The style and UI flags are
        // therefore applied later than any synchronous call made straight after construction.
        CoroutineScope(mainDispatcher).launch {
            if (useQuadaRixStyle) googleMap.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(context, R.raw.misdk_map_style)
            )
            googleMap.isIndoorEnabled = false
            googleMap.uiSettings.isIndoorLevelPickerEnabled = false
            googleMap.uiSettings.isMapToolbarEnabled = false
            googleMap.isBuildingsEnabled = false
            MapsInitializer.initialize(context)
        }
    }

    override fun addTileOverlay(mpTileOverlayOptions: MPTileOverlayOptions): MPITileOverlay? {
        // The MP options are converted to Google options first. A null result from the map gives a
        // null return instead of a wrapper.
        val tileOverlay = googleMap.addTileOverlay(
            TileOverlayOptionsConverter.toTileOverlayOptions(mpTileOverlayOptions)
        )
        return if (tileOverlay != null) {
            TileOverlay(tileOverlay)
        } else {
            null
        }
    }

    override fun clear() {
        // The renderer's state is dropped before googleMap.clear removes every marker, overlay and
        // shape drawn on the map.
        mapRenderer.clear()
        googleMap.clear()
    }

    override fun deselectLocation() {
        val currentlySelectedMarker = selectedLocation
        // Only the info window is hidden. The selection field is reset even when nothing was
        // selected.
        currentlySelectedMarker?.second?.safeAccess()?.hideInfoWindow()
        selectedLocation = null
    }

    override fun getCameraOperator(): MPICameraOperator {
        return cameraOperator
    }

    override fun getDirectionsService(): MPDirectionsServiceExternalInterface {
        return directionsService
    }

    override fun getDistanceMatrixService(): MPDistanceMatrixServiceInterface {
        return distanceMatrixService
    }

    override fun getPositionPresenter(): MPIPositionPresenter {
        return positionPresenter
    }

    override fun getRouteRenderer(): MPIRouteRenderer {
        // The renderer is created on the first call and cached, so every later call returns the
        // same instance.
        routeRenderer?.let {
            return it
        }

        val config = RouteRenderer(
            mMap = googleMap,
            activity = context,
            mainDispatcher = mainDispatcher,
            ioDispatcher = ioDispatcher
        )
        routeRenderer = config
        return config
    }

    internal fun getScreenDensity(): Float {
        return density
    }

    override fun selectLocation(locationId: String?, showInfoWindow: Boolean, viewModel: MPLocationViewModel?) {
        // A null id, or an id the renderer has no marker for, does nothing. The earlier selection
        // is left as it was.
        locationId?.let {
            val marker: Marker? = mapRenderer.getMarker(it)
            if (marker != null) {
                // The renderer update, the new selection and the info window all happen later on
                // the main dispatcher, so selectedLocation is not yet updated when this method
                // returns.
                CoroutineScope(mainDispatcher).launch {
                    mapRenderer.selectLocation(it, viewModel)
                    selectedLocation = Pair(it, marker)
                    if (showInfoWindow) marker.safeAccess()?.showInfoWindow()
                }
            }
        }
    }

    override fun setInfoWindowAdapter(infoWindowAdapter: IInfoWindowAdapter?) {
        if (infoWindowAdapter == null) {
            googleMap.setInfoWindowAdapter(null)
        } else {
            // Each callback wraps the Google marker in a new MPMarker before passing it to the
            // caller's adapter.
            googleMap.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                override fun getInfoContents(marker: Marker): View? {
                    return infoWindowAdapter.getInfoContents(MPMarker(marker))
                }

                override fun getInfoWindow(marker: Marker): View? {
                    return infoWindowAdapter.getInfoWindow(MPMarker(marker))
                }
            })
        }
    }

    override fun setMapStyle(mapStyleOptions: MPMapStyleOptions?): Boolean {
        // Returns Google's success flag. A null argument resets the map to its default style.
        return googleMap.setMapStyle(
            if (mapStyleOptions != null) {
                MapStyleOptions(mapStyleOptions.json)
            } else {
                null
            }
        )
    }

    override fun setOnCameraEventListener(listener: MPCameraEventListener?) {
        // All four camera callbacks are installed even for a null listener. Each notify helper
        // ignores a null listener, so the callbacks stay installed but do nothing.
        CoroutineScope(mainDispatcher).launch {
            googleMap.setOnCameraMoveStartedListener {
                notifyCameraEvent(listener, this@MapProvider, it)
            }
            googleMap.setOnCameraMoveListener {
                notifyOnMove(listener)
            }
            googleMap.setOnCameraMoveCanceledListener {
                notifyMoveCancelled(listener)
            }
            googleMap.setOnCameraIdleListener {
                notifyIdle(listener)
            }
        }
    }


    override fun setOnGroundoverlayClickListener(onGroundoverlayClickListener: MPOnGroundoverlayClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            // Here a null listener removes the Google callback. The info-window and map-click
            // setters instead install a callback that ignores null.
            when (onGroundoverlayClickListener) {
                null -> googleMap.setOnGroundOverlayClickListener(null)
                else -> googleMap.setOnGroundOverlayClickListener {
                    notifyOverlayClicked(onGroundoverlayClickListener, it)
                }
            }
        }
    }

    override fun setOnInfoWindowClickListener(listener: MPOnInfoWindowClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            googleMap.setOnInfoWindowClickListener { marker ->
                notifyInfoWindowClick(listener, marker)
            }
        }
    }

    override fun setOnInfoWindowCloseListener(listener: MPOnInfoWindowClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            googleMap.setOnInfoWindowCloseListener { marker ->
                notifyInfoWindowClose(listener, marker)
            }
        }
    }

    override fun setOnMapClickListener(listener: IOnMapClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            googleMap.setOnMapClickListener { latLng ->
                notifyMapClick(listener, latLng)
            }
        }
    }

    override fun setOnMarkerClickListener(onMarkerClickListener: MPOnMarkerClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            when (onMarkerClickListener) {
                null -> googleMap.setOnMarkerClickListener(null)
                else -> googleMap.setOnMarkerClickListener { marker ->
                    handleMarkerClick(
                        this@MapProvider,
                        onMarkerClickListener,
                        marker
                    )
                }
            }
        }
    }

    /**
     * Google's setPadding takes left, top, right and bottom, so start and end are passed through
     * as left and right with no layout-direction change.
     */
    override fun setPadding(start: Int, top: Int, end: Int, bottom: Int) {
        googleMap.setPadding(start, top, end, bottom)
    }

    override fun setViewModels(locationViewModels: MutableList<MPViewModel>, config: MPMapRendererConfig) {
        // Rendering is handed to the dispatch queue instead of running on the caller's thread.
        dispatchQueue.add {
            mapRenderer.renderLocations(locationViewModels, config)
        }
    }

    override fun destroyMap(mapView: View) {
        // The map is cleared before the view is torn down. Only a MapView gets onDestroy and
        // removeAllViews, and any other view type is skipped. The queue is stopped last in every
        // case.
        clear()
        if (mapView is MapView) {
            mapView.let {
                it.onDestroy()
                it.removeAllViews()
            }
        }
        dispatchQueue.stop()
    }

    private fun notifyCameraEvent(
        listener: MPCameraEventListener?,
        provider: MapProvider,
        event: Int
    ) {
        if (listener == null) {
            return
        }
        // Google reason codes are mapped to MP events, for example REASON_GESTURE becomes
        // MOVE_STARTED_GESTURE. Any unrecognised code falls back to MOVE_STARTED_API_ANIMATION.
        listener.onCameraEvent(
            when (event) {
                GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION -> MPCameraEvent.MOVE_STARTED_DEVELOPER_ANIMATION
                GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION -> MPCameraEvent.MOVE_STARTED_API_ANIMATION
                GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE -> MPCameraEvent.MOVE_STARTED_GESTURE
                else -> MPCameraEvent.MOVE_STARTED_API_ANIMATION
            }
        )
    }

    private fun notifyMoveCancelled(listener: MPCameraEventListener?) {
        listener?.onCameraEvent(MPCameraEvent.MOVE_CANCELLED)
    }

    private fun notifyIdle(listener: MPCameraEventListener?) {
        listener?.onCameraEvent(MPCameraEvent.IDLE)
    }

    private fun notifyOnMove(listener: MPCameraEventListener?) {
        listener?.onCameraEvent(MPCameraEvent.ON_MOVE)
    }

    /**
     * The overlay tag is cast to a nullable String, so an untagged overlay reports null. A tag of
     * any other type would make the cast throw.
     */
    private fun notifyOverlayClicked(
        listener: MPOnGroundoverlayClickListener,
        overlay: GroundOverlay
    ) {
        (overlay.tag as String?).let { listener.onOverlayClicked(it) }
    }

    /**
     * Each click wraps the Google marker in a new MPMarker.
     */
    private fun notifyInfoWindowClick(listener: MPOnInfoWindowClickListener?, marker: Marker) {
        listener?.onInfoWindowClick(MPMarker(marker))
    }

    private fun notifyInfoWindowClose(listener: MPOnInfoWindowClickListener?, marker: Marker) {
        listener?.onInfoWindowClick(MPMarker(marker))
    }

    private fun notifyMapClick(listener: IOnMapClickListener?, latLng: LatLng) {
        // Converts the Google coordinate to the MP type before calling the listener.
        listener?.onMapClick(latLng.toMPLatLng())
    }

    private fun handleMarkerClick(
        provider: MapProvider,
        listener: MPOnMarkerClickListener,
        marker: Marker
    ): Boolean {
        // Route start/end markers are also reported to the route renderer's listener
        if (marker.tag == "START_MARKER" || marker.tag == "END_MARKER") {
            // The tag was just compared to a string, so the cast holds. Nothing is forwarded if
            // the route renderer has not been created or has no listener.
            provider.routeRenderer?.onMarkerClickedListener?.onRouteMarkerClicked(marker.tag as String)
        }
        // The listener's result becomes Google's "consumed" flag. Returning true stops the map's
        // default behaviour of moving the camera to the marker and showing its info window.
        return listener.onMarkerClick(MPMarker(marker))
    }
}
