// Stand-in for Google Play services' LocationRequest. Play services is a host program on the
// device and cannot run here; the settings check of this stand-in reads only the priority.
package com.google.android.gms.location

class LocationRequest private constructor() {

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102

        fun create(): LocationRequest = LocationRequest()
    }

    var priority = PRIORITY_BALANCED_POWER_ACCURACY
        private set

    fun setPriority(priority: Int): LocationRequest = apply { this.priority = priority }

    fun setInterval(millis: Long): LocationRequest = this

    fun setFastestInterval(millis: Long): LocationRequest = this

    fun setSmallestDisplacement(meters: Float): LocationRequest = this
}
