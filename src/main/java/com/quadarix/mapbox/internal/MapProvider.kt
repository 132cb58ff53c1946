/*
 * MapProvider connects a Mapbox MapView and MapboxMap to the MPIMapProvider interface.
 * Construction builds the camera operator and position presenter, then schedules style loading and
 * MapRenderer creation on the main dispatcher. It also caps zoom at 21 when the solution has zoom
 * 22 off. Shared state links the methods: selectLocation, deselectLocation and showInfoWindow
 * share selectedLocation and infoWindow, while addRouteMarkers records startMarkerId and
 * endMarkerId for the map click handler. That handler sends a click to the route renderer, the
 * marker listener, the ground overlay listener or the plain map listener. The companion uuid is
 * rewritten by each new instance and decides how much clear() removes.
 */
package com.quadarix.mapbox.internal

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import com.google.gson.GsonBuilder
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry
import com.mapbox.maps.CameraBoundsOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.RenderedQueryGeometry
import com.mapbox.maps.RenderedQueryOptions
import com.mapbox.maps.Style
import com.mapbox.maps.ViewAnnotationAnchor
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.plugin.animation.CameraAnimationsLifecycleListener
import com.mapbox.maps.plugin.animation.CameraAnimatorType
import com.mapbox.maps.plugin.animation.camera
import com.mapbox.maps.plugin.gestures.OnMapClickListener
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.addOnMapClickListener
import com.mapbox.maps.plugin.gestures.removeOnMapClickListener
import com.mapbox.maps.plugin.gestures.addOnMoveListener
import com.mapbox.maps.plugin.logo.logo
import com.mapbox.maps.plugin.scalebar.scalebar
import com.mapbox.maps.viewannotation.viewAnnotationOptions
import com.quadarix.core.MPDirectionsServiceExternalInterface
import com.quadarix.core.MPDistanceMatrixServiceInterface
import com.quadarix.core.MPIPositionPresenter
import com.quadarix.core.MPIRouteRenderer
import com.quadarix.core.MPLocationViewModel
import com.quadarix.core.MPMapRendererConfig
import com.quadarix.core.MPViewModel
import com.quadarix.core.QuadaRix
import com.quadarix.core.errors.MIError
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
import com.quadarix.mapbox.MPPointAnnotation
import com.quadarix.mapbox.converters.toMPLatLng
import com.quadarix.mapbox.services.directions.DirectionsService
import com.quadarix.mapbox.services.distancematrix.DistanceMatrixService
import java.util.UUID
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The dispatchers are constructor parameters so that map work, background work and blocking waits
 * each run on a chosen dispatcher. map is a var because it is set to null once the view is
 * destroyed.
 */
internal class MapProvider constructor(
        var map: MapboxMap?,
        val mMapView: MapView,
        context: Context,
        private val mApiKeyPublic: String,
        useQuadaRixStyle: Boolean = true,
        val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
        val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
        val ioDispatcher: CoroutineDispatcher = Dispatchers.IO) : MPIMapProvider {

    /**
     * map is unwrapped here, so a provider can only be built with a non-null map, although later
     * code treats map as nullable.
     */
    private val cameraOperator = CameraOperator(map!!, mMapView, this)
    private val positionPresenter = PositionPresenter(this)
    private val viewAnnotationManager = mMapView.viewAnnotationManager

    /**
     * Stored in Mapbox EdgeInsets order (top, left, bottom, right) and written only by setPadding.
     */
    internal var padding: EdgeInsets = EdgeInsets(0.0, 0.0, 0.0, 0.0)
    /**
     * Compared against the companion uuid in clear() and also used as the id of this instance's
     * own style layer.
     */
    private val instanceUuid = UUID.randomUUID()
    /**
     * setViewModels hands its render calls to this queue instead of launching them directly.
     */
    private val dispatchQueue = DispatchQueue(defaultDispatcher)
    private var infoWindowClickListener: MPOnInfoWindowClickListener? = null
    private var infoWindowCloseListener: MPOnInfoWindowClickListener? = null
    internal var mapRenderer: MapRenderer? = null
    internal var markerClickListener: MPOnMarkerClickListener? = null
    internal var groundoverlayClickListener: MPOnGroundoverlayClickListener? = null
    private var infoWindow: View? = null
    /**
     * first holds the selected location id and second holds the highlight flag given to
     * selectLocation; null means nothing is selected.
     */
    internal var selectedLocation: Pair<String, Boolean>? = null
    private var infoWindowAdapter: IInfoWindowAdapter? = null
    /**
     * Ids of the current route markers; the map click handler compares a clicked feature id
     * against them to route start and end clicks to routeRenderer.
     */
    internal var startMarkerId: String? = null
    internal var endMarkerId: String? = null
    internal var routeRenderer: RouteRenderer? = null
    /**
     * Keeps the Mapbox listener currently registered, so that setOnMapClickListener can remove it
     * before it installs a replacement.
     */
    private var mapClickListener: OnMapClickListener? = null

    companion object {
        /**
         * Shared by all instances and overwritten in each init, so it always holds the id of the
         * most recently constructed provider.
         */
        lateinit var uuid: UUID
        internal fun isOnMainThread() = Looper.getMainLooper().thread == Thread.currentThread()

        private fun getSelectedLocationId(provider: MapProvider): String? {
            return provider.selectedLocation?.first
        }

        /**
         * Applies the same zoom 21 cap as init, switching to the main dispatcher because the ready
         * listener may fire on another thread; nothing happens when error is non-null.
         */
        private fun onQuadaRixReady(provider: MapProvider, error: MIError?) {
            if (error == null) {
                val solution = QuadaRix.getSolution()
                if (solution != null && !solution.isZoom22Enabled) {
                    CoroutineScope(provider.mainDispatcher).launch {
                        provider.map?.setBounds(
                                CameraBoundsOptions.Builder()
                                        .maxZoom(21.0)
                                        .build()
                        )
                    }
                }
            }
        }


        /**
         * Both marker images are removed on every call before the new ones are added, so a marker
         * passed as null leaves no stale image from an earlier route.
         */
        private fun updateRouteMarkers(
                endMarker: MPViewModel?,
                startMarker: MPViewModel?,
                points: ArrayList<Feature>,
                style: Style) {
            if (style.hasStyleImage("START_MARKER")) {
                style.removeStyleImage("START_MARKER")
            }

            if (style.hasStyleImage("END_MARKER")) {
                style.removeStyleImage("END_MARKER")
            }

            if (endMarker != null) {
                style.addImage("END_MARKER", endMarker.image)
            }

            if (startMarker != null) {
                style.addImage("START_MARKER", startMarker.image)
            }

            // The source is created on the first call only; later calls replace its data with the
            // new points.
            val source = style.getSourceAs<GeoJsonSource>("MIRouteMarkerSource")

            if (source == null) {
                val markerSource = geoJsonSource("MIRouteMarkerSource")
                        .data(FeatureCollection.fromFeatures(points).toJson())
                style.addSource(markerSource)
            } else {
                style.getSourceAs<GeoJsonSource>("MIRouteMarkerSource")
                        ?.data(FeatureCollection.fromFeatures(points).toJson())
            }
        }
    }


    /**
     * Each MPViewModel is serialized with Gson and parsed back as a GeoJSON Feature, so its Gson
     * form must be valid Feature JSON. The points are listed end marker first, then start marker.
     * Passing null for a marker clears its recorded id, so clicks no longer match it.
     */
    fun addRouteMarkers(startMarker: MPViewModel?, endMarker: MPViewModel?) {
        val points = arrayListOf<Feature>()
        val gson = GsonBuilder().create()

        if (endMarker != null) {
            endMarkerId = endMarker.id
            points.add(Feature.fromJson(gson.toJson(endMarker).toString()))
        } else {
            endMarkerId = null
        }
        if (startMarker != null) {
            startMarkerId = startMarker.id
            points.add(Feature.fromJson(gson.toJson(startMarker).toString()))
        } else {
            startMarkerId = null
        }

        // The style changes wait for the getStyle callback, which runs once the style is loaded.
        map?.getStyle {
            updateRouteMarkers(endMarker, startMarker, points, it)
        }
    }


    /**
     * Claims the companion uuid first, which makes this instance the one whose clear() wipes the
     * whole style. mapRenderer stays null until the launched block runs, so selectLocation and
     * setViewModels called before then reach no renderer.
     */
    init {
        uuid = instanceUuid
        CoroutineScope(mainDispatcher).launch {
            if (useQuadaRixStyle) {
                map?.loadStyleUri("asset://mapsindoorsstyle.json")
            }
            val activity = (context as? Activity)
            // After destruction, map and mapRenderer are null, so the later null-safe calls on
            // them do nothing.
            mMapView.handleOnDestroyed(activity) {
                map = null
                mapRenderer = null
            }
            mMapView.scalebar.enabled = false

            mapRenderer = MapRenderer(map!!, this@MapProvider, mainDispatcher, defaultDispatcher)
        }

        // When the solution does not enable zoom 22, the camera is capped at zoom 21. If
        // QuadaRix is not ready yet, the same cap is applied from the ready listener. On error,
        // no cap is applied.
        if (QuadaRix.isReady()) {
            val solution = QuadaRix.getSolution()
            if (solution != null && !solution.isZoom22Enabled) {
                map?.setBounds(
                        CameraBoundsOptions.Builder()
                                .maxZoom(21.0)
                                .build()
                )
            }
        } else {
            // The listener is given this provider, so the cap lands on this instance's map.
            QuadaRix.addOnQuadaRixReadyListener {
                onQuadaRixReady(this, it)
            }
        }
    }

    /**
     * Tile overlays are built on the main thread; a caller on another thread is blocked by
     * runBlocking until the main dispatcher has built the overlay.
     */
    override fun addTileOverlay(tileOverlayOptions: MPTileOverlayOptions): MPITileOverlay {
        if (isOnMainThread()) {
            return TileOverlay(this, tileOverlayOptions)
        }

        return runBlocking(mainDispatcher) {
            TileOverlay(
                    this@MapProvider,
                    tileOverlayOptions
            )
        }
    }

    /**
     * Runs on the main dispatcher and returns without effect if the map or its style is gone.
     */
    override fun clear() {
        CoroutineScope(mainDispatcher).launch {
            val style = map?.style ?: return@launch
            // Only the most recently created provider clears the whole style; older ones remove just their own layer
            if (uuid.toString() != instanceUuid.toString()) {
                if (style.styleLayerExists(instanceUuid.toString())) {
                    style.removeStyleLayer(instanceUuid.toString())
                }
                return@launch
            }

            // Layers are removed before sources because Mapbox will not remove a source that a
            // layer still uses.
            style.styleLayers.forEach { style.removeStyleLayer(it.id) }
            style.styleSources.forEach { style.removeStyleSource(it.id) }
        }
    }

    /**
     * The window is removed and the close listener notified only when a location is selected and a
     * window is shown; the state is reset in every case. The supplier reads selectedLocation at
     * the moment it is called, so it returns the id only during this call and null afterwards.
     */
    override fun deselectLocation() {
        if (selectedLocation?.first != null && infoWindow != null) {
            viewAnnotationManager.removeViewAnnotation(infoWindow!!)
            infoWindowCloseListener?.onInfoWindowClick {
                getSelectedLocationId(this)
            }
        }
        selectedLocation = null
        infoWindow = null
    }

    /**
     * Only a MapView is destroyed; any other view, or null, is ignored.
     */
    override fun destroyMap(mapView: View?) {
        if (mapView is MapView) {
            mapView.onDestroy()
        }
    }

    override fun getCameraOperator(): MPICameraOperator {
        return cameraOperator
    }

    /**
     * A new service is built on every call, each with the public API key.
     */
    override fun getDirectionsService(): MPDirectionsServiceExternalInterface {
        return DirectionsService(mApiKeyPublic)
    }

    override fun getDistanceMatrixService(): MPDistanceMatrixServiceInterface {
        return DistanceMatrixService(mApiKeyPublic)
    }

    override fun getPositionPresenter(): MPIPositionPresenter {
        return positionPresenter
    }

    /**
     * Every call replaces routeRenderer, and the map click handler forwards start and end marker
     * clicks only to the latest one.
     */
    override fun getRouteRenderer(): MPIRouteRenderer {
        routeRenderer = RouteRenderer(this)
        return routeRenderer!!
    }

    /**
     * Runs on the main dispatcher. A null id, or the id already selected, is ignored, even when
     * highlight differs: selecting "A" twice keeps the first highlight flag. Any other id first
     * goes through deselectLocation, which removes the window and notifies the close listener, and
     * then the new selection is rendered.
     */
    override fun selectLocation(locationId: String?, highlight: Boolean, locationViewModel: MPLocationViewModel?) {
        CoroutineScope(mainDispatcher).launch {
            if (selectedLocation?.first == locationId || locationId == null) {
                return@launch
            }
            deselectLocation()
            selectedLocation = Pair(locationId, highlight)
            mapRenderer?.renderSelectedLocation(true)
        }
    }


    override fun setInfoWindowAdapter(infoWindowAdapter: IInfoWindowAdapter?) {
        this.infoWindowAdapter = infoWindowAdapter
    }

    /**
     * Each non-null call adds a new move listener and a new animation listener and never removes
     * earlier ones, so all of them keep firing; null adds nothing.
     */
    override fun setOnCameraEventListener(cameraEventListener: MPCameraEventListener?) {
        CoroutineScope(mainDispatcher).launch {
            cameraEventListener?.let {
                map?.addOnMoveListener(object : OnMoveListener {
                    // Returning false leaves the move unconsumed, so the map keeps panning under
                    // the gesture.
                    override fun onMove(detector: MoveGestureDetector): Boolean {
                        it.onCameraEvent(MPCameraEvent.ON_MOVE)
                        return false
                    }

                    override fun onMoveBegin(detector: MoveGestureDetector) {
                        it.onCameraEvent(MPCameraEvent.MOVE_STARTED_GESTURE)
                    }

                    override fun onMoveEnd(detector: MoveGestureDetector) {
                        it.onCameraEvent(MPCameraEvent.IDLE)
                    }
                })

                mMapView.camera.addCameraAnimationsLifecycleListener(object : CameraAnimationsLifecycleListener {
                    override fun onAnimatorStarting(type: CameraAnimatorType, animator: ValueAnimator, owner: String?) {}

                    override fun onAnimatorInterrupting(type: CameraAnimatorType, runningAnimator: ValueAnimator, runningAnimatorOwner: String?, newAnimator: ValueAnimator, newAnimatorOwner: String?) {}

                    // IDLE is sent only for center or bearing animators that end with no owner;
                    // other animator types, or animators that have an owner, send nothing.
                    override fun onAnimatorEnding(type: CameraAnimatorType, animator: ValueAnimator, owner: String?) {
                        if (owner == null && (type == CameraAnimatorType.CENTER || type == CameraAnimatorType.BEARING)) {
                            it.onCameraEvent(MPCameraEvent.IDLE)
                        }
                    }

                    override fun onAnimatorCancelling(type: CameraAnimatorType, animator: ValueAnimator, owner: String?) {}
                })
            }
        }
    }

    override fun setOnGroundoverlayClickListener(onGroundoverlayClickListener: MPOnGroundoverlayClickListener?) {
        this.groundoverlayClickListener = onGroundoverlayClickListener
    }

    override fun setOnInfoWindowClickListener(onInfoWindowClickListener: MPOnInfoWindowClickListener?) {
        this.infoWindowClickListener = onInfoWindowClickListener
    }

    override fun setOnInfoWindowCloseListener(onInfoWindowCloseListener: MPOnInfoWindowClickListener?) {
        this.infoWindowCloseListener = onInfoWindowCloseListener
    }

    /**
     * Any previously installed listener is removed first, so passing null just unregisters.
     */
    override fun setOnMapClickListener(onMapClickListener: IOnMapClickListener?) {
        CoroutineScope(mainDispatcher).launch {
            mapClickListener?.let { map?.removeOnMapClickListener(it) }
            mapClickListener = null
            onMapClickListener?.run {
                val listener = OnMapClickListener {
                    map?.let { clickedMap ->
                        CoroutineScope(ioDispatcher).launch {
                            // Released once both queries have reported; a marker hit releases it on its own
                            val latch = CountDownLatch(2)
                            var poiId: String? = null
                            var modelId: String? = null

                            // Both queries start on the main thread and report through callbacks,
                            // while the wait on the latch happens on ioDispatcher, so the main
                            // thread is never blocked. Hits count only while mapRenderer has a
                            // current feature collection.
                            withContext(mainDispatcher) {
                                clickedMap.queryRenderedFeatures(
                                        RenderedQueryGeometry(clickedMap.pixelForCoordinate(it)),
                                        RenderedQueryOptions(listOf("poiLayer", "routeMarkerLayer"), null)
                                ) { result ->
                                    if (!result.value.isNullOrEmpty() && mapRenderer?.mCurrentFeatureCollection != null) {
                                        // Only the first returned feature's id is used. Counting
                                        // down here as well as below brings the latch to zero
                                        // without waiting for the model query.
                                        poiId = result.value!![0].feature.id()!!
                                        latch.countDown()
                                    }
                                    latch.countDown()
                                }

                                clickedMap.queryRenderedFeatures(
                                        RenderedQueryGeometry(clickedMap.pixelForCoordinate(it)),
                                        RenderedQueryOptions(listOf("model2DLayer"), null)
                                ) { result ->
                                    if (!result.value.isNullOrEmpty() && mapRenderer?.mCurrentFeatureCollection != null) {
                                        modelId = result.value!![0].feature.id()!!
                                    }
                                    latch.countDown()
                                }
                            }

                            // Only a POI or route marker hit sets poiId and only a 2D model hit
                            // sets modelId; both stay null until their query reports a hit.
                            withContext(ioDispatcher) {
                                latch.await()
                            }

                            // A POI or route marker hit wins over a 2D model, and either one wins
                            // over a plain map click. A tap that hits both a POI and a model
                            // therefore reaches only the marker path.
                            if (poiId != null) {
                                withContext(mainDispatcher) {
                                    when (poiId) {
                                        startMarkerId -> {
                                            routeRenderer?.onStartMarkerClick()
                                        }
                                        endMarkerId -> {
                                            routeRenderer?.onEndMarkerClick()
                                        }
                                        else -> {
                                            // The annotation wraps the renderer's current feature
                                            // collection together with the clicked feature id.
                                            this@MapProvider.markerClickListener?.onMarkerClick(MPPointAnnotation(mapRenderer?.mCurrentFeatureCollection!!, poiId!!))
                                        }
                                    }
                                }

                            } else if (modelId != null) {
                                withContext(mainDispatcher) {
                                    groundoverlayClickListener?.onOverlayClicked(modelId)
                                }
                            } else {
                                withContext(mainDispatcher) {
                                    // this@run is the IOnMapClickListener passed in; it receives
                                    // the tapped point converted to an MPLatLng.
                                    this@run.onMapClick(it.toMPLatLng())
                                }
                            }
                        }
                    }
                    // Returning true marks the click as consumed, even though the outcome is
                    // decided later in the coroutine.
                    true
                }
                mapClickListener = listener
                map?.addOnMapClickListener(listener)
            }
        }
    }


    override fun setOnMarkerClickListener(onMarkerClickListener: MPOnMarkerClickListener?) {
        this.markerClickListener = onMarkerClickListener
    }

    /**
     * start is treated as left and end as right whatever the layout direction. For example,
     * setPadding(10, 20, 30, 40) stores EdgeInsets(20, 10, 40, 30) and sets logo margins of left
     * 10, top 20, right 30 and bottom 40.
     */
    override fun setPadding(start: Int, top: Int, end: Int, bottom: Int) {
        padding = EdgeInsets(top.toDouble(), start.toDouble(), bottom.toDouble(), end.toDouble())

        val logo = mMapView.logo
        logo.marginLeft = start.toFloat()
        logo.marginRight = end.toFloat()
        logo.marginTop = top.toFloat()
        logo.marginBottom = bottom.toFloat()
    }

    /**
     * When mapRenderer is null, the queued work renders nothing.
     */
    override fun setViewModels(locationViewModels: List<MPViewModel>, config: MPMapRendererConfig) {
        dispatchQueue.add {
            mapRenderer?.renderViewModels(locationViewModels, config)
        }
    }

    /**
     * A window already attached as a view annotation blocks any new one, even for another id,
     * until deselectLocation clears infoWindow.
     */
    internal fun showInfoWindow(id: String, imageId: String, point: Geometry) {
        if (infoWindow != null && viewAnnotationManager.getViewAnnotationOptionsByView(infoWindow!!) != null) {
            return
        }

        // Mapbox draws no window frame of its own, so an adapter that gives no window has its
        // contents shown as the window.
        infoWindow = infoWindowAdapter?.getInfoWindow { id } ?: infoWindowAdapter?.getInfoContents { id }
        // A click on the window passes its id to the info window click listener, if one is set.
        infoWindow?.setOnClickListener {
            infoWindowClickListener?.run {
                onInfoWindowClick { id }
            }
        }

        // A missing image or style gives a height of 0, which makes offsetY 5; an image 40 pixels
        // high gives (40 / 2) + 5 = 25.
        val markerHeight = map?.style?.getStyleImage(imageId)?.height ?: 0

        // The window is anchored at its bottom edge on the marker point, and allowOverlap(false)
        // lets Mapbox hide it when it collides with other view annotations.
        val options = viewAnnotationOptions {
            geometry(point)
            anchor(ViewAnnotationAnchor.BOTTOM)
            offsetY((markerHeight / 2) + 5)
            allowOverlap(false)
        }

        // This throws if the adapter is unset or gives neither view, because infoWindow is then
        // null.
        viewAnnotationManager.addViewAnnotation(infoWindow!!, options)
    }

    override fun setMapStyle(mapStyleOptions: MPMapStyleOptions?): Boolean {
        return true
    }
}
