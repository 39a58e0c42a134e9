// Stand-in for Google Play services' LocationServices and its settings client. Play services is a
// host program on the device and cannot run here: the check reads the device's location providers.
// A high-accuracy request needs GPS, any other request GPS or the network provider. When they are
// off, it fails with an exception whose resolution opens the location settings screen.
package com.google.android.gms.location

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.Task

object LocationServices {
    fun getSettingsClient(activity: Activity): SettingsClient = SettingsClient(activity)
}

class LocationSettingsResponse

class SettingsClient internal constructor(private val activity: Activity) {

    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val highAccuracy = request.requests.any { it.priority == LocationRequest.PRIORITY_HIGH_ACCURACY }
        val providers = if (highAccuracy) listOf(LocationManager.GPS_PROVIDER)
            else listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        return if (providers.any { manager.isProviderEnabled(it) }) {
            Task.forResult(LocationSettingsResponse())
        } else {
            Task.forException(ResolvableApiException(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
        }
    }
}
