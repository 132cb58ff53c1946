/*
 * Draws a position marker and an accuracy circle on a GoogleMap and keeps them in step with
 * position updates and display rules. update stores the latest position in mCurrentPosition. On
 * the first call that has a usable point, update calls drawMarkerAndCircle, which builds marker
 * and circle options from that position and any stored display rule. If the rule's icon is
 * visible, the map objects are added in onMarkerIconReady after getIconAsync returns the bitmap;
 * otherwise they are added at once. Later updates move, resize and rotate the existing objects,
 * and updateDisplayRule restyles them only after the first draw.
 */
package com.quadarix.googlemaps.internal

import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.quadarix.core.MPDisplayRule
import com.quadarix.core.MPIPositionPresenter
import com.quadarix.core.MPPositionResultInterface
import com.quadarix.core.errors.MIError
import com.quadarix.googlemaps.converters.toLatLng

class PositionPresenter(private val mMap: GoogleMap) : MPIPositionPresenter {
    private var marker: Marker? = null
    private var circle: Circle? = null
    private var circleEnabled: Boolean = true
    /**
     * Set once drawMarkerAndCircle has a location; it gates the first draw in update and the
     * restyling in updateDisplayRule, and onMarkerIconReady only adds objects while it is true.
     */
    private var markerDrawn = false

    private var displayRule: MPDisplayRule? = null

    /**
     * drawMarkerAndCircle reads this, so it must be assigned first, which update does just before
     * calling it.
     */
    lateinit var mCurrentPosition: MPPositionResultInterface

    override fun destroy() {
        marker?.tag = null
        marker?.remove()
        marker = null

        circle?.remove()
    }

    override fun isVisible() = safeAccess(marker)?.isVisible ?: false

    override fun setMarkerOpacity(opacity: Float) {
        safeApply(marker) { alpha = opacity }
    }

    override fun setVisible(visible: Boolean) {
        safeAccess(marker)?.isVisible = visible
        // The circle follows the marker's visibility only while circleEnabled is true; otherwise
        // its visibility is left unchanged.
        if (circleEnabled) {
            circle?.isVisible = visible
        }
    }

    override fun update(
        newPosition: MPPositionResultInterface?,
        visibility: Boolean,
        opacity: Float
    ) {
        // A null position skips all geometry changes, but visibility and opacity are still applied
        // at the end.
        newPosition?.let {
            mCurrentPosition = it

            if (!markerDrawn) {
                drawMarkerAndCircle(visibility, opacity)
            }

            // If the position has no point or latLng, the marker and circle stay where they were.
            val latLng = it.point?.latLng?.let { l -> l.toLatLng() }
            latLng?.let { lng ->
                marker?.let { m ->
                    safeApply(m) { position = lng }
                }
                circle?.center = lng
            }

            if (circleEnabled) {
                // The radius is in metres and equals the reported accuracy, so an accuracy of 12.5
                // gives a 12.5 m circle.
                circle?.radius = it.accuracy.toDouble()
            }

            // Rotation changes only when a bearing is reported, so otherwise the last bearing
            // stays.
            if (it.hasBearing()) {
                marker?.let { m ->
                    safeApply(m) { rotation = it.bearing }
                }
            }
        }

        setVisible(visibility)
        setMarkerOpacity(opacity)
    }

    override fun updateDisplayRule(displayRule: MPDisplayRule?) {
        // A null rule is ignored and the previously stored rule stays.
        if (displayRule == null) {
            return
        }
        this.displayRule = displayRule
        // Before the first draw the rule is only stored, and drawMarkerAndCircle applies it later.
        if (!markerDrawn) {
            return
        }


        // Each of these three values is null when the circle already matches the rule, so only
        // changed properties are written; for example, a width of 2f on both sides gives null and
        // the write is skipped.
        val newWidth = when (circle?.strokeWidth) {
            displayRule.polygonStrokeWidth -> null
            else -> displayRule.polygonStrokeWidth
        }

        val newStrokeColorInt = when (circle?.strokeColor) {
            Utils.convertColorInt(
                displayRule.polygonStrokeColor,
                displayRule.polygonStrokeOpacity
            ) -> null
            else -> Utils.convertColorInt(
                displayRule.polygonStrokeColor,
                displayRule.polygonStrokeOpacity
            )
        }

        val newFillColorInt = when (circle?.fillColor) {
            Utils.convertColorInt(
                displayRule.polygonFillColor,
                displayRule.polygonFillOpacity
            ) -> null
            else -> Utils.convertColorInt(
                displayRule.polygonFillColor,
                displayRule.polygonFillOpacity
            )
        }

        // The icon and the circle style are applied together only when the icon loads without
        // error; on failure the circle keeps its previous style.
        displayRule.getIconAsync { bitmap, error ->
            if (bitmap != null && error == null) {
                safeApply(marker) { setIcon(BitmapDescriptorFactory.fromBitmap(bitmap)) }

                newWidth?.let {
                    circle?.strokeWidth = it
                }
                newStrokeColorInt?.let {
                    circle?.strokeColor = it
                }
                newFillColorInt?.let {
                    circle?.fillColor = it
                }
            }
        }
    }

    private fun drawMarkerAndCircle(
        visibility: Boolean,
        opacity: Float,
    ) {
        val markerLatLng = mCurrentPosition.run {
            point?.latLng?.toLatLng()
        }
        // Without a location nothing is added and markerDrawn stays false, so the next update
        // tries again.
        markerLatLng?.let {
            // A zIndex of 43000 keeps the marker above the circle at 42000, and the centre anchor
            // places the icon on the point.
            val markerOptions = MarkerOptions()
                .position(it)
                .zIndex(43000f)
                .flat(true)
                .visible(visibility)
                .alpha(opacity)
                .anchor(0.5f, 0.5f)

            // The circle starts hidden whenever circleEnabled is false, whatever visibility is
            // passed in.
            val circleOptions = CircleOptions()
                .center(it)
                .radius(mCurrentPosition.accuracy.toDouble())
                .visible(visibility && circleEnabled)
                .zIndex(42000f)


            // When true, the objects are added directly below; when false, onMarkerIconReady adds
            // them once the icon arrives.
            var waitingDisplayRule = false

            displayRule?.let {
                // Comparing to true treats a null isIconVisible like false.
                if (it.isIconVisible == true) {
                    it.getIconAsync { bitmap, error ->
                        onMarkerIconReady(
                            markerOptions,
                            this,
                            circleOptions,
                            bitmap,
                            error
                        )
                    }
                } else {
                    waitingDisplayRule = true
                }

                it.polygonStrokeWidth?.let { w ->
                    circleOptions.strokeWidth(w)
                }

                val strokeColor = it.polygonStrokeColor
                val strokeOpacity = it.polygonStrokeOpacity
                // Stroke colour needs both colour and opacity, while fill colour below needs only
                // a colour and passes the opacity on as it is.
                if (strokeColor != null && strokeOpacity != null) {
                    Utils.convertColorInt(strokeColor, strokeOpacity)?.let { colorInt ->
                        circleOptions.strokeColor(colorInt)
                    }
                }

                it.polygonFillColor?.let { fc ->
                    Utils.convertColorInt(fc, it.polygonFillOpacity)?.let { colorInt ->
                        circleOptions.fillColor(colorInt)
                    }
                }
            } ?: run {
                waitingDisplayRule = true
            }

            if (waitingDisplayRule) {
                marker = mMap.addMarker(markerOptions)
                marker?.tag = "-<MIBD>-"
                circle = mMap.addCircle(circleOptions)
            }
            // This is set on both paths, and onMarkerIconReady checks it before adding anything.
            markerDrawn = true
        }
    }

    companion object {
        private fun onMarkerIconReady(
            markerOptions: MarkerOptions,
            presenter: PositionPresenter,
            circleOptions: CircleOptions,
            bitmap: Bitmap?,
            error: MIError?
        ) {
            // A null bitmap is passed to the options as a null icon.
            markerOptions.icon(bitmap?.let { b ->
                BitmapDescriptorFactory.fromBitmap(b)
            })
            // The marker is only added here once the initial draw has been completed
            if (presenter.markerDrawn) {
                // The circle is added here together with the marker, so both appear at the same
                // time as the icon.
                presenter.marker = presenter.mMap.addMarker(markerOptions)
                presenter.marker?.tag = "-<MIBD>-"

                presenter.circle = presenter.mMap.addCircle(circleOptions)
            }
        }
    }
}
