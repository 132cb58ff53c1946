package com.quadarix.core;

import android.graphics.Bitmap;

import java.util.UUID;

/**
 * View model for an image anchored at a single point, identified by a random id.
 */
class MarkerViewModel extends MPViewModel {

    MarkerViewModel(MPPoint location, Bitmap image) {
        super();
        mId = UUID.randomUUID().toString();
        mSource = "MIGeoJson";
        mImage = image;
        mAnchor = location;
        // The property data is built from an empty location and flagged as a marker.
        propertyData = new MPViewPropertyData(new LocationDto());
        propertyData.marker = true;
        geometry = location;
    }

}
