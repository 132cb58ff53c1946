package com.quadarix.mapbox

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import com.mapbox.maps.MapView
import com.mapbox.maps.MapboxMap
import com.quadarix.core.MPClusterIconAdapter
import com.quadarix.core.MPFloorSelectorInterface
import com.quadarix.core.MPIMapConfig
import com.quadarix.core.models.IInfoWindowAdapter
import com.quadarix.core.models.MPIMapProvider
import com.quadarix.mapbox.internal.MapProvider

/**
 * Mapbox binding of the core map configuration; instances come from Builder.build(), which fills
 * in the Mapbox-backed map provider.
 */
open class MPMapConfig : MPIMapConfig() {

    /**
     * Every fluent setter is overridden only to narrow the return type to this Builder, so chained
     * calls keep access to build() returning MPMapConfig.
     */
    class Builder : MPIMapConfig.Builder {
        /**
         * Held until build() so the provider is created with the same map, view, key and style
         * choice given to the constructor.
         */
        private val mapboxMap: MapboxMap
        private val mapboxMapView: MapView
        private val apiKey: String
        private val useDefaultStyle: Boolean

        /**
         * Constructs a builder
         *
         * @param activity Your app's activity
         * @param mapboxMap A reference to your MapboxMap instance
         * @param mapboxPublicKey Mapbox public access token
         * @param mapView Your Mapbox map view
         * @param useDefaultQuadaRixStyle Whether to use the default QuadaRix map style (defaults to true)
         */
        constructor(activity: Activity, mapboxMap: MapboxMap, mapboxPublicKey: String, mapView: MapView, useDefaultQuadaRixStyle: Boolean = true) : this(activity as Context, mapboxMap, mapboxPublicKey, mapView, useDefaultQuadaRixStyle)

        /**
         * Constructs a builder
         *
         * @param context Your app's context
         * @param mapboxMap A reference to your MapboxMap instance
         * @param mapboxPublicKey Mapbox public access token
         * @param mapView Your Mapbox map view
         * @param useDefaultQuadaRixStyle Whether to use the default QuadaRix map style (defaults to true)
         */
        constructor(context: Context, mapboxMap: MapboxMap, mapboxPublicKey: String, mapView: MapView, useDefaultQuadaRixStyle: Boolean = true) : super(context, mapView) {
            // The super constructor has already run, so mContext and the base view are set before
            // these fields.
            this.mapboxMap = mapboxMap
            this.mapboxMapView = mapView
            this.apiKey = mapboxPublicKey
            this.useDefaultStyle = useDefaultQuadaRixStyle
        }

        /**
         * Creates a new MapProvider on every call; mContext comes from the base builder, set by
         * the super constructor.
         */
        override fun buildProvider(): MPIMapProvider? {
            // In the Activity overload, mContext is that activity, passed on as a Context.
            return MapProvider(mapboxMap, mapboxMapView, mContext, apiKey, useDefaultStyle)
        }

        /**
         * Each call makes a new provider and a new config. Two calls give two providers over the
         * same map and view.
         */
        override fun build(): MPMapConfig {
            // Must run before iBuild, which reads mMap into the config.
            mMap = this.buildProvider()
            // Created as the Mapbox subtype so that the result of iBuild can be cast back to
            // MPMapConfig.
            val config = MPMapConfig()
            // The `as` cast throws ClassCastException if iBuild returns anything other than an
            // MPMapConfig.
            return iBuild(config) as MPMapConfig
        }

        /**
         * The cast depends on the base setter returning this same builder instance. Otherwise it
         * throws ClassCastException. The same holds for every setter below.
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

        /**
         * Font, label color and halo are set together in one call. The color is passed on as the
         * given string.
         */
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
