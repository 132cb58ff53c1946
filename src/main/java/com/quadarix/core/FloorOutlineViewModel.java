/*
 * Builds the render model for a floor's building outline. Geometry and anchor come from the floor,
 * the icon and properties come from the location, and polygon stroke styling comes from the
 * display rule. The icon and marker are hidden and fill opacity is forced to zero, so only the
 * outline stroke can show. A label is set only when the rule shows labels at the given zoom, with
 * its name and ID tokens filled in.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.regex.Matcher;

class FloorOutlineViewModel extends MPViewModel
{
    FloorOutlineViewModel(MPLocation location, MPDisplayRule displayRule, String srcName, float zoomLevel, int zoomOffset, String layerId, MPFloor floor)
    {
        mId    = "FLOORBUILDINGOUTLINE";
        mSource = srcName;
        Pair<Bitmap, String> pair = location.getIconPair();
        mImage  = pair.first;
        mAnchor = floor.getPosition();

        geometry = floor.getGeometry();

        propertyData = new MPViewPropertyData(location.getProperties());
        propertyData.displayRuleName    = displayRule.getId();
        propertyData.iconOpacity        = 0;
        propertyData.markerVisibility   = false;
        propertyData.iconId             = pair.second;
        propertyData.locationType       = layerId;

        propertyData.polygonVisibility  = displayRule.isPolygonVisible();
        propertyData.polygon            = displayRule.isPolygonVisible();
        propertyData.strokeColor        = displayRule.getPolygonStrokeColor();
        propertyData.strokeOpacity      = displayRule.getPolygonStrokeOpacity().floatValue();
        propertyData.strokeWidth        = displayRule.getPolygonStrokeWidth().floatValue();
        propertyData.fillColor          = displayRule.getPolygonFillColor();
        propertyData.fillOpacity        = 0;

        propertyData.sortKey = 0;

        //Text Label
        if (displayRule.isLabelVisible() && displayRule.isLabelVisibleAt(zoomLevel, zoomOffset))
        {
            String ruleLabel = displayRule.getLabel();
            if (ruleLabel != null)
            {
                // Token values come from the copied properties' name and the location's external
                // ID, with null becoming an empty string; quoteReplacement keeps any "$" or "\" in
                // them literal rather than read as group references.
                ruleLabel = MPConstants.nameTokenPattern.matcher(ruleLabel).replaceAll(Matcher.quoteReplacement(propertyData.name != null ? propertyData.name : ""));
                ruleLabel = MPConstants.idTokenPattern.matcher(ruleLabel).replaceAll(Matcher.quoteReplacement(location.getExternalId() != null ? location.getExternalId() : ""));
                propertyData.label = ruleLabel;
            }
        }
    }
}
