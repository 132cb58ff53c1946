package com.quadarix.googlemaps

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.quadarix.core.MPClusterIconAdapter
import com.quadarix.core.MPFloorSelectorInterface
import com.quadarix.core.MPIMapConfig
import com.quadarix.core.models.IInfoWindowAdapter
import com.quadarix.core.models.MPIMapProvider
import com.quadarix.googlemaps.internal.MapProvider

/**
 * Google Maps binding of the core map configuration; instances come from Builder.build(), which
 * fills in the Google-backed map provider.
 */
open class MPMapConfig : MPIMapConfig() {

    /**
     * Every fluent setter is overridden only to narrow the return type to this Builder, so chained
     * calls keep access to build() returning MPMapConfig.
     */
    class Builder : MPIMapConfig.Builder {
        /**
         * Held until build() so the provider is created with the same map, key and style choice
         * given to the constructor.
         */
        private val googleMap: GoogleMap
        private val apiKey: String
        private val useDefaultStyle: Boolean

        /**
         * Constructs a builder
         *
         * @param activity Your app's activity
         * @param googleMap A reference to your GoogleMap instance
         * @param googleAPIKey Google API key
         * @param mapView Your Google map view object container
         * @param useDefaultQuadaRixStyle Whether to use the default QuadaRix map style (defaults to true)
         */
        constructor(activity: Activity, googleMap: GoogleMap, googleAPIKey: String, mapView: View, useDefaultQuadaRixStyle: Boolean = true) : this(activity as Context, googleMap, googleAPIKey, mapView, useDefaultQuadaRixStyle)

        /**
         * Constructs a builder
         *
         * @param context Your app's context
         * @param googleMap A reference to your GoogleMap instance
         * @param googleAPIKey Google API key
         * @param mapView Your Google map view object container
         * @param useDefaultQuadaRixStyle Whether to use the default QuadaRix map style (defaults to true)
         */
        constructor(context: Context, googleMap: GoogleMap, googleAPIKey: String, mapView: View, useDefaultQuadaRixStyle: Boolean = true) : super(context, mapView) {

            // Stored here rather than used at once because the provider is only created when
            // build() runs.
            this.googleMap = googleMap
            this.apiKey = googleAPIKey
            this.useDefaultStyle = useDefaultQuadaRixStyle
        }

        /**
         * Creates a new MapProvider on every call; mContext comes from the base builder, set by
         * the super constructor.
         */
        override fun buildProvider(): MPIMapProvider? {
            return MapProvider(googleMap, apiKey, mContext, useDefaultStyle)
        }

        override fun build(): MPMapConfig {
            // Must run before iBuild, which reads mMap into the config; skipping it leaves the
            // config without a map provider.
            mMap = this.buildProvider()
            val config = MPMapConfig()
            // The cast holds because iBuild is handed the MPMapConfig created just above.
            return iBuild(config) as MPMapConfig
        }

        /**
         * The cast to Builder holds because the base setter is called on this instance, which is a
         * Builder.
         */
        override fun setClusterIconAdapter(imageAdapter: MPClusterIconAdapter): Builder {
            return super.setClusterIconAdapter(imageAdapter) as Builder
        }

        override fun setFloorSelector(customFloorSelector: MPFloorSelectorInterface): Builder {
            return super.setFloorSelector(customFloorSelector) as Builder
        }

        override fun setInfoWindowAdapter(adapter: IInfoWindowAdapter): Builder {
            return super.setInfoWindowAdapter(adapter) as Builder
        }

        override fun setMapLabelFont(typeface: Typeface, color: String, showHalo: Boolean): Builder {
            return super.setMapLabelFont(typeface, color, showHalo) as Builder
        }

        override fun setMapLabelTextSize(textSize: Int): Builder {
            return super.setMapLabelTextSize(textSize) as Builder
        }

        override fun setShowFloorSelector(show: Boolean): Builder {
            return super.setShowFloorSelector(show) as Builder
        }

        override fun setShowInfoWindowOnLocationClicked(show: Boolean): Builder {
            return super.setShowInfoWindowOnLocationClicked(show) as Builder
        }

        override fun setShowUserPosition(show: Boolean): Builder {
            return super.setShowUserPosition(show) as Builder
        }

        override fun setTileFadeInEnabled(enableFadeIn: Boolean): Builder {
            return super.setTileFadeInEnabled(enableFadeIn) as Builder
        }
    }
}
