/*
 * Keeps one map entity's Google Maps objects (a marker, its polygons and a 2D ground overlay) in
 * step with an MPViewModel. The constructor turns the model into pending marker, polygon and
 * overlay options, and addMarker places the marker and overlay on a GoogleMap. Later changes
 * arrive through updateViewModel or the show, hide and reset methods, which compare states and
 * queue map work in the updates map; doUpdate then runs the queued actions in one pass and clears
 * them. MarkerState decides whether the marker bitmap holds the icon, the label, both or nothing.
 * renderIcon draws that bitmap, and the cached icon, label and marker sizes give the marker's
 * screen rectangles through markerToRectangle and related methods.
 */
package com.quadarix.googlemaps.internal

import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import com.github.davidmoten.rtree.geometry.Geometries
import com.github.davidmoten.rtree.geometry.Rectangle
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.GroundOverlay
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.quadarix.core.MPConstants
import com.quadarix.core.MPDebugLog
import com.quadarix.core.MPFastSphericalUtils
import com.quadarix.core.MPMultiPolygonGeometry
import com.quadarix.core.MPPoint
import com.quadarix.core.MPPolygonGeometry
import com.quadarix.core.MPViewModel
import com.quadarix.googlemaps.converters.toLatLng
import com.quadarix.googlemaps.converters.toLatLngList
import com.quadarix.googlemaps.converters.toMPLatLng
import java.util.EnumMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToInt

/**
 * The main dispatcher is used for Google Maps object changes and the IO dispatcher for rendering
 * icons; both can be replaced through the constructor.
 */
internal class ViewState(
    viewModel: MPViewModel,
    internal val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * This is the current model. updateViewModel replaces it only after comparing the old model
     * with the new one, and queued update actions read it when doUpdate runs.
     */
    var viewModel: MPViewModel = viewModel
    val id = viewModel.id

    /**
     * This holds the combined width and height of icon plus label in pixels. It is set in
     * updateSizes and read by markerToRectangle.
     */
    private lateinit var markerSize: RectF
    private lateinit var iconSize: RectF

    /**
     * This holds the pixel size of the label bitmap alone, with its origin at zero. It is computed
     * lazily once, then reassigned only when the label text changes.
     */
    private lateinit var labelSize: RectF
    /**
     * These options are built before a map is known. addMarker consumes them and sets them to
     * null.
     */
    private var pendingMarkerOptions: MarkerOptions? = null
    private var pendingOverlayOptions: GroundOverlayOptions? = null

    /**
     * This is rebuilt by createPolygonOptions. It holds one entry per polygon part that will be
     * added to the map.
     */
    private val pendingPolygonOptions: ArrayList<PolygonOptions> = ArrayList()
    internal var groundOverlay: GroundOverlay? = null
    /**
     * This is a bitmap drawn synchronously by showLabel. updateIcon(true) uses it once and then
     * clears it.
     */
    internal var renderedBitmap: Bitmap? = null
    internal var mapMarker: Marker? = null
    val marker: Marker?
        get() = safeAccess(mapMarker)
    /**
     * These are the polygons already added to the map. They are filled by the ADD_POLYGON action
     * and emptied on rebuild or destroy.
     */
    internal val polygons: ArrayList<Polygon> = ArrayList()
    /**
     * This is the floor index the polygons were last built for. Int.MAX_VALUE means the polygons
     * have not been built yet, so the first updateViewModel with a polygon rebuilds them.
     */
    private var polygonFloorIndex = Int.MAX_VALUE
    /**
     * This is what the marker bitmap shows. ICON_LABEL is the icon with the label to its right,
     * ICON and LABEL show one part centred on the anchor, LABEL_ONLY shows the label shifted right
     * by the icon width, and INVISIBLE shows nothing.
     */
    internal enum class MarkerState {
        ICON_LABEL,
        ICON,
        LABEL,
        LABEL_ONLY,
        INVISIBLE
    }

    /**
     * Outside code can only read this value. Changes go through applyMarkerState, or through
     * renderIcon's fallbacks.
     */
    internal var markerState = MarkerState.INVISIBLE
        private set
    /**
     * This is the marker anchor as fractions of the bitmap's width and height. renderIcon sets it
     * to match the bitmap it produced, and the marker options and updateIcon apply it.
     */
    internal var anchorOffset = Pair(0.5f, 0.5f)
    /**
     * This holds pending map work, with at most one action per Updates key, so a later assignment
     * replaces an earlier one. EnumMap iterates in the enum's declaration order, so doUpdate
     * always adds objects before changing their icon, visibility or colours.
     */
    val updates: MutableMap<Updates, (MPViewModel, GoogleMap) -> Unit> = EnumMap(Updates::class.java)

    /**
     * This block must stay below the updates field, because applyMarkerState can write to updates
     * while falling back to INVISIBLE. For example, a non-null but blank label with zero opacity
     * reaches LABEL and then falls to INVISIBLE.
     */
    init {
        when {
            // If no branch matches, markerState keeps its default of INVISIBLE.
            viewModel.propertyData.iconOpacity > 0 && viewModel.propertyData.label != null -> applyMarkerState(MarkerState.ICON_LABEL)
            viewModel.propertyData.iconOpacity > 0 -> applyMarkerState(MarkerState.ICON)
            viewModel.propertyData.label != null -> applyMarkerState(MarkerState.LABEL)
        }

        if (viewModel.propertyData.hasMarker()) {
            createMarkerOptions()
        }

        if (viewModel.propertyData.hasPolygon()) {
            createPolygonOptions()
        }

        if (viewModel.propertyData.has2DModel()) {
            createOverlayOptions()
        }

        // Sizes are computed after the state and options are set up. They depend only on the
        // model, not on markerState.
        updateSizes(viewModel)
    }

    /**
     * The overall width is the icon width plus the label width, and the overall height is the
     * larger of the two heights. For example, a 40x40 icon with a 60x20 label gives a 100x40
     * marker.
     */
    private fun updateSizes(model: MPViewModel) {
        val drawable = model.image
        // The icon counts as zero size when there is no drawable or the icon opacity is exactly
        // 0.0. This makes label-only markers measure as just the label.
        iconSize = if (drawable == null || model.propertyData.iconOpacity == 0.0) {
            RectF()
        } else {
            RectF(0f, 0f, drawable.width.toFloat(), drawable.height.toFloat())
        }

        // The label is measured only on the first call. Callers that change the label text must
        // assign labelSize themselves, as updateViewModel does.
        if(!::labelSize.isInitialized) {
            labelSize = calcLabelRect(model)
        }
        val newRight = plusCoerceValue(iconSize.right, labelSize.right)

        val newBottom = maxOrZero(iconSize.bottom, labelSize.bottom)

        markerSize = RectF(0f, 0f, newRight, newBottom)
    }

    /**
     * A ground overlay is prepared only when the model has a 2D image. If it has none, the pending
     * options are cleared, so addMarker adds no overlay.
     */
    private fun createOverlayOptions() {
        val overlayImage = viewModel.model2DImage
        if (overlayImage != null) {
            // The z-index falls as the area grows, so smaller shapes are drawn above larger ones.
            // The modulo and the addition below bring the value back into the range.
            var zIndex =
                MPConstants.ZINDEX_RANGE_FOR_2D_MODELS.upper - viewModel.geometry.area
            val min = MPConstants.ZINDEX_RANGE_FOR_2D_MODELS.lower

            zIndex %= min // wrap the area-based value onto the lower bound of the range
            zIndex += min
            // The z-index is rounded to a whole number, so shapes whose areas differ by less than
            // half a unit share the same z-index.
            zIndex = round(zIndex.toDouble()).toFloat()

            // The overlay is centred on the anchor, rotated by the model bearing and sized in
            // metres. It is made clickable so that taps on it can be resolved through its tag.
            pendingOverlayOptions = GroundOverlayOptions()
                .bearing(viewModel.propertyData.model2DBearing.toFloat())
                .position(
                    LatLng(
                        viewModel.anchor.lat,
                        viewModel.anchor.lng
                    ),
                    viewModel.propertyData.model2DWidthMeters.toFloat(),
                    viewModel.propertyData.model2DHeightMeters.toFloat()
                ).zIndex(
                    zIndex
                ).clickable(true)
                .image(BitmapDescriptorFactory.fromBitmap(overlayImage))
        } else {
            pendingOverlayOptions = null
        }
    }

    /**
     * The marker options start invisible, so the marker only appears once an ICON_VISIBILITY
     * action shows it. The icon comes from renderIcon, which also sets anchorOffset before the
     * anchor calls below read it.
     */
    private fun createMarkerOptions() {
        val range = MPConstants.ZINDEX_RANGE_FOR_LOCATION_MARKERS
        var zIndex =
            MPConstants.ZINDEX_RANGE_FOR_LOCATION_MARKERS.upper - viewModel.geometry.area
        val min = range.lower
        // The marker z-index has no abs step. For example, with a range of 100..200 and an area of
        // 350, 200 - 350 = -150, then -150 % 100 = -50, and adding 100 gives 50.
        zIndex %= min // wrap the area-based value onto the lower bound of the range
        zIndex += min
        zIndex = round(zIndex.toDouble()).toFloat()
        // The info window sits horizontally at the anchor and at the top edge of the bitmap.
        pendingMarkerOptions = MarkerOptions()
            .visible(false)
            .icon(renderIcon()?.let { BitmapDescriptorFactory.fromBitmap(it) })
            .position(viewModel.anchor.latLng.toLatLng())
            .zIndex(zIndex)
            .title(viewModel.propertyData.label)
            .anchor(anchorOffset.first, anchorOffset.second)
            .infoWindowAnchor(anchorOffset.first, 0f)
    }

    /**
     * The options are cleared first, so calling this again replaces the earlier parts instead of
     * adding to them.
     */
    private fun createPolygonOptions() {
        pendingPolygonOptions.clear()
        val geometry = viewModel.geometry

        if (geometry is MPPolygonGeometry) {
            // The first path is the outer ring and any further paths are holes. If there are no
            // paths, no polygon is queued.
            val holes = geometry.gmsPath
            if (holes.isEmpty()) {
                return
            }

            val range = MPConstants.ZINDEX_RANGE_FOR_POLYGON_OVERLAYS

            // With abs, a negative difference is mirrored before wrapping. For example, with a
            // range of 100..200 and an area of 350, |200 - 350| = 150, then 150 % 100 = 50, and
            // adding 100 gives 150.
            var zIndex = abs(
                range.upper - viewModel.geometry.area
            )
            val min = range.lower
            zIndex %= min // wrap the area-based value onto the lower bound of the range
            zIndex += min
            zIndex = round(zIndex.toDouble()).toFloat()

            // The polygons are built invisible and non-clickable, so they stay hidden until an
            // AREA_VISIBILITY action sets them visible.
            pendingPolygonOptions.add(
                PolygonOptions().apply {
                    visible(false)
                    addAll(holes[0].toLatLngList())
                    fillColor(
                        Utils.getColorInt(
                            viewModel.propertyData.fillColor,
                            viewModel.propertyData.fillOpacity.toFloat()
                        )
                    )
                    strokeColor(
                        Utils.getColorInt(
                            viewModel.propertyData.strokeColor,
                            viewModel.propertyData.strokeOpacity.toFloat()
                        )
                    )
                    strokeWidth(viewModel.propertyData.strokeWidth.toFloat())
                    zIndex(zIndex)
                    clickable(false)

                    // Each ring after the first is cut out of the filled outer ring as a hole.
                    holes.drop(1).forEach { hole ->
                        addHole(hole.toLatLngList())
                    }
                }
            )
        }

        // Each part of a multipolygon becomes its own PolygonOptions, and every part gets the same
        // area-based z-index. Here a part is queued only when a fill colour is set, which differs
        // from the single-polygon branch.
        if (geometry is MPMultiPolygonGeometry) {
            geometry.toMPPolygonGeometries().forEach { geometryHole ->
                val holes = geometryHole.gmsPath
                if (holes.isEmpty()) {
                    return
                }
                val range = MPConstants.ZINDEX_RANGE_FOR_POLYGON_OVERLAYS

                var zIndex = abs(
                    range.upper - viewModel.geometry.area
                )
                val min = range.lower
                zIndex %= min // wrap the area-based value onto the lower bound of the range
                zIndex += min
                zIndex = round(zIndex.toDouble()).toFloat()

                if (viewModel.propertyData.fillColor != null) {
                    pendingPolygonOptions.add(
                        PolygonOptions().apply {
                            visible(false)
                            addAll(holes[0].toLatLngList())
                            fillColor(
                                Utils.getColorInt(
                                    viewModel.propertyData.fillColor,
                                    viewModel.propertyData.fillOpacity.toFloat()
                                )
                            )
                            strokeColor(
                                Utils.getColorInt(
                                    viewModel.propertyData.strokeColor,
                                    viewModel.propertyData.strokeOpacity.toFloat()
                                )
                            )
                            strokeWidth(viewModel.propertyData.strokeWidth.toFloat())
                            zIndex(zIndex)
                            clickable(false)

                            holes.drop(1).forEach { hole ->
                                addHole(hole.toLatLngList())
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * This places whatever options are pending and tags each map object with the model id. The
     * pending fields are then set to null, so a second call adds nothing.
     */
    fun addMarker(map: GoogleMap) {
        mapMarker = pendingMarkerOptions?.let { map.addMarker(it) }
        mapMarker?.tag = id
        pendingMarkerOptions = null

        groundOverlay = pendingOverlayOptions?.let { map.addGroundOverlay(it) }
        groundOverlay?.tag = id
        pendingOverlayOptions = null
    }

    /**
     * Drawing the full label bitmap is how its pixel size is found, so this allocates a bitmap on
     * every call. A formatted label takes priority over the plain label, and a null or blank label
     * gives an empty rectangle.
     */
    fun calcLabelRect(viewModel: MPViewModel): RectF {
        val label = viewModel.propertyData.formattedLabel ?: viewModel.propertyData.label
        return if (label.isNullOrBlank()) {
            RectF()
        } else {
            Utils.drawLabel(
                label,
                null,
                viewModel.isShowLabelHalo,
                viewModel.labelTextSize,
                viewModel.labelColor,
                viewModel.labelTypeface,
                0
            ).let { bitmap ->
                RectF(
                    0f,
                    0f,
                    bitmap.width.toFloat(),
                    bitmap.height.toFloat()
                )
            }
        }
    }

    /**
     * The visibility change goes through safeApply on the marker.
     */
    fun changeMarkerVisibility(show: Boolean) {
        mapMarker.safeApply {
            isVisible = show
        }
    }

    /**
     * The tag is cleared before the marker is removed. Pending polygon options are discarded as
     * well, so a later doUpdate cannot re-add polygons from this state.
     */
    fun destroy() {
        mapMarker?.tag = null
        mapMarker?.remove()
        mapMarker = null

        groundOverlay?.remove()
        groundOverlay = null

        polygons.forEach { polygon -> polygon.remove() }
        polygons.clear()
        pendingPolygonOptions.clear()
    }

    /**
     * Each queued action receives the current viewModel and the map. Actions run in the order of
     * the Updates enum, then the queue is emptied, so each change is applied at most once.
     */
    fun doUpdate(map: GoogleMap) {
        if (updates.isEmpty()) {
            return
        }
        updates.values.forEach { update ->
            update(viewModel, map)
        }

        updates.clear()
    }

    /**
     * Unlike most methods, this changes the map objects at once instead of queuing.
     * applyMarkerState still queues a hide action for the next doUpdate.
     */
    fun hide() {
        applyMarkerState(MarkerState.INVISIBLE)
        mapMarker.safeApply { isVisible = false }
        polygons.forEach { polygon -> polygon.isVisible = false }
        groundOverlay?.isVisible = false
    }

    /**
     * The state becomes LABEL_ONLY, or INVISIBLE if there is no label, and a fresh render is
     * queued that ignores any cached bitmap.
     */
    fun hideIcon() {
        applyMarkerState(MarkerState.LABEL_ONLY)
        updates[Updates.UPDATE_ICON] = { _, _ ->
            updateIcon(false)
        }
    }

    /**
     * applyMarkerState already queues the same hide action. The assignment below replaces it under
     * the same key.
     */
    fun hideMarker() {
        applyMarkerState(MarkerState.INVISIBLE)
        updates[Updates.ICON_VISIBILITY] = { _, _ ->
            changeMarkerVisibility(false)
        }
    }

    /**
     * Creates a RectF with the size of the icon, centered on the given screen position.
     *
     * Returns null if pos is null or there is no icon.
     *
     */
    fun iconMarkerToRectF(pos: Point?): RectF? {
        // With no screen point, there is nothing to place.
        if (pos == null) {
            return null
        }

        // The icon rectangle is centred on the point. For example, a 40x40 icon at (100, 200)
        // covers 80..120 and 180..220.
        val icon: RectF? = when (markerState) {
            MarkerState.ICON_LABEL, MarkerState.ICON ->
                RectF(iconSize).apply {
                    // offset to position correctly on screen
                    offset(
                        -0.5f * iconSize.width(),
                        -0.5f * iconSize.height()
                    )
                }

            MarkerState.LABEL, MarkerState.LABEL_ONLY, MarkerState.INVISIBLE -> null
        }

        // absolute screen position of this marker.
        icon?.offset(pos.x.toFloat(), pos.y.toFloat())

        return icon
    }

    /**
     * This reports the state the object has asked for, not the map marker's current visibility.
     */
    fun isVisible(): Boolean =
        markerState != MarkerState.INVISIBLE

    /**
     * Creates a RectF with the size of the label, placed relative to the given screen position.
     *
     * Returns null if pos is null or there is no label.
     *
     */
    fun labelMarkerToRect(pos: Point?): RectF? {
        if (pos == null) return null

        val label: RectF? = when (markerState) {
            // When an icon is, or would be, present, the label starts one icon width to the right
            // of the point and is centred vertically. For example, with a 40-pixel icon and a
            // 60x20 label at (100, 200), it covers 140..200 and 190..210.
            MarkerState.ICON_LABEL, MarkerState.LABEL_ONLY ->
                RectF(labelSize).apply {
                    // offset so anchor point is in the middle
                    offset(
                        iconSize.width(),
                        -0.5f * labelSize.height()
                    )
                }

            // A label on its own is centred on the point.
            MarkerState.LABEL ->
                RectF(labelSize).apply {
                    offset(
                        -0.5f * labelSize.width(),
                        -0.5f * labelSize.height()
                    )
                }

            MarkerState.INVISIBLE, MarkerState.ICON -> null
        }

        // absolute screen position of this marker.
        label?.offset(pos.x.toFloat(), pos.y.toFloat())

        return label
    }

    /**
     * This gives the marker's screen rectangle for an R-tree. It throws IllegalStateException when
     * the rectangle has NaN or inverted sides.
     */
    @Throws(IllegalStateException::class)
    fun markerToRectangle(pos: Point): Rectangle {
        // A zero-size marker means the sizes were measured too early, for example before the image
        // was available, so they are measured again.
        if (markerSize.width() == 0f || markerSize.height() == 0f) {
            updateSizes(viewModel)
        }
        val rect = when (markerState) {
            MarkerState.ICON_LABEL ->
                RectF(markerSize).apply {
                    val anchor = Utils.calculateMarkerAnchor(markerSize.width().toInt(), iconSize.width().toInt(), 0.5f)
                    // This is the negative of the anchor fraction times the marker width, which
                    // equals half the icon width. For a 100-pixel marker with a 40-pixel icon, the
                    // anchor is 0.2 and the rectangle spans -20..80, so the icon centre sits on
                    // the point.
                    val offset = -anchor * markerSize.width()
                    offset(
                        offset, // offset so anchor point is in the middle. This equals a "normal draw from top left"
                        -0.5f * markerSize.height()
                    )
                }

            // The label is shifted right by the full icon width, matching labelMarkerToRect for
            // this state.
            MarkerState.LABEL_ONLY ->
                RectF(labelSize).apply {
                    // offset so anchor point is in the middle
                    offset(
                        iconSize.width(),
                        -0.5f * labelSize.height()
                    )
                }

            MarkerState.LABEL ->
                RectF(labelSize).apply {
                    offset(
                        -0.5f * labelSize.width(),
                        -0.5f * labelSize.height()
                    )
                }

            MarkerState.ICON ->
                RectF(iconSize).apply {
                    // offset to position correctly on screen
                    offset(
                        -0.5f * iconSize.width(),
                        -0.5f * iconSize.height()
                    )
                }

            // An invisible marker becomes a zero-size rectangle at the point.
            MarkerState.INVISIBLE -> RectF(0f, 0f, 0f, 0f)
        }

        // absolute screen position of this marker.
        rect.offset(pos.x.toFloat(), pos.y.toFloat())

        // Rects with NaN or inverted sides are rejected.

        var valid = true

        // Only the first failing check is logged. A NaN can come from calculateMarkerAnchor when
        // the marker width is zero.
        if (rect.left.isNaN()) {
            MPDebugLog.LogE(TAG, "Rect left is " + rect.left + ", which is not permitted")
            valid = false
        } else if (rect.right.isNaN()) {
            MPDebugLog.LogE(
                TAG,
                "Rect left is " + rect.left + ", which is not permitted"
            )
            valid = false
        } else if (rect.top.isNaN()) {
            MPDebugLog.LogE(
                TAG,
                "Rect left is " + rect.left + ", which is not permitted"
            )
            valid = false
        } else if (rect.bottom.isNaN()) {
            MPDebugLog.LogE(
                TAG,
                "Rect left is " + rect.left + ", which is not permitted"
            )
            valid = false
        } else if (rect.left > rect.right) {
            MPDebugLog.LogE(
                TAG,
                "Rect left (" + rect.left + ") is larger than right (" + rect.right + "), which is not permitted"
            )
            valid = false
        } else if (rect.top > rect.bottom) {
            MPDebugLog.LogE(
                TAG,
                "Rect top (" + rect.top + ") is larger than bottom (" + rect.bottom + "), which is not permitted"
            )
            valid = false
        }

        if (!valid) {
            throw java.lang.IllegalStateException("Marker is not in a valid state: $markerState, rect: ${rect.toShortString()}")
        }

        // The R-tree rectangle takes the rectangle's corners in screen pixels.
        return Geometries.rectangle(
            rect.left,
            rect.top,
            rect.right,
            rect.bottom
        )
    }

    /**
     * This only applies when the model has a 2D image id. It queues the overlay's visibility taken
     * from the model at the time doUpdate runs.
     */
    fun resetGroundOverlay() {
        if (viewModel.propertyData.model2DImageId != null) {
            updates[Updates.OVERLAY_VISIBILITY] = { _, _ ->
                groundOverlay?.isVisible = viewModel.propertyData.isModel2DVisibility
            }
        }
    }

    /**
     * This adds the label to the current state when a label exists. An icon opacity of exactly 0.0
     * gives LABEL instead of ICON_LABEL.
     */
    fun resetLabel() {
        val hasLabel = !viewModel.propertyData.label.isNullOrBlank()

        when {
            markerState == MarkerState.INVISIBLE && hasLabel -> {
                applyMarkerState(
                    if (viewModel.propertyData.iconOpacity == 0.0)
                        MarkerState.LABEL
                    else MarkerState.ICON_LABEL
                )
            }

            markerState == MarkerState.ICON && hasLabel -> {
                applyMarkerState(MarkerState.ICON_LABEL)
            }
        }

        // The cached bitmap is cleared, so the queued updateIcon(true) finds nothing cached and
        // renders again.
        updateSizes(viewModel)
        renderedBitmap = null

        updates[Updates.UPDATE_ICON] = { _, _ ->
            updateIcon(true)
        }
    }

    /**
     * The state is chosen from icon opacity and label presence, in the order icon plus label, then
     * label, then icon, then nothing. The matching visibility action is queued for the next
     * doUpdate.
     */
    fun resetMarker() {
        when {
            (viewModel.propertyData.iconOpacity > 0.0) && !viewModel.propertyData.label.isNullOrBlank() -> {
                applyMarkerState(MarkerState.ICON_LABEL)

                updates[Updates.ICON_VISIBILITY] = { _, _ ->
                    changeMarkerVisibility(true)
                }
            }
            !viewModel.propertyData.label.isNullOrBlank() -> {
                applyMarkerState(MarkerState.LABEL)

                updates[Updates.ICON_VISIBILITY] = { _, _ ->
                    changeMarkerVisibility(true)
                }
            }
            viewModel.propertyData.iconOpacity > 0.0 -> {
                applyMarkerState(MarkerState.ICON)

                updates[Updates.ICON_VISIBILITY] = { _, _ ->
                    changeMarkerVisibility(true)
                }
            }
            else -> {
                applyMarkerState(MarkerState.INVISIBLE)

                updates[Updates.ICON_VISIBILITY] = { _, _ ->
                    changeMarkerVisibility(false)
                }
            }
        }
    }

    /**
     * The queued action reads isPolygonVisible from the model when doUpdate runs, not when this
     * method is called.
     */
    fun resetPolygon() {
        if (viewModel.propertyData.hasPolygon()) {
            updates[Updates.AREA_VISIBILITY] = { _, _ ->
                polygons.forEach {
                    it.isVisible = viewModel.propertyData.isPolygonVisible
                }
            }
        }
    }

    /**
     * Showing moves INVISIBLE to LABEL and ICON to ICON_LABEL when a label exists. Hiding moves
     * LABEL and LABEL_ONLY to INVISIBLE and ICON_LABEL to ICON, and other states are left alone.
     */
    fun showLabel(show: Boolean) {
        if (show) {
            val hasLabel = !viewModel.propertyData.label.isNullOrBlank()
            when {
                markerState == MarkerState.INVISIBLE && hasLabel ->
                    applyMarkerState(MarkerState.LABEL)

                markerState == MarkerState.ICON && hasLabel ->
                    applyMarkerState(MarkerState.ICON_LABEL)
            }
        } else {
            when (markerState) {
                MarkerState.LABEL, MarkerState.LABEL_ONLY ->
                    applyMarkerState(MarkerState.INVISIBLE)
                MarkerState.ICON_LABEL ->
                    applyMarkerState(MarkerState.ICON)
                else -> {
                    // No op
                }
            }
        }

        // The bitmap is rendered here in the new state and cached. The queued updateIcon(true)
        // then sets it on the marker without rendering again.
        renderedBitmap = renderIcon()
        updateSizes(viewModel)

        updates[Updates.UPDATE_ICON] = { _, _ ->
            updateIcon(true)
        }
    }

    /**
     * When drawn is true, the cached bitmap is used if one exists; otherwise the icon is rendered
     * on the IO dispatcher. The marker is changed only on the main dispatcher. The cache is
     * cleared straight away, so each cached bitmap is used at most once.
     */
    fun updateIcon(drawn: Boolean) {
        val cached = if (drawn) renderedBitmap else null
        renderedBitmap = null
        CoroutineScope(ioDispatcher).launch {
            // render off the main thread, then apply the icon on the main thread
            val icon = cached ?: renderIcon()
            withContext(mainDispatcher) {
                mapMarker.safeApply {
                    setIcon(icon?.let { BitmapDescriptorFactory.fromBitmap(it) })
                    setAnchor(anchorOffset.first, anchorOffset.second)
                }
            }
        }
    }

    fun updateViewModel(viewModel: MPViewModel) {
        // The old model is kept so that every block below compares it field by field with the
        // incoming model. The new model is stored only at the end.
        val old = this.viewModel
        // ----------------------------------------------------------------------------------------------------
        // Create marker if there is one available now..
        // ----------------------------------------------------------------------------------------------------
        if (viewModel.propertyData.hasMarker() && mapMarker == null) {
            createMarkerOptions()

            updates[Updates.ADD_MARKER] = { _, map ->
                mapMarker = pendingMarkerOptions?.let { map.addMarker(it) }
                mapMarker?.tag = id
            }
        }

        // ----------------------------------------------------------------------------------------------------
        // Create polygon if there is one available now..
        // ----------------------------------------------------------------------------------------------------
        if (viewModel.propertyData.hasPolygon() && (old.anchor.floorIndex != polygonFloorIndex || viewModel.geometry != old.geometry)) {
            // The old polygons are removed on the main dispatcher. The rebuild below is queued
            // until doUpdate, so it reads the new model once this.viewModel has been replaced.
            CoroutineScope(mainDispatcher).launch {
                polygons.forEach { polygon -> polygon.remove() }
                polygons.clear()
            }
            pendingPolygonOptions.clear()

            // The options are built when doUpdate runs, and each polygon is added on the main
            // dispatcher. Polygons are added to the list only after the map creates them.
            updates[Updates.ADD_POLYGON] = { _, map ->
                createPolygonOptions()
                pendingPolygonOptions.forEach { polygonOptions ->
                    CoroutineScope(mainDispatcher).launch {
                        polygons.add(map.addPolygon(polygonOptions))
                    }
                }
            }

            // The floor index recorded here is the old anchor's floor index, so the next call
            // compares against it.
            polygonFloorIndex = old.anchor.floorIndex
        }

        // ----------------------------------------------------------------------------------------------------
        // Create 2D model if there is one available now..
        // ----------------------------------------------------------------------------------------------------
        if (viewModel.propertyData.model2DImageId != null && viewModel.propertyData.model2DImageId != old.propertyData.model2DImageId) {
            // This runs only when a non-null 2D image id differs from the previous one. The old
            // overlay is removed on the main dispatcher, and the new one is created when doUpdate
            // runs.
            CoroutineScope(mainDispatcher).launch {
                groundOverlay?.remove()
            }

            updates[Updates.ADD_GROUNDOVERLAY] = { _, map ->
                createOverlayOptions()

                pendingOverlayOptions?.let {
                    CoroutineScope(mainDispatcher).launch {
                        groundOverlay = map.addGroundOverlay(it)
                        groundOverlay?.tag = id
                    }
                }
            }
        }

        // ----------------------------------------------------------------------------------------------------
        // Update overlay visibility
        // ----------------------------------------------------------------------------------------------------
        if (viewModel.propertyData.isModel2DVisibility != old.propertyData.isModel2DVisibility) {
            // A change in overlay visibility is turned into a fixed show or hide action.
            if (viewModel.propertyData.isModel2DVisibility) {
                updates[Updates.OVERLAY_VISIBILITY] = { _, _ ->
                    groundOverlay?.isVisible = true
                }
            } else {
                updates[Updates.OVERLAY_VISIBILITY] = { _, _ ->
                    groundOverlay?.isVisible = false
                }
            }
        }
        // ----------------------------------------------------------------------------------------------------
        // Handle property changes:
        // ----------------------------------------------------------------------------------------------------
        /** iconId, iconOpacity or label changed -> redraw the icon with the new options */
        val hasNewIcon = viewModel.iconId != old.iconId
        // A new icon id, icon opacity, label or formatted label means the marker bitmap must be
        // drawn again. The label is measured again only when the label text itself changed.
        if (hasNewIcon
            || (viewModel.propertyData.iconOpacity != old.propertyData.iconOpacity)
            || (viewModel.propertyData.label != old.propertyData.label)
            || (viewModel.propertyData.formattedLabel != old.propertyData.formattedLabel)
        ) {
            if (viewModel.propertyData.label != old.propertyData.label || (viewModel.propertyData.formattedLabel != old.propertyData.formattedLabel)) {
                labelSize = calcLabelRect(viewModel)
            }

            updateSizes(viewModel)

            updates[Updates.UPDATE_ICON] = { _, _ ->
                updateIcon(false)
            }
        }

        /** Marker visibility */

        if ((viewModel.propertyData.isVisible != old.propertyData.isVisible) || viewModel.isSelected) {
            // A selected model is always shown, even when its visible flag has not changed.
            if (viewModel.propertyData.isVisible || viewModel.isSelected) {
                updates[Updates.ICON_VISIBILITY] = { _, _ ->
                    changeMarkerVisibility(true)
                }
            } else {
                updates[Updates.ICON_VISIBILITY] = { _, _ ->
                    changeMarkerVisibility(false)
                }
            }
        }

        /** Anchor changed */
        if (viewModel.anchor != old.anchor) {
            // The old anchor is captured now, because the action runs later when this.viewModel
            // already holds the new model.
            val oldAnchor = old.anchor
            updates[Updates.MARKER_ANCHOR] = { model, _ ->
                val anchor = model.anchor

                var animateFrom: MPPoint? = null
                if (positionAnimator.isRunning) {
                    // If a move animation is still running, it is stopped and the next animation
                    // starts from the marker's current map position. This avoids jumping back to
                    // the old anchor.
                    positionAnimator.run {
                        removeAllUpdateListeners()
                        cancel()
                        end()
                        animateFrom = safeAccess(mapMarker)?.position?.let { MPPoint(it.latitude, it.longitude) }
                    }
                }

                when {
                    // A change of floor moves the marker at once without animating. Otherwise the
                    // marker animates from where it is, or from the old anchor.
                    anchor.floorIndex != oldAnchor.floorIndex ->
                        mapMarker.safeApply { position = anchor.latLng.toLatLng() }

                    animateFrom != null ->
                        animatePosition(anchor.latLng.toLatLng(), animateFrom!!.latLng.toLatLng())

                    else ->
                        animatePosition(anchor.latLng.toLatLng(), oldAnchor.latLng.toLatLng())
                }
            }
        }

        // ----------------------------------------------------------------------------------------------------
        // Polygon property changes:
        // ----------------------------------------------------------------------------------------------------

        /** Visibility */
        if (viewModel.propertyData.isPolygonVisible != old.propertyData.isPolygonVisible) {
            // This fixed action replaces any AREA_VISIBILITY action queued earlier by
            // resetPolygon.
            if (viewModel.propertyData.isPolygonVisible) {
                updates[Updates.AREA_VISIBILITY] = { _, _ ->
                    polygons.forEach {
                        it.isVisible = true
                    }
                }
            } else {
                updates[Updates.AREA_VISIBILITY] = { _, _ ->
                    polygons.forEach {
                        it.isVisible = false
                    }
                }
            }
        }

        // Style changes are queued only while the polygons are visible. Each action reads colour
        // and opacity from the model passed in when doUpdate runs.
        if (viewModel.propertyData.isPolygonVisible) {
            /** Fill color */
            if (viewModel.propertyData.fillColor != old.propertyData.fillColor) {
                updates[Updates.AREA_FILL_COLOR] = { model, _ ->
                    polygons.forEach {
                        it.fillColor = Utils.getColorInt(
                            model.propertyData.fillColor,
                            model.propertyData.fillOpacity.toFloat()
                        )
                    }
                }
            }

            // This uses the same key as the fill colour action, so a change to both colour and
            // opacity leaves one action, and that action reads both values.
            if (viewModel.propertyData.fillOpacity != old.propertyData.fillOpacity) {
                updates[Updates.AREA_FILL_COLOR] = { model, _ ->
                    polygons.forEach {
                        it.fillColor = Utils.getColorInt(
                            model.propertyData.fillColor,
                            model.propertyData.fillOpacity.toFloat()
                        )
                    }
                }
            }

            /** Stroke color */
            if (viewModel.propertyData.strokeColor != old.propertyData.strokeColor) {
                updates[Updates.AREA_STROKE_COLOR] = { model, _ ->
                    polygons.forEach {
                        it.strokeColor = Utils.getColorInt(
                            model.propertyData.strokeColor,
                            model.propertyData.strokeOpacity.toFloat()
                        )
                    }
                }
            }

            // This shares the key with the stroke colour action, as the fill actions do.
            if (viewModel.propertyData.strokeOpacity != old.propertyData.strokeOpacity) {
                updates[Updates.AREA_STROKE_COLOR] = { model, _ ->
                    polygons.forEach {
                        it.strokeColor = Utils.getColorInt(
                            model.propertyData.strokeColor,
                            model.propertyData.strokeOpacity.toFloat()
                        )
                    }
                }
            }

            /** Stroke width */
            if (viewModel.propertyData.strokeWidth != old.propertyData.strokeWidth) {
                updates[Updates.AREA_STROKE_WIDTH] = { model, _ ->
                    polygons.forEach {
                        it.strokeWidth = model.propertyData.strokeWidth.toFloat()
                    }
                }
            }
        }

        // The new model is stored only after all comparisons. ICON_LABEL is then applied, and
        // applyMarkerState falls back from it to the richest state the new model's opacity and
        // label allow.
        this.viewModel = viewModel
        applyMarkerState(MarkerState.ICON_LABEL)
    }

    /**
     * This returns the marker bitmap for the current state and sets anchorOffset to match it. It
     * returns null when the model has no image, including in the label-only states.
     */
    internal fun renderIcon(): Bitmap? {
        val image = viewModel.image ?: return null

        return when (markerState) {
            // The icon and label are drawn side by side. The horizontal anchor is the icon's
            // centre as a fraction of the bitmap width, for example a 40-pixel icon in a 105-pixel
            // bitmap gives about 0.19.
            MarkerState.ICON_LABEL -> {
                val label = viewModel.propertyData.formattedLabel ?: viewModel.propertyData.label
                    ?: run {
                        // If there is no label, the state is set to ICON directly, without
                        // applyMarkerState, and rendering runs again. No visibility action is
                        // queued.
                        markerState = MarkerState.ICON
                        return renderIcon()
                    }
                // Icon and label
                val labelLabel = Utils.drawLabel(
                    label,
                    image,
                    viewModel.isShowLabelHalo,
                    viewModel.labelTextSize,
                    viewModel.labelColor,
                    viewModel.labelTypeface,
                    viewModel.propertyData.badgeWidth.toInt()
                )

                anchorOffset = Pair(
                    Utils.calculateMarkerAnchor(labelLabel.width, image.width, 0.5f),
                    0.5f
                )

                labelLabel
            }
            // An icon alone is returned unchanged and anchored at its centre.
            MarkerState.ICON -> {
                // Icon only
                anchorOffset = Pair(
                    0.5F,
                    0.5f
                )

                image
            }
            // If there is no label text at all, the state drops to INVISIBLE and the retry returns
            // null.
            MarkerState.LABEL, MarkerState.LABEL_ONLY -> {
                val label = viewModel.propertyData.formattedLabel ?: viewModel.propertyData.label
                    ?: run {
                        markerState = MarkerState.INVISIBLE
                        return renderIcon()
                    }
                // Label only
                val labelLabel = Utils.drawLabel(
                    label,
                    null,
                    viewModel.isShowLabelHalo,
                    viewModel.labelTextSize,
                    viewModel.labelColor,
                    viewModel.labelTypeface,
                    0
                )

                // For LABEL_ONLY the anchor is negative, so the bitmap starts to the right of the
                // point, leaving room where the icon would be. A plain LABEL is centred.
                anchorOffset = when (markerState) {
                    MarkerState.LABEL_ONLY ->
                        Pair(
                            -Utils.calculateMarkerAnchor(labelLabel.width, image.width, 0.5f),
                            0.5f
                        )

                    else -> Pair(0.5f, 0.5f)
                }

                labelLabel
            }
            MarkerState.INVISIBLE -> null
        }
    }

    // ----------------------------------------------------------------------------------------------------
    // Helper methods.
    // ----------------------------------------------------------------------------------------------------

    private val positionAnimator = ValueAnimator()

    /**
     * The marker moves over 1000 ms from start to target, interpolating by the animator's
     * fraction. For example, at fraction 0.5 the marker is at the interpolated midpoint. A
     * listener is added on each call, and only the anchor action removes them.
     */
    private fun animatePosition(targetLatLng: LatLng, startLatLng: LatLng) {
        positionAnimator.addUpdateListener { animator ->
            val fraction = animator.animatedFraction.toDouble()
            val newPosition = MPFastSphericalUtils.interpolate(
                startLatLng.toMPLatLng(),
                targetLatLng.toMPLatLng(),
                fraction
            )

            this@ViewState.mapMarker.safeApply { position = newPosition.toLatLng() }
        }
        positionAnimator.setFloatValues(0f, 1f)
        positionAnimator.duration = 1000
        positionAnimator.start()
    }

    /**
     * This requests a state but keeps only a state the model supports. ICON_LABEL falls back to
     * ICON or LABEL, and ICON, LABEL and LABEL_ONLY fall back to INVISIBLE when their icon opacity
     * or label is missing.
     */
    private fun applyMarkerState(state: MarkerState) {
        when (state) {
            // Entering INVISIBLE is the only state change here that queues a map action, namely
            // hiding the marker.
            MarkerState.INVISIBLE -> {
                markerState = MarkerState.INVISIBLE
                updates[Updates.ICON_VISIBILITY] = { _, _ ->
                    changeMarkerVisibility(false)
                }
            }
            MarkerState.LABEL_ONLY -> {
                if (!viewModel.propertyData.label.isNullOrBlank()) {
                    markerState = MarkerState.LABEL_ONLY
                } else {
                    applyMarkerState(MarkerState.INVISIBLE)
                }
            }
            MarkerState.ICON_LABEL -> {
                if (viewModel.propertyData.iconOpacity > 0.0 && !viewModel.propertyData.label.isNullOrBlank()) {
                    markerState = MarkerState.ICON_LABEL
                } else {
                    applyMarkerState(
                        if (viewModel.propertyData.iconOpacity > 0.0) MarkerState.ICON else MarkerState.LABEL
                    )
                }
            }
            MarkerState.ICON -> {
                if (viewModel.propertyData.iconOpacity > 0.0) {
                    markerState = MarkerState.ICON
                } else {
                    applyMarkerState(
                        MarkerState.INVISIBLE
                    )
                }
            }
            MarkerState.LABEL -> {
                if (!viewModel.propertyData.label.isNullOrBlank()) {
                    markerState = MarkerState.LABEL
                } else {
                    applyMarkerState(
                        MarkerState.INVISIBLE
                    )
                }
            }
        }
    }

    /**
     * The companion is named Utils, which is why the class refers to Utils.getColorInt and similar
     * calls.
     */
    companion object Utils {
        /**
         * The colour text is parsed and the opacity, from 0 to 1, becomes the alpha. For example,
         * "#FF0000" at 0.5 gives alpha 128 and 0x80FF0000. Parse failures, and opacities whose
         * rounded alpha falls outside 0..255, raise IllegalArgumentException and give 0.
         */
        fun getColorInt(color: String, opacity: Float): Int =
            try {
                setAlphaComponent(
                    android.graphics.Color.parseColor(
                        color
                    ),
                    (opacity.times(255)).roundToInt()
                )
            } catch (e: IllegalArgumentException) {
                // the color string could not be parsed
                if (MPDebugLog.isDeveloperMode()) {
                    MPDebugLog.LogE(
                        "ViewState",
                        "Was not able to parse color $color"
                    )
                }
                0
            }

        /**
         * When both values exist, the larger one is used. If only one is non-null, that one is
         * used, and if neither is, the result is 0.
         */
        fun maxOrZero(v1: Float?, v2: Float?): Float = if (v1 != null && v2 != null) max(v1, v2) else v1 ?: v2 ?: 0f
        /**
         * When both values exist, they are added. Otherwise the same null fallback as maxOrZero
         * applies.
         */
        fun plusCoerceValue(v1: Float?, v2: Float?): Float = if (v1 != null && v2 != null) v1 + v2 else v1 ?: v2 ?: 0f

        fun setAlphaComponent(color: Int, alpha: Int): Int {
            // The colour's RGB bits are kept and its top 8 bits are replaced by alpha. require
            // throws IllegalArgumentException for an alpha outside 0..255.
            require(alpha in 0..255) { "alpha must be between 0 and 255." }
            return (alpha shl 24) or (color.toInt() and 0x00FFFFFF)
        }

        /*
        Draws the label text, next to the icon if one is given, into a new bitmap
         */
        fun drawLabel(
            content: String,
            icon: Bitmap?,
            showHalo: Boolean,
            textSize: Int,
            textColor: String,
            typeface: Typeface,
            badgeWidth: Int
        ): Bitmap {
            // This draws the label, optionally after an icon, into a new ARGB_8888 bitmap. The
            // bitmap is sized to the text bounds plus a 5-pixel gap and the icon width.
            val paint = Paint()

            paint.alpha = 255
            // The text size goes through MapRenderer.getInPixels before it is applied.
            paint.textSize = MapRenderer.getInPixels(textSize).toFloat()
            // Color of the label text
            paint.color = Color.parseColor(textColor)
            paint.isFakeBoldText = true
            paint.isAntiAlias = true

            if (showHalo) {
                paint.setShadowLayer(5f, 0f, 0f, Color.WHITE)
            }

            paint.typeface = typeface
            // Color.parseColor above throws on an unparseable textColor. If parsing succeeds, the
            // colour is set again here with the alpha forced to 255.
            paint.color = getColorInt(textColor, 1f)

            val builder = StringBuilder()

            // Each line is trimmed of leading and trailing characters up to and including the
            // space character, and the newlines between lines are kept. For example, "  ab "
            // becomes "ab", and a line of only spaces becomes empty.
            content.split("\n").forEachIndexed { lineIndex, line ->
                var firstNonWhitespace = 0
                var lastNonWhitespace = line.length - 1

                // atStart is false while the scan skips leading whitespace from the left. Once a
                // visible character is found, later passes trim from the right end instead.
                var atStart = false
                for (index in 0..lastNonWhitespace) {
                    val lineToCheck = if (atStart) {
                        lastNonWhitespace
                    } else {
                        index
                    }
                    val isWhitespace = line[lineToCheck] <= ' '
                    if (atStart) {
                        if (isWhitespace) {
                            lastNonWhitespace--
                        } else {
                            break
                        }
                    } else {
                        if (isWhitespace) {
                            firstNonWhitespace++
                        } else {
                            atStart = true
                        }
                    }
                }
                builder.append(line.subSequence(firstNonWhitespace, lastNonWhitespace + 1).toString())
                if (lineIndex != content.split("\n").size - 1) {
                    builder.append("\n")
                }
            }

            val trimmedContent = builder.toString()

            // For multiline text, the widest line's bounds are used. getTextBounds returns a
            // rectangle relative to the baseline, so its top is negative.
            var labelRect = Rect()
            val lineBreakLabels = trimmedContent.split("\n")
            val multiline = lineBreakLabels.size > 1

            if (multiline) {
                for (lineBreakLabel in lineBreakLabels) {
                    val rect = Rect()
                    paint.getTextBounds(lineBreakLabel, 0, lineBreakLabel.length, rect)
                    if (rect.width() > labelRect.width()) {
                        labelRect = rect
                    }
                }
            } else {
                paint.getTextBounds(trimmedContent, 0, trimmedContent.length, labelRect)
            }

            // The width is 5 pixels plus the text width plus any icon width. The height is the
            // larger of the icon and text heights for a single line.
            val width = 5 + labelRect.width() + (icon?.width ?: 0)
            var height = if (icon != null) icon.height.coerceAtLeast(labelRect.height()) else labelRect.height()
            // This rectangle is the area to the right of the icon and its 5-pixel gap, where the
            // text is centred.
            var iconRect = Rect(if (icon != null) icon.width + 5 else 0, 0, width, height)

            // The line step is the font's ascent-to-descent height. Multiline height is the step
            // times the line count plus one descent, and never less than the icon height.
            val lineSpace = (paint.descent() - paint.ascent()).toInt()
            if (multiline && icon != null) {
                height = Math.max(icon.height, (lineSpace * lineBreakLabels.size) + paint.descent().toInt())
            } else if (multiline) {
                height = paint.descent().toInt() + (lineSpace * lineBreakLabels.size)
            }

            // A height of 0 would make Bitmap.createBitmap throw, so at least 1 pixel is used. The
            // width is always at least 5.
            val returnBitmap = Bitmap.createBitmap(width, if (height == 0) 1 else height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(returnBitmap)

            // These are the baseline coordinates that centre the text bounds in the text area. For
            // example, with a 40x40 icon and bounds 60 wide, from -15 to 5, the area is 45..105,
            // which gives x = 45 and y = 25.
            var x = iconRect.exactCenterX() - labelRect.exactCenterX()
            var y = iconRect.exactCenterY() - labelRect.exactCenterY()

            if (multiline) {
                trimmedContent.split("\n").forEachIndexed { index, line ->
                    canvas.drawText(line, x, y, paint)
                    if (index != lineBreakLabels.size) {
                        y += lineSpace
                    }
                }
            } else {
                // A single line is shifted left by half the badge width, using integer division,
                // so 7 gives 3.
                canvas.drawText(trimmedContent, x - badgeWidth / 2, y, paint)
            }

            if (icon != null) {
                canvas.drawBitmap(
                    icon,
                    0f,
                    if (multiline) (y / 2) - (iconRect.exactCenterY() - labelRect.exactCenterY()) else 0f,
                    paint
                )
            }

            return returnBitmap
        }

        /**
         * This is the horizontal anchor fraction that puts the icon's anchor point on the marker
         * position. For example, (40 * 0.5) / 105 is about 0.19, and an optional 5-pixel margin is
         * added before dividing.
         */
        fun calculateMarkerAnchor(markerSize: Int, iconSize: Int, anchor: Float, includeMargin: Boolean = false): Float {
            // optionally add a 5 px margin
            return (iconSize * anchor + if (includeMargin) 5 else 0) / markerSize
        }
    }

    /**
     * doUpdate runs queued actions in this declaration order, so objects are added before their
     * icon, visibility, anchor or colours are changed.
     */
    enum class Updates {
        ADD_MARKER,
        ADD_POLYGON,
        ADD_GROUNDOVERLAY,
        UPDATE_ICON,
        ICON_VISIBILITY,
        AREA_VISIBILITY,
        OVERLAY_VISIBILITY,
        MARKER_ANCHOR,
        AREA_FILL_COLOR,
        AREA_STROKE_COLOR,
        AREA_STROKE_WIDTH
    }
}
