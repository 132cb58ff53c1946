/*
 * Builds the view model for a floor-plan location, which draws only its polygon. Identity, anchor
 * and geometry come from the location and derived geometry, and the polygon styling comes from the
 * display rule.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.util.Pair;

public class MPFloorPlanViewModel extends MPViewModel {
    MPFloorPlanViewModel(MPLocation location, MPDisplayRule rule, String source, String conceptName, MPDerivedGeometry derivedGeometry) {
        final Pair<Bitmap, String> icon;
        mId = location.getLocationId();
        mSource = source;
        // The icon pair carries the bitmap in first and its identifier in second, and both are
        // kept even though the icon is hidden below.
        icon = location.getIconPair();
        mImage    = icon.first;
        mAnchor   = location.getPosition();
        geometry  = derivedGeometry.geometry;
        propertyData            = new MPViewPropertyData(location.getProperties());
        propertyData.displayRuleName = rule.getId();
        // Opacity 0 together with marker visibility off means only the polygon renders.
        propertyData.iconOpacity = 0.0; // do not show the icon
        propertyData.markerVisibility = false;
        propertyData.iconId = icon.second;
        /** Extra display rule information **/
        propertyData.locationType       = conceptName;
        // Both polygon flags take the same rule value, so the polygon is drawn exactly when the
        // rule says it is visible.
        propertyData.polygonVisibility  = rule.isPolygonVisible();
        propertyData.polygon            = rule.isPolygonVisible();
        propertyData.strokeColor        = rule.getPolygonStrokeColor();
        propertyData.strokeOpacity      = rule.getPolygonStrokeOpacity().floatValue();
        propertyData.strokeWidth        = rule.getPolygonStrokeWidth().floatValue();
        propertyData.fillColor          = rule.getPolygonFillColor();
        propertyData.fillOpacity        = rule.getPolygonFillOpacity().floatValue();
        propertyData.sortKey            = 0;
    }
}
