// Stand-in for a marker of the Google Maps renderer, which cannot run here: it keeps what it is
// given instead of drawing it.
package com.google.android.gms.maps.model

class Marker {
    var position = LatLng(0.0, 0.0)
    var title: String? = null
    var snippet: String? = null
    var alpha = 1f
    var icon: BitmapDescriptor? = null
        private set
    var isInfoWindowShown = false
        private set
    var isRemoved = false
        private set

    fun setIcon(icon: BitmapDescriptor) {
        this.icon = icon
    }

    fun showInfoWindow() {
        isInfoWindowShown = true
    }

    fun hideInfoWindow() {
        isInfoWindowShown = false
    }

    fun remove() {
        isRemoved = true
    }
}
