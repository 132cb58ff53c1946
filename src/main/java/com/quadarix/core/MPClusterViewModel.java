/*
 * Builds the view model for a map cluster from an MPLocation and its display rule. The two
 * constructors differ only in where the image comes from: the first scales the location's icon and
 * badges it with the cluster size, and the second takes a finished bitmap. Both then fill
 * propertyData the same way: rule id, hidden marker visibility, an icon id hashed from the final
 * image, the location type, a sort key from the geometry area, and an optional label with name and
 * id tokens filled in.
 */
package com.quadarix.core;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import java.util.regex.Matcher;

public final class MPClusterViewModel extends MPViewModel {
    /**
     * @param location The underlying cluster {@link MPLocation}
     * @param rule The display rule for this view item.
     * @param source The source for this view item.
     * @param zoom The current zoom level on the map.
     * @param floorIndex The current map floor.
     * @param locationType The locationsRendererType
     * @param clusterSize The number shown on the cluster icon
     */
    MPClusterViewModel(final MPLocation location, @NonNull final MPDisplayRule rule, final String source, final float zoom, final int floorIndex, final String locationType, final int clusterSize) {

        mId = location.getLocationId();
        mSource = source;
        // The first element of the location's icon pair is cast to Bitmap and turned into the
        // badged cluster icon.
        mImage = toClusterIcon((Bitmap) location.getIconPair().first, clusterSize);
        mAnchor = location.getPoint();
        geometry = location.getGeometry();
        propertyData = new MPViewPropertyData(location.getProperties());
        propertyData.displayRuleName = rule.getId();
        propertyData.markerVisibility = false;
        // The icon id is hashed from mImage, so mImage must already be assigned when this line
        // runs.
        propertyData.iconId = BitmapCache.getInstance().computeHash(mImage);
        propertyData.locationType = locationType;
        // The marker flag is set only when the type equals "cluster", ignoring case. Any other
        // type leaves it at its default.
        if (locationType.equalsIgnoreCase("cluster")) {
            propertyData.marker = true;
        }
        if (location.getGeometry() != null) {
            // The area is rounded to a whole number for the sort key, so an area of 12.6 gives 13.
            propertyData.sortKey = Math.round(location.getGeometry().getArea());
        }

        // A label is built only when the rule shows labels at all and also allows them at this
        // zoom and floor.
        if (rule.isLabelVisible() && rule.isLabelVisibleAt(zoom, floorIndex)) {
            String label = rule.getLabel();
            if (label != null) {
                // quoteReplacement keeps a '$' or '\' in the name from being read as a group
                // reference. A null name leaves the token replaced with an empty string.
                propertyData.label = MPConstants.nameTokenPattern.matcher(label).replaceAll(Matcher.quoteReplacement(propertyData.name != null ? propertyData.name : ""));
                // A second pass over the already substituted label replaces roomId or externalId
                // tokens with the external id, or with an empty string.
                propertyData.label = MPConstants.idTokenPattern.matcher(propertyData.label).replaceAll(Matcher.quoteReplacement(location.getExternalId() != null ? location.getExternalId() : ""));
            }
        }
    }

    /**
     * Scales the icon to 1.2 times its size, so 40x40 becomes 48x48, and then draws the
     * cluster-size badge on it.
     */
    private Bitmap toClusterIcon(Bitmap icon, int clusterSize) {
        if (icon != null) {
            icon = BitmapUtils.scaleBitmap(icon, icon.getWidth(), icon.getHeight(), (int) (icon.getWidth() * 1.2f), (int) (icon.getHeight() * 1.2f), false);
            return BadgeBitmapCache.createBadge(icon, clusterSize);
        }

        // A null icon gives a blank 1x1 bitmap, so the model still has an image to hash.
        return Bitmap.createBitmap(1,1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Uses the given image unchanged, with no scaling or badge.
     */
    MPClusterViewModel(final MPLocation location, @NonNull final MPDisplayRule rule, final String source, final float zoom, final int floorIndex, final String locationType, final Bitmap clusterImage) {
        mId = location.getLocationId();
        mSource = source;
        mImage = clusterImage;
        mAnchor = location.getPoint();
        geometry = location.getGeometry();
        propertyData = new MPViewPropertyData(location.getProperties());
        propertyData.displayRuleName = rule.getId();
        propertyData.markerVisibility = false;
        propertyData.iconId = BitmapCache.getInstance().computeHash(mImage);
        propertyData.locationType = locationType;
        if (location.getGeometry() != null) {
            propertyData.sortKey = Math.round(location.getGeometry().getArea());
        }
        if (locationType.equalsIgnoreCase("cluster")) {
            propertyData.marker = true;
        }

        if (rule.isLabelVisible() && rule.isLabelVisibleAt(zoom, floorIndex)) {
            String label = rule.getLabel();
            if (label != null) {
                propertyData.label = MPConstants.nameTokenPattern.matcher(label).replaceAll(Matcher.quoteReplacement(propertyData.name != null ? propertyData.name : ""));
                propertyData.label = MPConstants.idTokenPattern.matcher(propertyData.label).replaceAll(Matcher.quoteReplacement(location.getExternalId() != null ? location.getExternalId() : ""));
            }
        }
    }


}
