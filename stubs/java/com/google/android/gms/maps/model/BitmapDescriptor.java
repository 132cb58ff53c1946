// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.BitmapDescriptor.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An image for a marker or ground overlay; it keeps the bitmap it was made from.
 */
public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
