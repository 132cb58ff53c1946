/*
 * A marker action that replaces a marker's icon with a descriptor built from the stored bitmap on
 * each call.
 */
package com.quadarix.googlemaps.internal

import android.graphics.Bitmap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker

internal class SetMarkerIconLambda(private val icon: Bitmap) : (Marker) -> Unit {
    override fun invoke(marker: Marker) {
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon))
    }
}
