/*
 * Builds the render state of one map location for a given zoom, floor and selection. Identity,
 * icon, anchor and geometry go into fields inherited from MPViewModel, while styling, visibility,
 * label and 2D model data go into a new MPViewPropertyData. The six-argument constructor applies
 * the display rule's zoom- and floor-dependent visibility, and the seven-argument one adds 3D
 * extrusion and wall geometry on top of it. The eight-argument one fills the same fields but
 * forces visibility on. 2D model bitmaps are loaded lazily through a supplier backed by
 * BitmapCache.
 */
package com.quadarix.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Pair;

import java.util.List;
import java.util.regex.Matcher;

final public class MPLocationViewModel extends MPViewModel {

    /**
     * Runs the six-argument constructor, then attaches 3D geometry; derivedGeometryList must be
     * non-null. An entry is used only when the solution enables that 3D kind and the rule shows it
     * at this zoom and floor, and a later entry of the same type replaces an earlier one.
     */
    MPLocationViewModel(MPLocation location, MPDisplayRule displayRule, String sourceId, float zoom, int floorIndex, boolean selected, List<MPDerivedGeometry> derivedGeometryList){
        this(location, displayRule, sourceId, zoom, floorIndex, selected);

        if (!derivedGeometryList.isEmpty() && QuadaRix.getSolution() != null && (QuadaRix.getSolution().is3DExtrusionsEnabled() || QuadaRix.getSolution().is3DWallsEnabled())) {
            for ( MPDerivedGeometry derivedGeometry : derivedGeometryList ){

                if (QuadaRix.getSolution().is3DExtrusionsEnabled() && derivedGeometry.type.equals("extrusion") && displayRule.isExtrusionVisible() && displayRule.isExtrusionVisibleAt(zoom, floorIndex)){
                    propertyData.extrusionGeometry = derivedGeometry.geometry;
                    propertyData.extrusionColor = displayRule.getExtrusionColor();
                    propertyData.extrusionHeight = displayRule.getExtrusionHeight();
                } else if (QuadaRix.getSolution().is3DWallsEnabled() && derivedGeometry.type.equals("wall") && displayRule.isWallVisible() && displayRule.isWallVisibleAt(zoom, floorIndex)){
                    propertyData.wallGeometry = derivedGeometry.geometry;
                    propertyData.wallColor = displayRule.getWallColor();
                    propertyData.wallHeight = displayRule.getWallHeight();
                }
            }
        }
    }

    MPLocationViewModel(MPLocation location, MPDisplayRule displayRule, String sourceId, float zoom, int floorIndex, boolean selected) {

        mId = location.getLocationId();
        mSource = sourceId;
        //---------------------------------------------------------------------------------------

        final Pair<Bitmap, String> iconPair = location.getIconPair();

        mImage = iconPair.first;
        assert( location.getProperties() != null );
        // The explicit anchor property wins over the location's point; the chosen anchor's
        // latitude later feeds the 2D model scale.
        if ( location.getProperties().anchor != null ) {
            mAnchor = location.getProperties().anchor;
        }
        else {
            mAnchor = location.getPoint();
        }
        geometry = location.getGeometry();
        mIsSelected = selected;

        propertyData = new MPViewPropertyData(location.getProperties());

        propertyData.displayRuleName = displayRule.getId();
        propertyData.markerVisibility = displayRule.isVisible();
        propertyData.iconId = iconPair.second;

        // getModel2DPath must be non-null; an empty path means no 2D model and leaves the model
        // fields untouched.
        if ( ! displayRule.getModel2DPath().isEmpty()) {
            propertyData.model2DVisibility = displayRule.isModel2DVisibleAt(zoom, floorIndex);

            if (propertyData.model2DVisibility) {
                propertyData.model2D = true;
                // Loading is deferred; the bitmap is fetched only when the supplier is called.
                // Fit mode 1 (contain) lets the cache serve large images at a quarter size below
                // zoom 20; the scale check below uses the same fit mode.
                mModel2DImage = () -> BitmapCache.getInstance().loadScaled(displayRule.getModel2DPath(), zoom, 1);
                propertyData.model2DImageId = displayRule.getModel2DPath();

                // Size, bearing and scale are set only when the image is already cached; otherwise
                // they keep the values MPViewPropertyData starts with.
                if (BitmapCache.getInstance().hasCached(propertyData.model2DImageId)) {
                    propertyData.model2DWidthMeters = displayRule.getModel2DWidthMeters();
                    propertyData.model2DHeightMeters = displayRule.getModel2DHeightMeters();
                    propertyData.model2DBearing = displayRule.getModel2DBearing();

                    // Calculate scaling
                    MPIconSize imageDimensions = BitmapCache.getInstance().getIconSize(displayRule.getModel2DPath());

                    if (imageDimensions != null) {
                        // Scale is the model height in metres divided by cos(latitude) × 0.019 ×
                        // the image height in pixels, times screen density. For a 10 m model at
                        // latitude 0 with a 500px image: 10 / 9.5 ≈ 1.05, or about 2.1 at density
                        // 2.
                        propertyData.model2DScale = ((displayRule.getModel2DHeightMeters()
                                / ( Math.cos(Math.toRadians(mAnchor.getLat())) * 19.0e-3 * (double) imageDimensions.getHeight()))
                                * Resources.getSystem().getDisplayMetrics().density);
                        // When the cache serves the quarter-size image, multiplying by 4 keeps the
                        // same on-map height, and the image id is joined with "0.25" so it names
                        // that smaller bitmap.
                        if (BitmapCache.needsDownscale(zoom, 1, imageDimensions.getHeight(), imageDimensions.getWidth())) {
                            propertyData.model2DScale *= 4.0;
                            propertyData.model2DImageId = PathJoiner.join(new StringBuilder(), propertyData.model2DImageId, "0.25");
                        }
                    } else {
                        propertyData.model2DScale = 1.0f;
                    }
                }
            }
        }

        propertyData.badgeWidth = BitmapCache.getInstance().maxWidth( location.getIcons() );
        // polygonVisibility depends on zoom and floor, while polygon is the rule's overall switch;
        // a marker exists when the rule shows either its icon or its label.
        propertyData.polygonVisibility = displayRule.isPolygonVisibleAt(zoom, floorIndex);
        propertyData.polygon = displayRule.isPolygonVisible();
        propertyData.marker = (displayRule.isIconVisible() || displayRule.isLabelVisible());

        propertyData.strokeColor = displayRule.getPolygonStrokeColor();
        propertyData.strokeOpacity = displayRule.getPolygonStrokeOpacity();
        propertyData.strokeWidth = displayRule.getPolygonStrokeWidth();

        propertyData.fillColor = displayRule.getPolygonFillColor();
        propertyData.fillOpacity = displayRule.getPolygonFillOpacity();

        propertyData.labelMaxWidth = displayRule.getLabelMaxWidth();

        if (location.getGeometry() != null) {
            // Negated and rounded area, so larger shapes get smaller keys: an area of 120.4 gives
            // −120. Without geometry the key keeps its initial value.
            propertyData.sortKey = (-Math.round(location.getGeometry().getArea()));
        }

        // Hides the icon if the rule hides it outright, or if it is out of range at this zoom or
        // floor and the location is not selected; selection keeps an out-of-range icon visible.
        if ( ! displayRule.isIconVisible() || (!displayRule.isIconVisibleAt(zoom, floorIndex) && !selected) ) {
            propertyData.iconOpacity = 0.0f;
        }

        // A highlighted location gets no marker here, even when the rule shows one.
        if ( location.highlighted ) {
            propertyData.marker = false;
        }

        if ( displayRule.isLabelVisible() &&
                displayRule.isLabelVisibleAt(zoom, floorIndex) ) {
            String label = displayRule.getLabel();

            if ( label != null ) {
                // Name and id tokens in the label template become the location's name and external
                // id, or empty text when either is null; quoteReplacement keeps a $ or backslash
                // in them from being read as a group reference.
                propertyData.label = MPConstants.nameTokenPattern
                        .matcher(label)
                        .replaceAll(Matcher.quoteReplacement((propertyData.name != null) ? propertyData.name : ""));
                propertyData.label = MPConstants.idTokenPattern
                        .matcher(propertyData.label)
                        .replaceAll(Matcher.quoteReplacement((location.getExternalId() != null) ? location.getExternalId() : ""));

                // The label is centred when no icon is drawn with it, and anchored left otherwise.
                if ( ! displayRule.isIconVisibleAt(zoom, floorIndex) && propertyData.iconOpacity == 0.f) {
                    propertyData.labelAnchor = "center";
                }
                else {
                    propertyData.labelAnchor = "left";
                }
                // Wrapping happens only when the rule sets a maximum width; otherwise
                // formattedLabel is not set.
                if ( displayRule.getLabelMaxWidth() != null ) {
                    propertyData.formattedLabel = TextWrapper.wrap(propertyData.label, MPViewModel.sLabelTextSize, propertyData.labelMaxWidth);
                }
            }
        }
    }

    /**
     * Ignores the rule's visibility settings. Marker, polygon and 2D model are always flagged
     * visible, the label is built without zoom or floor checks, and extrusion and wall geometry
     * skip the rule's visibility tests. iconOpacity is never changed here, and derivedGeometryList
     * must be non-null.
     */
    MPLocationViewModel(MPLocation location, MPDisplayRule displayRule, String sourceId, float zoom, int floorIndex, boolean selected, List<MPDerivedGeometry> derivedGeometryList, boolean forIngress) {

        mId = location.getLocationId();
        mSource = sourceId;
        //---------------------------------------------------------------------------------------

        final Pair<Bitmap, String> iconPair = location.getIconPair();

        mImage = iconPair.first;
        assert( location.getProperties() != null );
        if ( location.getProperties().anchor != null ) {
            mAnchor = location.getProperties().anchor;
        }
        else
        {
            mAnchor = location.getPoint();
        }

        geometry = location.getGeometry();
        mIsSelected = selected;

        propertyData = new MPViewPropertyData(location.getProperties());

        propertyData.displayRuleName = displayRule.getId();
        propertyData.markerVisibility = true;
        propertyData.iconId = iconPair.second;


        if ( ! displayRule.getModel2DPath().isEmpty() ){
            propertyData.model2DVisibility = true;
            propertyData.model2D = true;
            // Same deferred loading and fit mode 1 as the other constructor, so the downscale
            // check below matches the image the cache serves.
            mModel2DImage = () -> BitmapCache.getInstance().loadScaled(displayRule.getModel2DPath(), zoom, 1);
            propertyData.model2DImageId = displayRule.getModel2DPath();
            if (BitmapCache.getInstance().hasCached(propertyData.model2DImageId)) {
                propertyData.model2DWidthMeters = displayRule.getModel2DWidthMeters();
                propertyData.model2DHeightMeters = displayRule.getModel2DHeightMeters();
                propertyData.model2DBearing = displayRule.getModel2DBearing();

                // Calculate scaling
                MPIconSize imageDimensions = BitmapCache.getInstance().getIconSize(displayRule.getModel2DPath());

                if (imageDimensions != null) {
                    propertyData.model2DScale = ((displayRule.getModel2DHeightMeters()
                            / ( Math.cos(Math.toRadians(mAnchor.getLat())) * 19.0e-3 * (double) imageDimensions.getHeight()))
                            * Resources.getSystem().getDisplayMetrics().density);
                    if (BitmapCache.needsDownscale(zoom, 1, imageDimensions.getHeight(), imageDimensions.getWidth())) {
                        propertyData.model2DScale *= 4.0;
                        propertyData.model2DImageId = PathJoiner.join(new StringBuilder(), propertyData.model2DImageId, "0.25");
                    }
                } else {
                    propertyData.model2DScale = 1.0f;
                }
            }
        }
        propertyData.badgeWidth = BitmapCache.getInstance().maxWidth( location.getIcons() );
        propertyData.polygonVisibility = true;
        propertyData.polygon = true;
        propertyData.marker = true;

        propertyData.strokeColor = displayRule.getPolygonStrokeColor();
        propertyData.strokeOpacity = displayRule.getPolygonStrokeOpacity();
        propertyData.strokeWidth = displayRule.getPolygonStrokeWidth();

        propertyData.fillColor = displayRule.getPolygonFillColor();
        propertyData.fillOpacity = displayRule.getPolygonFillOpacity();

        propertyData.labelMaxWidth = displayRule.getLabelMaxWidth();

        if (location.getGeometry() != null) {
            propertyData.sortKey = (-Math.round(location.getGeometry().getArea()));
        }


        String label = displayRule.getLabel();

        if ( label != null ) {
            propertyData.label = MPConstants.nameTokenPattern
                    .matcher(label)
                    .replaceAll(Matcher.quoteReplacement((propertyData.name != null) ? propertyData.name : ""));
            propertyData.label = MPConstants.idTokenPattern
                    .matcher(propertyData.label)
                    .replaceAll(Matcher.quoteReplacement((location.getExternalId() != null) ? location.getExternalId() : ""));

            // iconOpacity here is whatever MPViewPropertyData set initially, because this
            // constructor never changes it.
            if (!displayRule.isIconVisibleAt(zoom, floorIndex) && propertyData.iconOpacity == 0.f) {
                propertyData.labelAnchor = "center";
            } else {
                propertyData.labelAnchor = "left";
            }
            if (displayRule.getLabelMaxWidth() != null) {
                propertyData.formattedLabel = TextWrapper.wrap(propertyData.label, MPViewModel.sLabelTextSize, propertyData.labelMaxWidth);
            }
        }

        if (!derivedGeometryList.isEmpty() && QuadaRix.getSolution() != null && (QuadaRix.getSolution().is3DExtrusionsEnabled() || QuadaRix.getSolution().is3DWallsEnabled())) {
            for ( MPDerivedGeometry derivedGeometry : derivedGeometryList ){

                if (QuadaRix.getSolution().is3DExtrusionsEnabled() && derivedGeometry.type.equals("extrusion")) {
                    propertyData.extrusionGeometry = derivedGeometry.geometry;
                    propertyData.extrusionColor = displayRule.getExtrusionColor();
                    propertyData.extrusionHeight = displayRule.getExtrusionHeight();
                } else if (QuadaRix.getSolution().is3DWallsEnabled() && derivedGeometry.type.equals("wall")){
                    propertyData.wallGeometry = derivedGeometry.geometry;
                    propertyData.wallColor = displayRule.getWallColor();
                    propertyData.wallHeight = displayRule.getWallHeight();
                }
            }
        }
    }
}
