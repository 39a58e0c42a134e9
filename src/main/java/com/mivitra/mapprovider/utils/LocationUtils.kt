/*
 * Checks that Google Play services and the device location settings allow high-accuracy location,
 * asks for the runtime location permission and reads the result, and decides whether a new
 * location fix should replace the current best one. isProviderEnabled runs its listener only when
 * nothing needs the user; otherwise it shows a dialog or a system resolution whose outcome reaches
 * the activity's result callback under the caller's requestId. requestPermission either asks
 * directly or first shows RationaleDialog, and the isPermissionGranted overloads read the grant
 * arrays that come back. The dialog fragments carry their settings in argument Bundles and read
 * them in onCreateDialog.
 */
package com.mivitra.mapprovider.utils

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.mivitra.lib.R

object LocationUtils {

    /**
     * Interval in milliseconds for the location request below; FASTEST_INTERVAL is the shortest
     * gap in milliseconds allowed between updates.
     */
    private const val INTERVAL: Long = 700
    private const val FASTEST_INTERVAL: Long = 350

    /**
     * Calls listener when Play services is available and the settings check passes, or when Play
     * services has an error the user cannot fix. A user-fixable Play services error shows
     * ErrorDialogFragment instead, and the listener is not called. That path casts context to
     * FragmentActivity, so any other Activity throws ClassCastException there.
     */
    fun isProviderEnabled(context: Activity, requestId: Int, listener: () -> Unit) {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val result = googleApiAvailability.isGooglePlayServicesAvailable(context)
        if (result != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(result)) {
                val errorDialog = ErrorDialogFragment.newInstance(requestId, result)
                errorDialog.show((context as FragmentActivity).supportFragmentManager, "errorDialog")
            } else {
                listener()
            }
            return
        }

        // High-accuracy updates every 700 ms, no faster than 350 ms, and only after at least 3 m
        // of movement; the settings check compares this against the device's current location
        // settings.
        val locationRequest = LocationRequest.create()
            .setFastestInterval(FASTEST_INTERVAL)
            .setInterval(INTERVAL)
            .setSmallestDisplacement(3f)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
        val locationSettingsRequest = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
        // The check is asynchronous. A ResolvableApiException opens the system dialog, with the
        // answer delivered under requestId. Any other failure is ignored, so the listener never
        // runs in that case.
        LocationServices.getSettingsClient(context)
            .checkLocationSettings(locationSettingsRequest.build())
            .addOnSuccessListener { listener() }
            .addOnFailureListener { exception ->
                when (exception) {
                    is ResolvableApiException -> {
                        try {
                            exception.startResolutionForResult(context, requestId)
                        } catch (e: IntentSender.SendIntentException) {
                            e.printStackTrace()
                        }
                    }
                    else -> { }
                }
            }
    }

    fun requestPermission(activity: FragmentActivity, requestId: Int,
                          permission: String, finishActivity: Boolean) {
        // The rationale is shown when the platform reports the user has already denied the
        // permission. RationaleDialog then requests ACCESS_FINE_LOCATION itself, whatever
        // permission was passed here.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            RationaleDialog.newInstance(requestId, finishActivity).show(activity.supportFragmentManager, "dialog")
        } else {
            val permissions = arrayOf(permission)
            ActivityCompat.requestPermissions(activity, permissions, requestId)
        }
    }

    /**
     * Uses the first entry equal to permission and ignores later duplicates. Returns false when
     * the permission is absent, including when both arrays are empty.
     */
    fun isPermissionGranted(grantPermissions: Array<String>,
                            grantResults: IntArray, permission: String): Boolean {
        for (i in grantPermissions.indices) {
            if (permission == grantPermissions[i]) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED
            }
        }
        return false
    }

    /**
     * Compares position by position, so the grant arrays must follow the order of permission.
     * Example: asking for [FINE, COARSE] and getting results [GRANTED, DENIED] gives a counter of
     * 1, not 2, so the result is false. An empty permission array returns true.
     */
    fun isPermissionGranted(grantPermissions: Array<String>,
                            grantResults: IntArray, permission: Array<String>): Boolean {
        var isPermissionGrantedCounter = 0
        for (i in 0 until minOf(grantPermissions.size, permission.size)) {
            if (permission[i] == grantPermissions[i]) {
                isPermissionGrantedCounter += if (grantResults[i] == PackageManager.PERMISSION_GRANTED) 1 else 0
            }
        }
        return isPermissionGrantedCounter == permission.size
    }

    /**
     * Ranks by age first, then accuracy, then provider. A fix more than 5000 ms newer wins if it
     * moved over 3 m and is at most 30 m less accurate. A fix more than 5000 ms older always
     * loses.
     */
    fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true
        }

        // Check whether the new location fix is newer or older
        val timeDelta = location.time - currentBestLocation.time
        val isSignificantlyNewer = timeDelta > 5000
        val isSignificantlyOlder = timeDelta < -5000
        val isNewer = timeDelta > 0

        // Check whether the new location fix is more or less accurate
        val accuracyDelta = (location.accuracy - currentBestLocation.accuracy).toInt()
        val isLessAccurate = accuracyDelta > 0
        val isMoreAccurate = accuracyDelta < 0
        val isSignificantlyLessAccurate = accuracyDelta > 30
        val currentLocationChanged =
            currentBestLocation.distanceTo(location) > 3

        // A significantly newer fix that has moved and is not much less accurate is better
        if (isSignificantlyNewer && !isSignificantlyLessAccurate && currentLocationChanged) {
            return true
        } else if (isSignificantlyOlder) {
            // A significantly older fix is worse
            return false
        }

        val isFromSameProvider = isSameProvider(location.provider,
                currentBestLocation.provider)

        // Determine location quality using a combination of timeliness and accuracy
        return if (isMoreAccurate)
            true
        else
            if (isNewer && !isLessAccurate)
                true
            else
                if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
                    true
                else
                    false
    }

    // Checks whether two providers are the same
    private fun isSameProvider(provider1: String?, provider2: String?): Boolean {
        // Two null providers count as the same provider.
        return if (provider1 == null) provider2 == null else provider1 == provider2
    }

    /**
     * Explains why location is needed. OK requests fine location under the original request code,
     * and Cancel finishes the activity and ends the process.
     */
    class RationaleDialog : DialogFragment() {

        /**
         * While true, a dismissal not caused by either button finishes the activity. Both button
         * handlers clear it before the dismissal runs.
         */
        private var finishActivity: Boolean = false

        companion object {
            private const val REQUEST_CODE_KEY = "requestCode"
            private const val FINISH_KEY = "finish"

            fun newInstance(
                requestCode: Int,
                finishActivity: Boolean): RationaleDialog {
                val arguments = Bundle()
                arguments.putInt(REQUEST_CODE_KEY, requestCode)
                arguments.putBoolean(FINISH_KEY, finishActivity)
                val dialog = RationaleDialog()
                dialog.arguments = arguments
                return dialog
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // arguments is only set by newInstance, so creating the fragment any other way makes
            // these `!!` calls throw.
            val requestCode = arguments!!.getInt(REQUEST_CODE_KEY)
            finishActivity = arguments!!.getBoolean(FINISH_KEY)
            return AlertDialog.Builder(activity!!, R.style.AppCompat_AlertDialog)
                .setMessage(R.string.requesting_location_access_rationale)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    ActivityCompat.requestPermissions(activity!!,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
                    // Cleared so that onDismiss, which follows the click, does not also call
                    // finish.
                    finishActivity = false
                }
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    finishActivity = false
                    // Finishes the activity and then terminates the whole process, so nothing
                    // after exit runs.
                    activity!!.finish()
                    System.runFinalization()
                    System.exit(0)
                }
                .create()
        }

        /**
         * super runs first; the activity can already be detached, so it is checked for null.
         */
        override fun onDismiss(dialog: DialogInterface?) {
            super.onDismiss(dialog)
            val activity = activity
            if (finishActivity && activity != null) {
                activity.finish()
            }
        }
    }

    // A fragment to display an error dialog
    class ErrorDialogFragment : DialogFragment() {

        companion object {

            private const val ERROR_CODE_KEY = "errorCode"
            private const val REQUEST_CODE_KEY = "requestCode"

            // Creates a new instance of this DialogFragment
            fun newInstance(requestCode: Int,
                            errorCode: Int): ErrorDialogFragment {
                val arguments = Bundle()
                arguments.putInt(REQUEST_CODE_KEY, requestCode)
                arguments.putInt(ERROR_CODE_KEY, errorCode)

                val dialog = ErrorDialogFragment()
                dialog.isCancelable = false
                dialog.arguments = arguments
                return dialog
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The request code goes to getErrorDialog, so the resolution result returns to the
            // activity under the requestId that isProviderEnabled received.
            val requestCode = arguments!!.getInt(REQUEST_CODE_KEY)
            val errorCode = arguments!!.getInt(ERROR_CODE_KEY)

            // Get the error dialog from Google Play services
            val errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(activity,
                errorCode, requestCode)

            errorDialog.setCancelable(false)

            return errorDialog
        }
    }

    /**
     * Shows the mock location error. Its single button finishes the activity and ends the process.
     * finishActivity behaves as in RationaleDialog.
     */
    class MockLocationDialog : DialogFragment() {

        private var finishActivity: Boolean = false

        companion object {
            private const val FINISH_KEY = "finish"

            fun newInstance(
                finishActivity: Boolean): MockLocationDialog {
                val arguments = Bundle()
                arguments.putBoolean(FINISH_KEY, finishActivity)
                val dialog = MockLocationDialog()
                dialog.arguments = arguments
                return dialog
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Read here rather than in newInstance because arguments are only available once the
            // fragment builds its dialog.
            finishActivity = arguments!!.getBoolean(FINISH_KEY)
            return AlertDialog.Builder(activity!!, R.style.AppCompat_AlertDialog)
                .setCancelable(false)
                .setMessage(R.string.error_mock_location)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    finishActivity = false
                    activity?.finish()
                    System.runFinalization()
                    System.exit(0)
                }
                .create()
        }

        /**
         * Only finishes the activity when finishActivity is still true, meaning the button was not
         * pressed.
         */
        override fun onDismiss(dialog: DialogInterface?) {
            super.onDismiss(dialog)
            val activity = activity
            if (finishActivity && activity != null) {
                activity.finish()
            }
        }
    }
}
