/*
 * Draws view-model geometry onto a Mapbox map by keeping a fixed stack of style layers, each fed
 * from a GeoJSON source that is rebuilt on every render. Once the style loads, setStyle adds the
 * layers in bottom-to-top order. renderViewModels then turns the view models into point, polygon,
 * wall and extrusion features and pushes them into their sources on the main dispatcher. It then
 * syncs style images and finally redraws the selection. Within this class, the set of image ids on
 * the style is shared between that sync and the unused-image listener, and each read or write of
 * it goes through imageLock.
 */
package com.quadarix.mapbox.internal

import android.content.res.Resources
import android.graphics.Color
import com.google.gson.Gson
import com.mapbox.bindgen.Expected
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Geometry
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.QueriedFeature
import com.mapbox.maps.SourceQueryOptions
import com.mapbox.maps.Style
import com.mapbox.maps.extension.observable.eventdata.StyleImageUnusedEventData
import com.mapbox.maps.extension.style.expressions.dsl.generated.get
import com.mapbox.maps.extension.style.expressions.dsl.generated.eq
import com.mapbox.maps.extension.style.expressions.dsl.generated.interpolate
import com.mapbox.maps.extension.style.expressions.dsl.generated.literal
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.Layer
import com.mapbox.maps.extension.style.layers.addLayer
import com.mapbox.maps.extension.style.layers.addLayerAbove
import com.mapbox.maps.extension.style.layers.getLayer
import com.mapbox.maps.extension.style.layers.generated.CircleLayer
import com.mapbox.maps.extension.style.layers.generated.FillExtrusionLayer
import com.mapbox.maps.extension.style.layers.generated.FillLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.CirclePitchScale
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor
import com.mapbox.maps.extension.style.layers.properties.generated.IconPitchAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.IconRotationAlignment
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin
import com.mapbox.maps.extension.style.layers.properties.generated.TextJustify
import com.mapbox.maps.extension.style.sources.addSource
import com.mapbox.maps.extension.style.sources.getSourceAs
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.mapbox.maps.extension.style.sources.generated.geoJsonSource
import com.quadarix.core.MPLocation
import com.quadarix.core.MPMapRendererConfig
import com.quadarix.core.MPMultiPolygonGeometry
import com.quadarix.core.MPPolygonGeometry
import com.quadarix.core.MPViewModel
import com.quadarix.core.QuadaRix
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * Renders the QuadaRix geometries to a Mapbox map.
 */
internal class MapRenderer(
    internal val mapboxMap: MapboxMap,
    private val mProvider: MapProvider,
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,  // Needed for Mapbox calls
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default,
) {

    private var current2dMarkerImages: HashSet<String?> = hashSetOf()

    // Ids of the images currently added to the style
    internal var currentImageIds = HashSet<String>()
    /**
     * Guards currentImageIds, which is changed both from the unused-image listener's coroutine and
     * from syncStyleImages; the code holds it only around set operations and makes its Mapbox
     * calls outside it.
     */
    internal val imageLock = Object()

    init {
        // getStyle with a callback runs setStyle once the style is loaded, so the layers exist
        // only after that; until then selectedFillLayer and selectedLineLayer stay null.
        mapboxMap.getStyle { setStyle(it) }
        // When Mapbox reports an image id it no longer uses, onStyleImageUnused drops it from both
        // the tracking set and the style, so a later syncStyleImages sees it as missing and adds
        // it again if a view model still needs it.
        mapboxMap.addOnStyleImageUnusedListener { event ->
            onStyleImageUnused(event)
        }
    }

    /**
     * Last collection of point and polygon features written to MIGeoJsonSource; replaced on each
     * renderViewModels call and null before the first one.
     */
    internal var mCurrentFeatureCollection: FeatureCollection? = null
    /**
     * Stored by renderViewModels; renderSelectedLocation returns at once while it is null, since
     * the selection colors come from it.
     */
    private var rendererConfig: MPMapRendererConfig? = null

    private fun onStyleImageUnused(data: StyleImageUnusedEventData) {
        // The removal runs as a new coroutine on mainDispatcher, so it happens after the listener
        // returns rather than inside the callback.
        CoroutineScope(mainDispatcher).launch {
            synchronized(imageLock) {
                // Untracking the id means syncStyleImages will treat it as absent and re-add the
                // image instead of assuming it is still on the style.
                currentImageIds.remove(data.id)
            }
            mapboxMap.getStyle()?.removeStyleImage(data.id)
        }
    }

    /**
     * Kept as fields, unlike the other layers, because applySelectionStyle recolors these two and
     * re-adds them after removeSelectionLayers has taken them off the style.
     */
    private var selectedFillLayer: FillLayer? = null
    private var selectedLineLayer: LineLayer? = null

    /**
     * Adds the layers used by the renderer to the style, unless they already exist.
     */
    private fun setStyle(style: Style) {
        // Each later layer is placed with addLayerAbove naming the one before it, so these blocks
        // must stay in this order. The resulting bottom-to-top stack is: base, area fill, area
        // line, selection fill and line, 2D models, extrusions, walls, animated route, POIs, route
        // markers, positioning circle and positioning icon. The styleLayerExists checks let
        // setStyle run again on the same style without duplicating layers.
        val baseLayer: Layer = LineLayer(MapProvider.uuid.toString(), "notImportant")
        if (!style.styleLayerExists(baseLayer.layerId)) {
            style.addLayer(baseLayer)
        }

        // Fill color and opacity are read per feature from fillColor and fillOpacity, which
        // createPolygonFeatureFromViewModel sets.
        val areaFillLayer = FillLayer("areaFillLayer", "MIGeoJsonSource")
        areaFillLayer.fillColor(get { literal("fillColor") })
        areaFillLayer.fillOpacity(get { literal("fillOpacity") })
        if (!style.styleLayerExists(areaFillLayer.layerId)) {
            style.addLayer(areaFillLayer)
        }

        val areaLineLayer = LineLayer("areaLineLayer", "MIGeoJsonSource")
        // strokeWidth arrives already divided by screen density in
        // createPolygonFeatureFromViewModel; sortKey orders overlapping outlines.
        areaLineLayer.lineColor(get { literal("strokeColor") })
        areaLineLayer.lineWidth(get { literal("strokeWidth") })
        areaLineLayer.lineOpacity(get { literal("strokeOpacity") })
        areaLineLayer.lineSortKey(get { literal("sortKey") })
        areaLineLayer.lineJoin(LineJoin.ROUND)
        if (!style.styleLayerExists(areaLineLayer.layerId)) {
            style.addLayerAbove(areaLineLayer, "areaFillLayer")
        }

        // The selection layers read selectionGeoJsonSource, which exists only after
        // applySelectionStyle first adds it; their color and width are also set there from the
        // selection display rule.
        selectedFillLayer = FillLayer("selectedFillLayer", "selectionGeoJsonSource")
        if (!style.styleLayerExists(selectedFillLayer!!.layerId)) {
            style.addLayerAbove(selectedFillLayer!!, "areaLineLayer")
        }

        selectedLineLayer = LineLayer("selectedLineLayer", "selectionGeoJsonSource")
        if (!style.styleLayerExists(selectedLineLayer!!.layerId)) {
            style.addLayerAbove(selectedLineLayer!!, "selectedFillLayer")
        }

        // Draws the image named by model2DImageId, rotated by model2DBearing in map space and
        // pitched with the map; placement collisions and overlap are ignored, so no model hides
        // another by collision.
        val model2DLayer = SymbolLayer("model2DLayer", "MIGeoJsonSource")
        model2DLayer.iconImage(Expression.image { get { literal("model2DImageId") } })
        model2DLayer.iconOptional(false)
        model2DLayer.iconIgnorePlacement(true)
        model2DLayer.symbolSortKey(get { literal("sortKey") })
        model2DLayer.iconAllowOverlap(true)
        model2DLayer.iconRotate(get { literal("model2DBearing") })
        model2DLayer.iconRotationAlignment(IconRotationAlignment.MAP)
        // Size doubles with each zoom level: model2DScale is the size at zoom 22, and the zoom-0
        // stop is model2DScale * 2^-22. For model2DScale 1.0 the icon is drawn at 0.5 at zoom 21
        // and at 0.25 at zoom 20.
        model2DLayer.iconSize(interpolate {
            exponential { literal(2.0) }
            zoom()
            stop {
                literal(0.0)
                product {
                    get { literal("model2DScale") }
                    literal(zoom22Scale)
                }
            }
            stop {
                literal(22.0)
                get { literal("model2DScale") }
            }
        })
        model2DLayer.iconOpacity(1.0)
        model2DLayer.iconPitchAlignment(IconPitchAlignment.MAP)
        if (!style.styleLayerExists(model2DLayer.layerId)) {
            style.addLayerAbove(model2DLayer, "selectedLineLayer")
        }

        val extrusionLayer = FillExtrusionLayer("extrusionLayer", "extrusionSource")
        // Only features whose type property is "extrusion" draw here; renderViewModels sets that
        // value on each feature it writes to extrusionSource.
        extrusionLayer.filter(Expression.eq(get("type"), literal("extrusion")))
        extrusionLayer.fillExtrusionColor(get { literal("color") })
        extrusionLayer.fillExtrusionHeight(get { literal("height") })
        if (!style.styleLayerExists(extrusionLayer.layerId)) {
            style.addLayerAbove(extrusionLayer, "model2DLayer")
        }

        val wallLayer = FillExtrusionLayer("wallLayer", "wallSource")
        // Only features typed "wall" draw here, matching the property renderViewModels puts on
        // each wall feature.
        wallLayer.filter(Expression.eq(get("type"), literal("wall")))
        wallLayer.fillExtrusionColor(get { literal("color") })
        wallLayer.fillExtrusionHeight(get { literal("height") })
        if (!style.styleLayerExists(wallLayer.layerId)) {
            style.addLayerAbove(wallLayer, "extrusionLayer")
        }

        val animatedRouteLayer = LineLayer("animatedRouteLayer", "ROUTE_ANIMATED_POLYLINE_GEOJSON_SOURCE")
        // A fixed 5-wide rounded line; unlike the other layers, no property here is read from the
        // features.
        animatedRouteLayer.lineWidth(5.0)
        animatedRouteLayer.lineJoin(LineJoin.ROUND)
        animatedRouteLayer.lineCap(LineCap.ROUND)
        if (!style.styleLayerExists(animatedRouteLayer.layerId)) {
            style.addLayerAbove(animatedRouteLayer, "wallLayer")
        }

        val poiLayer = SymbolLayer("poiLayer", "MIGeoJsonSource")
        // Icon and label come from the feature's iconId, label, labelTextSize, labelTextColor and
        // labelAnchor properties; features without them show no icon or text.
        poiLayer.iconImage(Expression.image { get { literal("iconId") } })
        poiLayer.iconOpacity(get { literal("iconOpacity") })
        poiLayer.textField(get { literal("label") })
        poiLayer.textSize(get { literal("labelTextSize") })
        // The halo is drawn only when labelShowHalo equals the string "true". Its blur and width
        // are labelTextSize / 20, so a 20px label gets a 1px halo.
        poiLayer.textHaloBlur(
            Expression.match(
                get("labelShowHalo"),
                literal("true"),
                Expression.division {
                    get { literal("labelTextSize") }
                    literal(HALO_SIZE_FACTOR)
                },
                literal(0)
            )
        )
        poiLayer.textHaloWidth(
            Expression.match(
                get("labelShowHalo"),
                literal("true"),
                Expression.division {
                    get { literal("labelTextSize") }
                    literal(HALO_SIZE_FACTOR)
                },
                literal(0)
            )
        )
        // The halo color is fixed white; only its size depends on the feature.
        poiLayer.textHaloColor(literal("#ffffff"))
        poiLayer.textColor(get { literal("labelTextColor") })
        poiLayer.symbolSortKey(get { literal("sortKey") })
        // A very large max width keeps labels from wrapping onto several lines.
        poiLayer.textMaxWidth(99999999.0)
        poiLayer.textAnchor(get { literal("labelAnchor") })
        poiLayer.textJustify(TextJustify.LEFT)
        // A centered label sits on the point; any other anchor shifts the text 1 em along x, so a
        // label anchored left starts one em to the right of the point.
        poiLayer.textOffset(
            Expression.match(
                get("labelAnchor"),
                literal("center"),
                literal(listOf(0.0, 0.0)),
                literal(listOf(1.0, 0.0))
            )
        )
        if (!style.styleLayerExists(poiLayer.layerId)) {
            style.addLayerAbove(poiLayer, "animatedRouteLayer")
        }

        // Route markers are anchored at the icon's left edge and may overlap other symbols; their
        // image comes from iconId in MIRouteMarkerSource.
        val routeMarkerLayer = SymbolLayer("routeMarkerLayer", "MIRouteMarkerSource")
        routeMarkerLayer.iconImage(Expression.image { get { literal("iconId") } })
        routeMarkerLayer.iconOptional(false)
        routeMarkerLayer.iconAnchor(IconAnchor.LEFT)
        routeMarkerLayer.iconAllowOverlap(true)
        if (!style.styleLayerExists(routeMarkerLayer.layerId)) {
            style.addLayerAbove(routeMarkerLayer, "poiLayer")
        }

        val positioningCircleLayer = CircleLayer("PositioningCircleLayer", "CIRCLE_FILL_SOURCE_ID")
        // The positioning radius uses the same 2^-22 curve as the 2D models, so "circleSize" is the
        // size at zoom 22 and the circle keeps its ground size as the zoom changes.
        positioningCircleLayer.circleRadius(interpolate {
            exponential { literal(2.0) }
            zoom()
            stop {
                literal(0.0)
                product {
                    get { literal("circleSize") }
                    literal(zoom22Scale)
                }
            }
            stop {
                literal(22.0)
                get { literal("circleSize") }
            }
        })
        // MAP pitch alignment and scale lay the circle flat on the map and shrink it with distance
        // under tilt, matching the ground-sized radius above.
        positioningCircleLayer.circlePitchAlignment(CirclePitchAlignment.MAP)
        positioningCircleLayer.circlePitchScale(CirclePitchScale.MAP)
        if (!style.styleLayerExists(positioningCircleLayer.layerId)) {
            style.addLayerAbove(positioningCircleLayer, "routeMarkerLayer")
        }

        val positioningPoiLayer = SymbolLayer("PositioningPoiLayer", "CIRCLE_CENTER_SOURCE_ID")
        positioningPoiLayer.iconRotationAlignment(IconRotationAlignment.MAP)
        // Uses one fixed image id for the center point, not a per-feature image.
        positioningPoiLayer.iconImage("CIRCLE_CENTER_ICON_ID")
        if (!style.styleLayerExists(positioningPoiLayer.layerId)) {
            style.addLayerAbove(positioningPoiLayer, "PositioningCircleLayer")
        }
    }

    /**
     * Draws or clears the selection outline for mProvider.selectedLocation and then opens the info
     * window for its POI. renderViewModels passes false when no view model has the selected id,
     * which clears the selection layers and returns before any lookup.
     */
    internal suspend fun renderSelectedLocation(shouldSelectedLocationBeRendered: Boolean) {
        val localRendererConfig = this.rendererConfig ?: return

        if (!shouldSelectedLocationBeRendered) {
            mapboxMap.getStyle { removeSelectionLayers(it) }
            return
        }

        val selectedLocationPair = mProvider.selectedLocation
        val location: MPLocation? = QuadaRix.getLocationById(selectedLocationPair?.first)

        // Update the selection geometry and style
        var selectionGeoJSON: String? = null

        // Only an MPPolygonGeometry gets a selection outline; any other geometry, or a missing
        // location, clears the selection layers instead.
        if (location?.geometry != null && location.geometry is MPPolygonGeometry) {
            // Update the selection polygon to the styled one
            val polygonGeometry = location.geometry as MPPolygonGeometry
            // The GeoJSON conversion runs on defaultDispatcher; the style update then goes back
            // through getStyle.
            selectionGeoJSON = withContext(defaultDispatcher) {
                polygonGeometry.toGeoJSONFeature()
            }

            mapboxMap.getStyle { style ->
                applySelectionStyle(localRendererConfig, selectionGeoJSON, style)
            }
        } else {
            // If no polygon location is selected, remove the layers
            mapboxMap.getStyle { style ->
                removeSelectionLayersFallback(style)
            }
        }

        // Query the selected location's POI to show its info window
        location?.let { location ->
            mapboxMap.querySourceFeatures(
                "MIGeoJsonSource", SourceQueryOptions(
                    listOf("poiLayer"),
                    eq {
                        // Matches, within poiLayer of MIGeoJsonSource, the feature whose id equals
                        // the location id, so the info window only opens if the serialized view
                        // model used that id as its feature id.
                        id()
                        literal(location.locationId)
                    }
                ))
            {
                // The result arrives in a callback; showInfoWindowOnClick uses only the first
                // match.
                showInfoWindowOnClick(it)
            }
        }
    }

    /**
     * Re-adds the two selection layers when both were removed, applies the selection display rule
     * to them, then creates or updates selectionGeoJsonSource with the new polygon.
     */
    private fun applySelectionStyle(
        config: MPMapRendererConfig,
        selectionGeoJSON: String?,
        style: Style
    ) {
        // Add fill and line layers for selection styling if not already present
        if (selectedLineLayer != null && style.getLayer(selectedLineLayer!!.layerId) == null &&
            selectedFillLayer != null && style.getLayer(selectedFillLayer!!.layerId) == null
        ) {
            // The fill goes above areaLineLayer and the line above the fill, restoring the places
            // setStyle gave them.
            style.addLayerAbove(selectedFillLayer!!, "areaLineLayer")
            style.addLayerAbove(selectedLineLayer!!, "selectedFillLayer")
        }

        // A null color leaves the layer's current color in place, since the setter only runs on a
        // non-null result.
        val selectedPolygonStyleFillColor = parseColorWithOpacity(
            config.selectionDisplayRule.polygonFillColor,
            config.selectionDisplayRule.polygonFillOpacity
        )

        selectedPolygonStyleFillColor?.let {
            selectedFillLayer?.fillColor(it.toInt())
        }

        val selectedPolygonStyleStrokeColor = parseColorWithOpacity(
            config.selectionDisplayRule.polygonStrokeColor,
            config.selectionDisplayRule.polygonStrokeOpacity
        )

        selectedPolygonStyleStrokeColor?.let {
            selectedLineLayer?.lineColor(it.toInt())
        }

        // The width is used as given, unlike area strokes, which are divided by density.
        config.selectionDisplayRule.polygonStrokeWidth?.let {
            selectedLineLayer?.lineWidth(it.toDouble())
        }

        // Now update source
        if (style.getSourceAs<GeoJsonSource>("selectionGeoJsonSource") == null) {
            // The source is created on the first selection and only its data is replaced
            // afterwards; this method is only called from the polygon branch, where
            // selectionGeoJSON has just been set.
            style.addSource(geoJsonSource("selectionGeoJsonSource").data(selectionGeoJSON!!))
        } else {
            style.getSourceAs<GeoJsonSource>("selectionGeoJsonSource")?.data(selectionGeoJSON!!)
        }
    }

    /**
     * Both fields are assigned together in setStyle, so checking the fill layer covers the line
     * layer; the layer objects stay in the fields so applySelectionStyle can add them back.
     */
    private fun removeSelectionLayers(style: Style) {
        selectedFillLayer?.let {
            style.removeStyleLayer(it.layerId)
            style.removeStyleLayer(selectedLineLayer!!.layerId)
        }
    }

    /**
     * Performs the same removal as removeSelectionLayers; used when the selected location has no
     * polygon geometry.
     */
    private fun removeSelectionLayersFallback(style: Style) {
        selectedFillLayer?.let {
            style.removeStyleLayer(it.layerId)
            style.removeStyleLayer(selectedLineLayer!!.layerId)
        }
    }

    /**
     * An error result has a null value and is ignored, as is an empty list; otherwise the first
     * feature's id, iconId and geometry open the info window, so that feature must carry an id and
     * an iconId property.
     */
    private fun showInfoWindowOnClick(expected: Expected<String, List<QueriedFeature>>) {
        (expected.value)?.let { featureList ->
            featureList.firstOrNull()?.let { feature ->
                val iconId = feature.feature.getStringProperty("iconId")!!

                val geometry: Geometry? = feature.feature.geometry()

                geometry?.let {
                    val locationId = feature.feature.id()!!
                    mProvider.showInfoWindow(
                        id = locationId,
                        imageId = iconId,
                        point = geometry
                    )
                }
            }
        }
    }

    /**
     * Each call replaces the previous data wholesale, so an empty list writes empty collections to
     * every source it touches and clears the selection.
     */
    suspend fun renderViewModels(locationViewModels: List<MPViewModel>, config: MPMapRendererConfig) {
        rendererConfig = config

        val features = ArrayList<Feature>()
        // Each view model is converted in its own async. awaitAll keeps the input order, and
        // filterNotNull drops models with nothing to draw. Point features come first in the list,
        // then polygons.
        features.addAll(runBlocking {
            locationViewModels.map { async { createFeatureFromViewModel(it) } }.awaitAll().filterNotNull()
        })
        features.addAll(runBlocking {
            locationViewModels.map { async { createPolygonFeatureFromViewModel(it) } }.awaitAll().filterNotNull()
        })

        var isSelectedLocationInViewModels = false

        // Only polygon or multipolygon wall geometry becomes a feature. The "wall" type is what
        // wallLayer's filter matches, and height and color feed the extrusion height and color.
        val wallCollection = FeatureCollection.fromFeatures(locationViewModels.mapNotNull { model ->
            if (model.propertyData.wallGeometry is MPPolygonGeometry || model.propertyData.wallGeometry is MPMultiPolygonGeometry) {
                model.propertyData.wallGeometry?.let { wallGeometry ->
                    Feature.fromJson(wallGeometry.toGeoJSONFeature()).also {
                        it.addNumberProperty("height", model.propertyData.wallHeight)
                        it.addStringProperty("color", model.propertyData.wallColor)
                        it.addStringProperty("type", "wall")
                    }
                }
            } else {
                null
            }
        }).toJson()

        // Built the same way as the wall collection, but tagged "extrusion" for extrusionLayer's
        // filter.
        val extrusionCollection = FeatureCollection.fromFeatures(locationViewModels.mapNotNull { model ->
            if (model.propertyData.extrusionGeometry is MPPolygonGeometry || model.propertyData.extrusionGeometry is MPMultiPolygonGeometry) {
                model.propertyData.extrusionGeometry?.let { extrusionGeometry ->
                    Feature.fromJson(extrusionGeometry.toGeoJSONFeature()).also {
                        it.addNumberProperty("height", model.propertyData.extrusionHeight)
                        it.addStringProperty("color", model.propertyData.extrusionColor)
                        it.addStringProperty("type", "extrusion")
                    }
                }
            } else {
                null
            }
        }).toJson()

        // Sources are created on the first render and only their data is replaced afterwards;
        // opacities are reapplied from the config on each render.
        withContext(mainDispatcher) {
            mapboxMap.getStyle { style ->
                if (style.getSourceAs<GeoJsonSource>("wallSource") == null) {
                    style.addSource(geoJsonSource("wallSource") { data(wallCollection) })
                } else {
                    style.getSourceAs<GeoJsonSource>("wallSource")?.data(wallCollection)
                }

                if (style.getSourceAs<GeoJsonSource>("extrusionSource") == null) {
                    style.addSource(geoJsonSource("extrusionSource") { data(extrusionCollection) })
                } else {
                    style.getSourceAs<GeoJsonSource>("extrusionSource")?.data(extrusionCollection)
                }

                // getLayer returns null before setStyle has run, and the opacity is then skipped.
                style.getLayer("wallLayer")?.let {
                    (it as FillExtrusionLayer).fillExtrusionOpacity(config.wallOpacity.toDouble())
                }
                style.getLayer("extrusionLayer")?.let {
                    (it as FillExtrusionLayer).fillExtrusionOpacity(config.extrusionOpacity.toDouble())
                }
            }
        }

        // Images are synced before MIGeoJsonSource gets the new features, so the icon ids those
        // features reference are added to the style first.
        syncStyleImages(locationViewModels)

        // If the current selection is not among these models, the selection is cleared below.
        for (model in locationViewModels) {
            if (model.id == mProvider.selectedLocation?.first) {
                isSelectedLocationInViewModels = true
                break
            }
        }

        mCurrentFeatureCollection = FeatureCollection.fromFeatures(features)
        // The collection is serialized on the calling dispatcher, so only the source update runs
        // on the main one.
        val featureCollectionJson = mCurrentFeatureCollection!!.toJson()

        withContext(mainDispatcher) {
            mapboxMap.getStyle { style ->
                if (style.getSourceAs<GeoJsonSource>("MIGeoJsonSource") == null) {
                    style.addSource(geoJsonSource("MIGeoJsonSource") { data(featureCollectionJson) })
                } else {
                    style.getSourceAs<GeoJsonSource>("MIGeoJsonSource")?.data(featureCollectionJson)
                }
            }
            // Called inside the main-dispatcher block, so its getStyle calls and query start on
            // main; it moves only the polygon conversion to defaultDispatcher.
            renderSelectedLocation(isSelectedLocationInViewModels)
        }
    }

    /**
     * Models with no marker, 3D model or 2D model give no point feature. Others are serialized
     * whole with Gson and parsed back, so MPViewModel's JSON form must be a GeoJSON Feature whose
     * properties hold the keys the symbol layers read.
     */
    private fun createFeatureFromViewModel(model: MPViewModel): Feature? {
        return if (!model.propertyData.hasMarker() && !model.propertyData.has3DModel() && !model.propertyData.has2DModel()) {
            null
        } else {
            Feature.fromJson(Gson().toJson(model))
        }
    }

    /**
     * Emits a feature only when the polygon is visible and the geometry is a polygon or
     * multipolygon, copying the values that areaFillLayer and areaLineLayer read.
     */
    private fun createPolygonFeatureFromViewModel(model: MPViewModel): Feature? {
        return if (model.propertyData.isPolygonVisible &&
            (model.geometry is MPPolygonGeometry || model.geometry is MPMultiPolygonGeometry)
        ) {
            val feature = Feature.fromJson(model.geometry.toGeoJSONFeature())
            feature.addStringProperty("fillColor", model.propertyData.fillColor)
            feature.addNumberProperty("fillOpacity", model.propertyData.fillOpacity)
            feature.addStringProperty("strokeColor", model.propertyData.strokeColor)
            feature.addNumberProperty("strokeOpacity", model.propertyData.strokeOpacity)
            // The stroke width is divided by screen density: 6 on a 3.0-density screen becomes
            // 2.0.
            feature.addNumberProperty(
                "strokeWidth",
                model.propertyData.strokeWidth / Resources.getSystem().displayMetrics.density
            )
            feature.addNumberProperty("sortKey", model.propertyData.sortKey)
            feature
        } else {
            null
        }
    }

    /**
     * Removes style images no longer needed by the view models and adds the missing ones.
     */
    private suspend fun syncStyleImages(viewModels: List<MPViewModel>?) {
        // 1. Calculate needed IDs
        val neededIds = HashSet<String>()
        // Copy current IDs safely
        val currentIdsSnapshot: HashSet<String>
        // The snapshot lets stale ids be computed without holding the lock across the
        // main-dispatcher calls below.
        synchronized(imageLock) {
            currentIdsSnapshot = HashSet(currentImageIds)
        }

        // The needed ids are each model's iconId plus any non-empty model2DImageId; a null list
        // needs nothing, so every tracked image is removed.
        viewModels?.forEach { vm ->
            // Add the marker image id
            neededIds.add(vm.iconId)

            // Add model2dImageId if it exists
            if (vm.propertyData.model2DImageId != "" && vm.propertyData.model2DImageId != null) {
                neededIds.add(vm.propertyData.model2DImageId!!)
            }
        }

        // 2. Remove stale images
        val toRemove = currentIdsSnapshot - neededIds

        // Example: with {a, b} tracked and {b, c} needed, only a is removed here; c is added in
        // step 3.
        toRemove.forEach { imageId ->
            // Remove from Mapbox

            withContext(mainDispatcher) {
                // The image is removed from the style on main before its id is untracked.
                mapboxMap.getStyle()?.removeStyleImage(imageId)
            }

            // Remove from our tracking set
            synchronized(imageLock) {
                currentImageIds.remove(imageId)
            }
        }

        // 3. Add missing images
        if (viewModels == null) {
            // With no view models there is nothing to add.
            return
        }

        for (viewModel in viewModels) {
            val markerImageId = viewModel.iconId

            // Check if we need to add the marker image
            // checking contains() is safe here as long as we also guard modification
            var shouldAddMarker = false
            // Checking and reserving the id in one locked step marks it present before its image
            // is fetched, so when two syncs overlap only the first to reserve it adds the image.
            synchronized(imageLock) {
                if (!currentImageIds.contains(markerImageId)) {
                    currentImageIds.add(markerImageId)
                    shouldAddMarker = true
                }
            }

            if (shouldAddMarker) {
                // getImage runs outside the lock on the calling dispatcher; only addImage moves to
                // main.
                val image = viewModel.getImage()
                if (image != null) {

                    withContext(mainDispatcher) {
                        mapboxMap.getStyle()?.addImage(markerImageId, image)
                    }
                }
            }

            // Check if we need to add the model 2D image
            val model2dImageId = viewModel.propertyData.model2DImageId
            if (model2dImageId != null) {
                var shouldAddModel2d = false
                // Uses the same reserve-then-add pattern for the 2D model image, skipped when the
                // id is null.
                synchronized(imageLock) {
                    if (!currentImageIds.contains(model2dImageId)) {
                        currentImageIds.add(model2dImageId)
                        shouldAddModel2d = true
                    }
                }

                if (shouldAddModel2d) {
                    val model2dImage = viewModel.getModel2DImage()

                    withContext(mainDispatcher) {
                        model2dImage?.let {
                            mapboxMap.getStyle()?.addImage(model2dImageId, it)
                        }
                    }
                }
            }
        }
    }

    private companion object {
        const val HALO_SIZE_FACTOR = 20.0
        /**
         * Equal to 2^-22, the zoom-0 factor in the exponential size curves of model2DLayer and
         * PositioningCircleLayer.
         */
        const val zoom22Scale = 2.384185791015625E-7

        /**
         * Parses a color string and applies the opacity (0..1) as its alpha channel.
         */
        fun parseColorWithOpacity(color: String?, opacity: Float?): Int? {
            if (color == null) {
                return null
            }
            // RGB comes from the parsed color, and any alpha in the string is discarded. The alpha
            // is opacity times 255, rounded, or 255 when opacity is null. Example: "#FF0000" with
            // 0.5 gives alpha 128 and 0x80FF0000. Color.parseColor throws IllegalArgumentException
            // on a string it cannot parse.
            return (Color.parseColor(color) and 0xffffff) or ((opacity?.let { (it * 255).roundToInt() } ?: 255) shl 24)
        }
    }
}
