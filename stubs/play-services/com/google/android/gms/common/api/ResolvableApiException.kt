// Stand-in for Google Play services' ResolvableApiException. Play services is a host program on
// the device and cannot run here: the resolution is an intent that the caller's activity starts.
package com.google.android.gms.common.api

import android.app.Activity
import android.content.Intent

class ResolvableApiException(private val resolution: Intent) : Exception() {

    // The result reaches the activity's onActivityResult with requestCode.
    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(resolution, requestCode)
    }
}
