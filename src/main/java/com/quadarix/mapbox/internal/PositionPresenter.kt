/*
 * Draws a device position on a Mapbox style as a center point plus an accuracy circle, by pushing
 * geometry into two GeoJSON sources and adjusting layers looked up by fixed ids. Every style
 * change runs inside the map's getStyle callback and is skipped when the provider has no map.
 * update is the main entry: it stores the position, creates the sources on first use, moves the
 * center, resizes the circle from accuracy, rotates by bearing, then reapplies visibility and
 * opacity. Display rules restyle the circle and register its center icon once the sources exist,
 * and destroy removes the sources and icon. No layer is created here, so layer calls only take
 * effect if layers with those ids already exist in the style.
 */
package com.quadarix.mapbox.internal

import android.graphics.Bitmap
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.maps.Style
import com.mapbox.maps.extension.style.layers.generated.CircleLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.quadarix.core.MPDisplayRule
import com.quadarix.core.MPIPositionPresenter
import com.quadarix.core.MPPositionResultInterface
import com.quadarix.core.errors.MIError
import com.quadarix.mapbox.converters.toPoint
import kotlin.math.cos

internal class PositionPresenter constructor(private val mMapboxMap: MapProvider) :
    MPIPositionPresenter {

    /**
     * Assigned by update before applyCurrentPosition reads it; being lateinit, reading it before
     * the first non-null update throws.
     */
    private lateinit var mCurrentPosition: MPPositionResultInterface
    /**
     * Remembered icon opacity; setVisible(false) writes 0 to the layer without touching this
     * value, so isVisible reports this field rather than the last visibility call.
     */
    private var markerOpacity: Double = 1.0
    private var displayRule: MPDisplayRule? = null
    /**
     * Turns true only when applyCurrentPosition sees a position that has a point; until then every
     * update retries it and updateDisplayRule only stores the rule.
     */
    private var sourcesAdded = false

    /**
     * Never changed in this class, so setVisible also toggles the circle layer every time.
     */
    private var applyVisibility = true
    /**
     * Accuracy of the latest position with a point, read by updateCircleSize to size the circle.
     */
    private var accuracy: Double = 0.0

    /**
     * Only the two sources and the icon image are removed; layers are left in the style.
     */
    override fun destroy() {
        mMapboxMap.map?.getStyle { safeStyle ->
            removeCircleSourcesAndIcon(safeStyle)
        }
    }

    override fun isVisible(): Boolean {
        return markerOpacity > 0
    }

    override fun setMarkerOpacity(opacity: Float) {
        markerOpacity = opacity.toDouble()
        setPoiOpacity(markerOpacity)
    }

    override fun setVisible(visible: Boolean) {
        setPoiOpacity(if (visible) markerOpacity else 0.0)
        if (applyVisibility) {
            setCircleVisible(visible)
        }
    }

    override fun update(newPosition: MPPositionResultInterface?, visibility: Boolean, opacity: Float) {
        if (newPosition != null) {
            // Stored before applyCurrentPosition runs, because that method reads the field instead
            // of taking a parameter.
            mCurrentPosition = newPosition
            if (!sourcesAdded) {
                applyCurrentPosition()
            }

            newPosition.point?.latLng?.toPoint()?.let {
                // Must be set before updateCircleCenter, since updateCircleSize reads this field
                // rather than the position.
                accuracy = newPosition.accuracy.toDouble()
                updateCircleCenter(
                    it
                )
            }

            if (newPosition.hasBearing()) {
                setPoiRotation(newPosition.bearing.toDouble())
            }
        }

        // Visibility and opacity are reapplied even when newPosition is null.
        setVisible(visibility)
        setMarkerOpacity(opacity)
    }

    override fun updateDisplayRule(displayRule: MPDisplayRule?) {
        // A null rule leaves the previously stored rule in place.
        if (displayRule == null) {
            return
        }
        this.displayRule = displayRule
        if (sourcesAdded) {
            // Colors are applied inside the callback even when no bitmap arrives, so a failed icon
            // load still restyles the circle.
            displayRule.getIconAsync { bitmap: Bitmap?, _: MIError? ->
                bitmap?.let {
                    addCircleIcon(
                        it
                    )
                }
                applyCircleColors(displayRule)
            }
        }
    }

    private fun applyCurrentPosition() {
        val position: Point? = mCurrentPosition.point?.latLng?.toPoint()
        // addCircleSources skips sources that already exist, so repeated calls while no point is
        // available are harmless.
        mMapboxMap.map?.getStyle { style ->
            addCircleSources(style)
        }

        position?.let { point ->
            displayRule?.let {
                // Applied with fallback defaults only on this first setup; later rules go through
                // applyCircleColors.
                applyDisplayRule(it)
            }

            updateCircleSize(point)
            sourcesAdded = true
        }
    }

    private fun setPoiOpacity(opacity: Double) {
        mMapboxMap.map?.getStyle { style ->
            applyPoiOpacity(opacity, style)
        }
    }

    private fun applyPoiOpacity(opacity: Double, style: Style) {
        (style.getLayer("PositioningPoiLayer") as SymbolLayer?)?.iconOpacity(opacity)
    }

    private fun updateCircleCenter(point: Point) {
        mMapboxMap.map?.getStyle { style ->
            updateCenterSource(point, style)
        }
        updateCircleSize(point)
    }

    private fun applyCircleColors(displayRule: MPDisplayRule) {
        mMapboxMap.map?.getStyle { style ->
            applyCircleColorsToStyle(displayRule, style)
        }
    }

    /**
     * Unlike applyDefaultCircleStyle, this only overrides the color and opacity the rule actually
     * sets and touches no stroke settings.
     */
    private fun applyCircleColorsToStyle(displayRule: MPDisplayRule, style: Style) {
        (style.getLayer("PositioningCircleLayer") as CircleLayer?)?.let { circleLayer ->
            if (displayRule.polygonFillColor != null) {
                circleLayer.circleColor(displayRule.polygonFillColor!!)
            }
            if (displayRule.polygonFillOpacity != null) {
                circleLayer.circleOpacity(displayRule.polygonFillOpacity!!.toDouble())
            }
        }
    }

    private fun addCircleSources(style: Style) {
        if (!style.styleSourceExists("CIRCLE_CENTER_SOURCE_ID")) {
            // Both sources start with no data; geometry arrives later through updateCenterSource
            // and updateFillSource.
            style.addSource(geoJsonSource("CIRCLE_CENTER_SOURCE_ID") {

            })
        }

        if (!style.styleSourceExists("CIRCLE_FILL_SOURCE_ID")) {
            style.addSource(geoJsonSource("CIRCLE_FILL_SOURCE_ID") {

            })
        }
    }

    private fun addCircleIcon(icon: Bitmap) {
        mMapboxMap.map?.getStyle { style ->
            addIconImage(icon, style)
        }
    }

    private fun addIconImage(icon: Bitmap, style: Style) {
        style.addImage("CIRCLE_CENTER_ICON_ID", icon)
    }

    private fun setPoiRotation(rotation: Double) {
        mMapboxMap.map?.getStyle { style ->
            applyPoiRotation(rotation, style)
        }
    }

    private fun applyPoiRotation(rotation: Double, style: Style) {
        (style.getLayer("PositioningPoiLayer") as SymbolLayer?)?.iconRotate(rotation)
    }

    private fun updateCenterSource(circleCenter: Point, loadedStyle: Style) {
        loadedStyle.getSourceAs<GeoJsonSource>("CIRCLE_CENTER_SOURCE_ID")?.geometry(circleCenter)
    }

    private fun updateCircleSize(centerCircle: Point) {
        // Accuracy radius scaled by latitude into the circle size used by the fill layer
        val circleSize = accuracy / (cos(Math.toRadians(centerCircle.latitude())) * 0.019)

        val feature = Feature.fromGeometry(centerCircle)
        // The size travels as the circleSize property of a point feature that replaces the fill
        // source's whole data.
        feature.addNumberProperty("circleSize", circleSize)

        mMapboxMap.map?.getStyle { style ->
            updateFillSource(feature, style)
        }
    }

    private fun updateFillSource(feature: Feature, style: Style) {
        style.getSourceAs<GeoJsonSource>("CIRCLE_FILL_SOURCE_ID")?.data(feature.toJson())
    }

    private fun setCircleVisible(visible: Boolean) {
        mMapboxMap.map?.getStyle { style ->
            applyCircleVisibility(visible, style)
        }
    }

    private fun applyCircleVisibility(visible: Boolean, style: Style) {
        (style.getLayer("PositioningCircleLayer") as CircleLayer?)?.visibility(if (visible) Visibility.VISIBLE else Visibility.NONE)
    }

    private fun applyDisplayRule(displayRule: MPDisplayRule) {
        mMapboxMap.map?.getStyle { style ->
            applyDefaultCircleStyle(displayRule, style)
        }
    }

    /**
     * Any field the rule leaves null falls back to the defaults below, so the circle always gets a
     * complete style.
     */
    private fun applyDefaultCircleStyle(
        displayRule: MPDisplayRule,
        style: Style
    ) {
        val circleLayer = style.getLayer("PositioningCircleLayer") as CircleLayer?
        circleLayer?.circleColor(
            displayRule.polygonFillColor ?: "#99A6FF"
        )
        circleLayer?.circleOpacity(
            displayRule.polygonFillOpacity?.toDouble() ?: 0.25
        )
        circleLayer?.circleStrokeColor(
            displayRule.polygonStrokeColor ?: "#99A6FF"
        )
        circleLayer?.circleStrokeWidth(
            displayRule.polygonStrokeWidth?.toDouble() ?: 2.0
        )
        circleLayer?.circleStrokeOpacity(
            displayRule.polygonStrokeOpacity?.toDouble() ?: 0.5
        )
    }

    private fun removeCircleSourcesAndIcon(style: Style) {
        // These ids must match the ones used in addCircleSources and addIconImage, or stale
        // sources and images stay behind.
        style.removeStyleSource("CIRCLE_CENTER_SOURCE_ID")
        style.removeStyleSource("CIRCLE_FILL_SOURCE_ID")
        style.removeStyleImage("CIRCLE_CENTER_ICON_ID")
    }
}
