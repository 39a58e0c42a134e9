// Stand-in for the Google Maps renderer's BitmapDescriptor and its factory, which cannot run here:
// a descriptor keeps the resource id or the bitmap that it was made from.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor internal constructor(val resourceId: Int, val bitmap: Bitmap?)

object BitmapDescriptorFactory {
    fun fromResource(resourceId: Int): BitmapDescriptor = BitmapDescriptor(resourceId, null)

    fun fromBitmap(image: Bitmap): BitmapDescriptor = BitmapDescriptor(0, image)
}
