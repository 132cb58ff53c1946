/*
 * Keeps a GoogleMap in step with a list of view models by hiding ones that dropped out, drawing
 * one selection polygon, resetting and updating each location's ViewState, creating new states,
 * and optionally hiding colliding markers, labels or icons. renderLocations spreads this work over
 * main and IO coroutines, then blocks on one ReentrantLock with two Conditions until four
 * AtomicBoolean flags report that updates, collision sorting, resetting and hiding are done. The
 * flags are cleared at the end of each call. The collision pass projects anchors to screen pixels,
 * puts marker rectangles in an R-tree, and visits entities with the selected one first, then by
 * ascending area. viewStates is shared across threads, while screenPoints is filled and read
 * within the collision pass.
 */
package com.quadarix.googlemaps.internal

import android.graphics.Point
import android.graphics.RectF
import com.github.davidmoten.rtree.Entries
import com.github.davidmoten.rtree.Entry
import com.github.davidmoten.rtree.RTree
import com.github.davidmoten.rtree.geometry.Rectangle
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.quadarix.core.MPClusterViewModel
import com.quadarix.core.MPCollisionHandling
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPLocationViewModel
import com.quadarix.core.MPMapRendererConfig
import com.quadarix.core.MPPolygonGeometry
import com.quadarix.core.MPViewModel
import com.quadarix.googlemaps.MPProjection
import com.quadarix.googlemaps.converters.toLatLng
import com.quadarix.googlemaps.converters.toLatLngList
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The map is the only target of marker and polygon calls, and the provider is read once for screen
 * density; both dispatchers are parameters, so callers can supply other dispatchers than Main and
 * IO.
 */
internal class MapRenderer(private val mMap: GoogleMap,
                  provider: MapProvider,
                  internal val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
                  internal val ioDispatcher: CoroutineDispatcher = Dispatchers.IO) {

    companion object {
        /**
         * Shared by every instance: each construction overwrites it, so the most recently built
         * renderer's density applies to all of them.
         */
        private var screenDensity: Float? = 1f
        /**
         * Multiplies dp by density and truncates toward zero, e.g. density 2.75 and 10 dp gives
         * 27.5, returned as 27.
         */
        internal fun getInPixels(uiValueInDp: Int): Int = (screenDensity!! * uiValueInDp).toInt()
    }

    init {
        screenDensity = provider.getScreenDensity()
    }

    /**
     * Set from the render config before the collision pass is launched, so sortMarkerIcons
     * projects anchors with the camera of the current render.
     */
    private lateinit var mCurrentProjection: Projection
    /**
     * Once set, renderLocations stops at its next checkpoint and empties its lists; nothing in
     * this class sets it back to false.
     */
    private var cleared = false
    internal var config: MPMapRendererConfig? = null
    internal var selectionPolygon: Polygon? = null
    private var selectedViewModel: MPViewModel? = null

    /**
     * The view models of the last finished render, compared against the next list to decide what
     * to hide.
     */
    private var locations = mutableListOf<MPViewModel>()
    /**
     * Concurrent because main and IO coroutines read and remove entries at the same time.
     */
    internal val viewStates: MutableMap<String, ViewState> = ConcurrentHashMap()
    /**
     * Written in sortMarkerIcons and read by the hide helpers it calls, all on the same coroutine.
     */
    private val screenPoints: MutableMap<String, Point> = HashMap()

    internal val lock = ReentrantLock()
    /**
     * Awaited until both updatesReady and markersReady are true.
     */
    private val renderCondition: Condition = lock.newCondition()
    /**
     * Awaited until both resetReady and hideReady are true; resetReady is only cleared in this
     * class, so that wait ends once other code holding lock sets it and signals this condition.
     */
    internal val hideCondition: Condition = lock.newCondition()
    private val updatesReady: AtomicBoolean = AtomicBoolean(false)
    private val markersReady: AtomicBoolean = AtomicBoolean(false)
    internal val resetReady: AtomicBoolean = AtomicBoolean(false)
    private val hideReady: AtomicBoolean = AtomicBoolean(false)

    /**
     * Sets cleared before destroying states, so a render already in progress stops at its next
     * cleared check instead of using the emptied map.
     */
    internal fun clear() {
        cleared = true
        for (item in viewStates) {
            item.value.destroy()
        }
        viewStates.clear()
    }

    /**
     * Null both when no state exists for the id and when the state has no marker.
     */
    internal fun getMarker(locationId: String): Marker? {
        return viewStates[locationId]?.marker
    }

    /**
     * Runs on the IO dispatcher and blocks that thread on lock twice. Order: hide stale entries,
     * reconcile the selection polygon, reset existing states, then in parallel update view models,
     * run the collision pass and create new states; after the first wait apply doUpdate on main,
     * then wait for reset and hide.
     */
    internal suspend fun renderLocations(locationViewModels: MutableList<MPViewModel>, config: MPMapRendererConfig) {
        withContext(ioDispatcher) {
            this@MapRenderer.config = config

            if (cleared) return@withContext

            // Throws ClassCastException if the config's projection is not this module's
            // MPProjection.
            mCurrentProjection = (config.projection as MPProjection).projection

            // Hide currently visible locations that are not included in current result.
            val visibleStatesToHide: List<MPViewModel> = locations.minus(locationViewModels.toSet())

            // Not awaited here; completion is reported only through hideReady and hideCondition.
            CoroutineScope(mainDispatcher).launch {
                for (viewModel in visibleStatesToHide) {
                    val state = viewStates[viewModel.id]

                    // Clusters are considered transient.
                    if (viewModel is MPClusterViewModel) {
                        // Cluster states are removed and destroyed rather than hidden, so a
                        // cluster that reappears gets a freshly built state.
                        viewStates.remove(viewModel.id)
                        CoroutineScope(mainDispatcher).launch { destroyViewState(state) }
                    }
                    else {
                        state?.hide()
                    }
                }

                lock.withLock {
                    hideReady.set(true)
                    hideCondition.signalAll()
                }
            }

            // Only the first selected view model counts; any later selected ones are ignored for
            // the polygon.
            val selectedLocation: MPViewModel? = locationViewModels.firstOrNull { it.isSelected() }
            if (selectedLocation == null) { // nothing is selected, remove the selection polygon
                if (selectionPolygon != null) {
                    withContext(mainDispatcher) { clearRenderedPolygon(this@MapRenderer) }
                    selectionPolygon = null
                    selectedViewModel = null
                }
            } else {
                // The polygon is redrawn only when the selection changes by equality, so repeated
                // renders with the same selection leave it in place.
                if (selectedLocation != selectedViewModel) {
                    withContext(mainDispatcher) {
                        removeRenderedPolygon(this@MapRenderer)
                    }

                    // drawSelection makes its own switch to the main dispatcher for the map calls.
                    drawSelection(selectedLocation, config)
                    selectedViewModel = selectedLocation
                }
            }

            if (cleared) return@withContext

            // Reset all location view states.
            for (viewModel in locationViewModels) {
                // Resetting happens synchronously here, before the update coroutine below is
                // launched, so updateViewModel always starts from reset states.
                val state = viewStates[viewModel.id]
                state?.resetMarker()
                state?.resetPolygon()
                state?.resetLabel()
                state?.resetGroundOverlay()
            }

            // Update location view models.
            CoroutineScope(ioDispatcher).launch {
                for (viewModel in locationViewModels) {
                    // Only view models that already have a state are updated; new ones get theirs
                    // in populateViewStates.
                    viewStates[viewModel.id]?.updateViewModel(viewModel)
                }

                lock.withLock {
                    updatesReady.set(true)
                    renderCondition.signalAll()
                }
            }

            // With ALLOW_OVERLAP or the debug render-all switch there is no collision pass, so
            // markersReady is set directly and the wait below does not block on it.
            if (!config.collisionHandling.ofType(MPCollisionHandling.ALLOW_OVERLAP) && !MPDebugLog.isRenderAll()) {
                CoroutineScope(ioDispatcher).launch {
                    sortMarkerIcons(locationViewModels, config.collisionHandling)
                }
            }
            else {
                markersReady.set(true)
            }

            // New states are built on IO, their markers added on main, then committed back on IO;
            // no flag tracks this coroutine, so the waits below do not wait for it.
            CoroutineScope(mainDispatcher).launch {
                // Populate new view states.
                val newViewStates: HashMap<String, ViewState> = HashMap()
                withContext(ioDispatcher) {
                    populateViewStates(locationViewModels, this@MapRenderer, newViewStates)
                }

                // Add markers on the main thread.
                for (viewState in newViewStates.values) {
                    viewState.addMarker(mMap)
                }

                withContext(ioDispatcher) {
                    commitViewStates(this@MapRenderer, newViewStates)
                }
            }

            // Wait for the updates and marker sort to complete.
            lock.withLock {
                // Looping on the flags guards against spurious wakeups and signals that came
                // before the wait started.
                while (!updatesReady.get() || !markersReady.get()) {
                    try {
                        renderCondition.await()
                    } catch (e: InterruptedException) {
                        // This only leaves the withContext block; the flag reset and list
                        // bookkeeping after it still run.
                        return@withContext
                    }
                }
            }

            if (cleared) return@withContext

            // Update all view models on the map.
            withContext(mainDispatcher) {
                for (viewModel in locationViewModels) {
                    // Applied after both the update and collision passes, so each state's
                    // visibility choices reach the map in one pass on the main thread.
                    this@MapRenderer.viewStates[viewModel.id]?.doUpdate(mMap)
                }
            }

            // Wait for resetting and hiding to complete.
            lock.withLock {
                while (!resetReady.get() || !hideReady.get()) {
                    try {
                        hideCondition.await()
                    } catch (e: InterruptedException) {
                        return@withContext
                    }
                }
            }
        }

        // Reset synchronization status.
        updatesReady.set(false)
        markersReady.set(false)
        resetReady.set(false)
        hideReady.set(false)

        if (cleared) {
            // A clear during the render discards the stored list and any states added meanwhile.
            locations.clear()
            viewStates.clear()
        }
        else {
            // Keep the new list of visible view models.
            locations = locationViewModels
        }
    }

    /**
     * Does nothing when locationViewModel is null. Otherwise it refreshes the state's model and
     * icon off the main thread, then on main shows the marker and reconciles the polygon as
     * renderLocations does; with no state for the id the polygon is cleared.
     */
    suspend fun selectLocation(locationId: String, locationViewModel: MPLocationViewModel?) {
        val selectedState = viewStates[locationId]

        if (locationViewModel != null) {
            selectedState?.updateViewModel(locationViewModel)
            selectedState?.updateIcon(false)

            withContext(mainDispatcher) {
                selectedState?.changeMarkerVisibility(true)

                if (config != null) {
                    val selectedLocation = selectedState?.viewModel

                    if (selectedLocation == null) { // nothing is selected, remove the selection polygon
                        if (selectionPolygon != null) {
                            withContext(mainDispatcher) {
                                clearRenderedPolygon(this@MapRenderer)
                            }
                            selectionPolygon = null
                            selectedViewModel = null
                        }
                    } else {
                        if (selectedLocation != selectedViewModel) {
                            withContext(mainDispatcher) {
                                removeRenderedPolygon(this@MapRenderer)
                            }

                            drawSelection(selectedLocation, config!!)
                            selectedViewModel = selectedLocation
                        }
                    }
                }
            }
        }
    }

    // Responsible for drawing and removing the selection polygon on the map.
    private suspend fun drawSelection(viewModel: MPViewModel, config: MPMapRendererConfig) {
        val selectionOptions: PolygonOptions?
        val polygonGeometry = viewModel.geometry

        if (polygonGeometry is MPPolygonGeometry) {
            val paths = polygonGeometry.gmsPath

            if (paths.isEmpty()) return
            val polygonFillColor = config.selectionDisplayRule.polygonFillColor
            val polygonFillOpacity = config.selectionDisplayRule.polygonFillOpacity
            val polygonStrokeColor = config.selectionDisplayRule.polygonStrokeColor
            val polygonStrokeOpacity = config.selectionDisplayRule.polygonStrokeOpacity
            val polygonStrokeWidth = config.selectionDisplayRule.polygonStrokeWidth
            val zIndex: Float = 20000f

            // The first path is the outer ring; fill and stroke colours combine colour and
            // opacity, and each display rule value must be non-null or the !! throws.
            selectionOptions = PolygonOptions().visible(true).addAll(paths[0].toLatLngList())
                .fillColor(Utils.convertColorInt(polygonFillColor!!, polygonFillOpacity!!)!!)
                .strokeColor(Utils.convertColorInt(polygonStrokeColor!!, polygonStrokeOpacity!!)!!)
                .strokeWidth(polygonStrokeWidth!!)
                .zIndex(zIndex)
                .clickable(false)

            // Every further path becomes a hole, e.g. three paths give one outer ring with two
            // holes.
            for (item in paths.drop(1)) {
                selectionOptions.addHole(item.toLatLngList())
            }
        } else {
            selectionOptions = null
        }

        // Remove and add run together on main, so at most one selection polygon is held at a time.
        withContext(mainDispatcher) {
            selectionPolygon?.remove()
            selectionPolygon = if (selectionOptions != null) mMap.addPolygon(selectionOptions) else null
        }
    }

    // Resolve overlaps with this view model, hiding labels first
    private fun hideOverlappingLabels(viewModel: MPViewModel, overlappings: List<MPViewModel>) {
        if (overlappings.size <= 1) {
            return
        }

        val thisState: ViewState? = viewStates[viewModel.id]
        // An entity already hidden by an earlier, higher-priority one in the sorted pass does not
        // hide anything else.
        if (thisState != null && !thisState.isVisible()) {
            return
        }

        val thisScreenPoint: Point? = screenPoints[viewModel.id]
        val thisIconRect: RectF? = thisState?.iconMarkerToRectF(thisScreenPoint)
        val thisLabelRect: RectF? = thisState?.labelMarkerToRect(thisScreenPoint)

        // Four rectangle pairs are tested in a fixed order and the first one that acts ends the
        // handling of that neighbour.
        for (overlappingViewModel: MPViewModel in overlappings) {
            if (overlappingViewModel == viewModel) {
                continue // we already have the rect
            }

            val otherState: ViewState? = viewStates[overlappingViewModel.id]
            if (otherState == null || !otherState.isVisible()) {
                continue
            }

            val otherScreenPoint: Point? = screenPoints[overlappingViewModel.id]
            val otherIconRect: RectF? = otherState.iconMarkerToRectF(otherScreenPoint)
            val otherLabelRect: RectF? = otherState.labelMarkerToRect(otherScreenPoint)

            if (thisIconRect != null && otherIconRect != null && RectF.intersects(thisIconRect, otherIconRect)) {
                // An icon with opacity 0.0 is invisible, so its rectangle does not claim space and
                // the next test is tried.
                val thisModelIsHidden = viewModel.propertyData.iconOpacity == 0.0

                if (!thisModelIsHidden) {
                    // hide other's marker
                    otherState.hideMarker()
                    continue
                }
            }

            if (otherIconRect != null && thisLabelRect != null && RectF.intersects(otherIconRect, thisLabelRect)) {
                val otherModelIsHidden = overlappingViewModel.propertyData.iconOpacity == 0.0

                if (!otherModelIsHidden) {
                    // The selected entity keeps its label and wins the overlap; otherwise this
                    // entity gives up its label.
                    if (viewModel == selectedViewModel) {
                        // hide other's marker since it's not selected
                        otherState.hideMarker()
                    } else {
                        // hide this label
                        thisState?.showLabel(false)
                    }

                    continue
                }
            }

            if (thisLabelRect != null && otherLabelRect != null && RectF.intersects(thisLabelRect, otherLabelRect)) {
                // there's overlap, hide other's label
                otherState.showLabel(false)
                continue
            }

            // This is the only case that changes this entity rather than the neighbour, and the
            // loop goes on with further neighbours.
            if (thisIconRect != null && otherLabelRect != null && RectF.intersects(thisIconRect, otherLabelRect)) {
                val thisModelIsHidden = viewModel.propertyData.iconOpacity == 0.0

                // hide this label
                if (!thisModelIsHidden) {
                    thisState?.showLabel(false)
                }
            }
        }
    }

    /**
     * Hides the whole marker of every visible neighbour returned by the query; there is no size
     * check because the loop skips the entity itself.
     */
    private fun hideOverlappingMarkers(viewModel: MPViewModel, overlapping: List<MPViewModel>) {
        val entityState: ViewState? = viewStates[viewModel.id]
        if (entityState != null && !entityState.isVisible()) {
            return
        }

        for (overlappingEntity: MPViewModel in overlapping) {
            if (viewModel == overlappingEntity) {
                continue // ignore self
            }

            val state: ViewState? = viewStates[overlappingEntity.id]
            if (state == null || !state.isVisible()) {
                continue
            }

            // hide the overlapping marker
            state.hideMarker()
        }
    }

    /**
     * Same structure as hideOverlappingLabels, but a label overlap hides the neighbour's whole
     * marker and the other cases hide icons instead of labels.
     */
    private fun hideOverlappingIcons(viewModel: MPViewModel, overlapping: List<MPViewModel>) {
        if (overlapping.size <= 1) {
            return
        }

        val thisState: ViewState? = viewStates[viewModel.id]
        if (thisState != null && !thisState.isVisible()) {
            return
        }

        val thisScreenPoint: Point? = screenPoints[viewModel.id]
        val thisIconRect: RectF? = thisState?.iconMarkerToRectF(thisScreenPoint)
        val thisLabelRect: RectF? = thisState?.labelMarkerToRect(thisScreenPoint)

        for (overlappingViewModel: MPViewModel in overlapping) {
            if (overlappingViewModel == viewModel) {
                continue // we already have the rect
            }

            val otherState: ViewState? = viewStates[overlappingViewModel.id]
            if (otherState == null || !otherState.isVisible()) {
                continue
            }

            val otherScreenPoint: Point? = screenPoints[overlappingViewModel.id]
            val otherIconRect: RectF? = otherState.iconMarkerToRectF(otherScreenPoint)
            val otherLabelRect: RectF? = otherState.labelMarkerToRect(otherScreenPoint)

            if (thisLabelRect != null && otherLabelRect != null && RectF.intersects(thisLabelRect, otherLabelRect)) {
                otherState.hideMarker()
                continue
            }

            if (otherLabelRect != null && thisIconRect != null && RectF.intersects(otherLabelRect, thisIconRect)) {
                // hide the other marker or this icon
                val isHidden = overlappingViewModel.propertyData.iconOpacity == 0.0

                if (!isHidden) {
                    // As with labels, the selected entity keeps its icon and the neighbour loses
                    // its marker instead.
                    if (viewModel == selectedViewModel) {
                        otherState.hideMarker()
                    } else {
                        thisState?.hideIcon()
                    }

                    continue
                }
            }

            if (thisIconRect != null && otherIconRect != null && RectF.intersects(thisIconRect, otherIconRect)) {
                // hide the other icon
                val isHidden = viewModel.propertyData.iconOpacity == 0.0

                if (!isHidden) {
                    otherState.hideIcon()
                    continue
                }
            }

            if (thisLabelRect != null && otherIconRect != null && RectF.intersects(thisLabelRect, otherIconRect)) {
                // hide the other icon
                val isHidden = viewModel.propertyData.iconOpacity == 0.0

                if (!isHidden) {
                    otherState.hideIcon()
                }
            }
        }
    }

    // Lookup view models that collide with the given marker
    private fun queryViewModels(tree: RTree<MPViewModel, Rectangle>, rectangle: Rectangle): List<MPViewModel> {
        val collideResults = ArrayList<MPViewModel>(100)
        val query = tree.search(rectangle, 0.1) // Threshold sets the "distance" from the searched rectangle
        query.forEach { collideResults.add(it.value()) }

        return collideResults
    }

    /**
     * First pass projects anchors and collects visible entities with a rectangle; second pass
     * visits them in priority order and hides overlaps by the given rule, then reports
     * markersReady.
     */
    private fun sortMarkerIcons(locations: List<MPViewModel>, displayRule: MPCollisionHandling) {
        val geometryEntries = mutableListOf<Entry<MPViewModel, Rectangle>>()
        val collidedEntities = mutableListOf<MPViewModel>()

        for (entity in locations) {
            var collide = true

            // Find initial collisions
            val location = entity.anchor
            if (location != null) {
                val latLng = location.latLng.toLatLng()
                val point = mCurrentProjection.toScreenLocation(latLng)
                // Cached for every anchored entity, visible or not, since the second pass and the
                // hide helpers read points from this map.
                screenPoints[entity.id] = point

                val state = viewStates[entity.id]
                if (state != null && state.isVisible()) {
                    try {
                        // A rectangle that cannot be built throws IllegalStateException; that
                        // entity is logged and left out of both the tree and the sorted list.
                        geometryEntries.add(Entries.entry(entity, state.markerToRectangle(point)))
                    } catch (ex: IllegalStateException) {
                        val errorMsg = ex.message ?: ""
                        MPDebugLog.LogW(TAG, errorMsg)
                        MPDebugLog.Assert(true, errorMsg)

                        collide = false
                    }
                } else {
                    collide = false
                }
            } else {
                collide = false
            }

            if (collide) {
                collidedEntities.add(entity)
            }
        }

        // The selected entity comes first, then smaller area before larger, with ties ordered by
        // ascending id, e.g. selected area 9, others 5 and 2 gives selected, 2, 5.
        val sortedList = collidedEntities.sortedWith { a: MPViewModel, b: MPViewModel ->
            val key = selectedViewModel?.id
            when {
                a.id == key -> -1
                b.id == key -> 1
                a.geometry.area > b.geometry.area -> 1
                a.geometry.area < b.geometry.area -> -1
                else -> {
                    if (a.id.compareTo(b.id) > 0) 1
                    else -1
                }
            }
        }

        // Create the r-tree
        val tree = RTree.create(geometryEntries)

        for (entity in sortedList) {
            val point: Point? = screenPoints[entity.id]
            val state: ViewState? = viewStates[entity.id]
            if (point != null && state != null) {
                try {
                    when (displayRule) {
                        // Labels are first to be hidden in case of a collision.
                        MPCollisionHandling.REMOVE_LABEL_FIRST -> {
                            // The rectangle is rebuilt from the cached point, so a marker whose
                            // size changed since the first pass is queried with its current size.
                            val collisions = queryViewModels(tree, state.markerToRectangle(point))
                            this.hideOverlappingLabels(entity, collisions)
                        }

                        // Icons are first to be hidden in case of a collision.
                        MPCollisionHandling.REMOVE_ICON_FIRST -> {
                            val collisions = queryViewModels(tree, state.markerToRectangle(point))
                            this.hideOverlappingIcons(entity, collisions)
                        }

                        // Locations are first to be hidden in case of a collision.
                        MPCollisionHandling.REMOVE_ICON_AND_LABEL -> {
                            val collisions = queryViewModels(tree, state.markerToRectangle(point))
                            this.hideOverlappingMarkers(entity, collisions)
                        }

                        else -> {}
                    }
                }
                catch (ex: IllegalStateException) {
                    val errorMsg = ex.message ?: ""
                    MPDebugLog.LogW(TAG, errorMsg)
                    MPDebugLog.Assert(true, errorMsg)
                }
            }
        }

        // Signalled under the lock so the waiting render thread sees markersReady before it checks
        // its condition again.
        lock.withLock {
            markersReady.set(true)
            renderCondition.signalAll()
        }
    }
}
