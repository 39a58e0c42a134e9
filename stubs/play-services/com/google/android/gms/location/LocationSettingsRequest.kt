// Stand-in for Google Play services' LocationSettingsRequest. Play services is a host program on
// the device and cannot run here.
package com.google.android.gms.location

class LocationSettingsRequest private constructor(val requests: List<LocationRequest>) {

    class Builder {
        private val requests = ArrayList<LocationRequest>()

        fun addLocationRequest(request: LocationRequest): Builder = apply { requests.add(request) }

        fun build(): LocationSettingsRequest = LocationSettingsRequest(requests.toList())
    }
}
