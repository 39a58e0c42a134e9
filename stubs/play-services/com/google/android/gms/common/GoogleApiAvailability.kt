// Stand-in for Google Play services' GoogleApiAvailability. Play services is a host program on the
// device and cannot run here: it is available when its package is installed on the device.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager

class GoogleApiAvailability private constructor() {

    companion object {
        const val GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms"
        private val instance = GoogleApiAvailability()

        fun getInstance(): GoogleApiAvailability = instance
    }

    fun isGooglePlayServicesAvailable(context: Context): Int {
        return try {
            context.packageManager.getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0)
            ConnectionResult.SUCCESS
        } catch (e: PackageManager.NameNotFoundException) {
            ConnectionResult.SERVICE_MISSING
        }
    }

    // A missing Play services can be installed by the user.
    fun isUserResolvableError(errorCode: Int): Boolean = errorCode == ConnectionResult.SERVICE_MISSING

    fun getErrorDialog(activity: Activity?, errorCode: Int, requestCode: Int): Dialog {
        return AlertDialog.Builder(activity)
            .setMessage("Google Play services is not available (error $errorCode).")
            .create()
    }
}
