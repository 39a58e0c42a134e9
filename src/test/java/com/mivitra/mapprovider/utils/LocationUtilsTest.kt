/*
 * Robolectric tests that run LocationUtils against a real FragmentActivity and read the results
 * from Robolectric's shadows: started activities, requested permissions and the latest dialog.
 * Play services counts as available when the package com.google.android.gms is installed, and the
 * settings check reads whether GPS is on, so checkSettings sets both before it calls
 * isProviderEnabled. Any call that may post work is followed by idling the main looper before
 * anything is asserted.
 */
package com.mivitra.mapprovider.utils

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.mivitra.lib.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocationUtilsTest {

    /**
     * setup() creates, starts and resumes the activity. JUnit builds a new test instance for each
     * test, so each test gets its own activity and counter.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * Counts how often the listener given to isProviderEnabled has run, so 0 means it never ran.
     */
    private var listenerRuns = 0

    /**
     * Sets up the device, then calls isProviderEnabled with request id 9 and a listener that bumps
     * listenerRuns. Idling afterwards lets posted dialogs and activity starts happen before the
     * caller asserts.
     */
    private fun checkSettings(playServices: Boolean, gps: Boolean) {
        if (playServices) {
            shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        }
        shadowOf(activity.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
        LocationUtils.isProviderEnabled(activity, 9) { listenerRuns++ }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun isProviderEnabledRunsTheListenerWhenTheSettingsAllowHighAccuracy() {
        checkSettings(playServices = true, gps = true)
        assertEquals(1, listenerRuns)
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun isProviderEnabledStartsTheResolutionForTheRequestIdOtherwise() {
        checkSettings(playServices = true, gps = false)
        assertEquals(0, listenerRuns)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(9, started.requestCode)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.action)
    }

    @Test
    fun isProviderEnabledShowsTheErrorDialogWhenPlayServicesIsMissing() {
        checkSettings(playServices = false, gps = true)
        // With Play services missing, the listener must not run. An ErrorDialogFragment tagged
        // errorDialog is expected instead, with a dialog that back or a touch outside cannot
        // dismiss.
        assertEquals(0, listenerRuns)
        assertTrue(activity.supportFragmentManager.findFragmentByTag("errorDialog") is LocationUtils.ErrorDialogFragment)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun requestPermissionShowsTheRationaleAndOkAsksForFineLocation() {
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        // Turning the rationale flag on makes requestPermission show its explanation dialog first,
        // instead of asking the system straight away.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)

        LocationUtils.requestPermission(activity, 7, permission, false)
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.requesting_location_access_rationale),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // the library's style is appcompat's light alert dialog theme
        assertTrue(dialog.context.obtainStyledAttributes(intArrayOf(R.attr.isLightTheme)).getBoolean(0, false))

        // The system is asked only after OK, with request code 7 and just the one permission.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(7, request.requestCode)
        assertEquals(listOf(permission), request.requestedPermissions.toList())
    }

    @Test
    fun requestPermissionAsksTheSystemWhenNoRationaleIsDue() {
        LocationUtils.requestPermission(activity, 8, Manifest.permission.ACCESS_COARSE_LOCATION, false)
        shadowOf(Looper.getMainLooper()).idle()

        // No rationale flag is set here, so no dialog may appear, and the system request goes out
        // at once with code 8.
        assertNull(ShadowDialog.getLatestDialog())
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(8, request.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
    }

    @Test
    fun isPermissionGrantedReadsTheResultOfThePermissionsAsked() {
        val fine = Manifest.permission.ACCESS_FINE_LOCATION
        val coarse = Manifest.permission.ACCESS_COARSE_LOCATION
        val asked = arrayOf(fine, coarse)
        val results = intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)

        assertTrue(LocationUtils.isPermissionGranted(asked, results, fine))
        assertFalse(LocationUtils.isPermissionGranted(asked, results, coarse))
        assertFalse(LocationUtils.isPermissionGranted(asked, results, Manifest.permission.CAMERA))
        assertTrue(LocationUtils.isPermissionGranted(asked, intArrayOf(0, 0), asked))
        assertFalse(LocationUtils.isPermissionGranted(asked, results, asked))
        // Both are granted, yet the reversed order gives false, so names are expected to match the
        // asked ones position by position.
        assertFalse(LocationUtils.isPermissionGranted(asked, intArrayOf(0, 0), arrayOf(coarse, fine)))
        // fewer names than were asked
        assertTrue(LocationUtils.isPermissionGranted(asked, results, arrayOf(fine)))
    }

    /**
     * Sets only the time in ms, the accuracy in metres, the latitude and the provider. Longitude
     * stays 0, so a change of 0.0001 degrees of latitude is the only movement.
     */
    private fun fix(time: Long, accuracy: Float, latitude: Double, provider: String = "gps") =
        Location(provider).apply {
            this.time = time
            this.accuracy = accuracy
            this.latitude = latitude
        }

    @Test
    fun isBetterLocationWeighsAgeMovementAccuracyAndProvider() {
        val best = fix(100_000, 10f, 10.0)
        assertTrue(LocationUtils.isBetterLocation(best, null))
        // 6 s newer, 20 m less accurate, 11 m away
        assertTrue(LocationUtils.isBetterLocation(fix(106_000, 30f, 10.0001), best))
        // A fix 6 s older loses, even though it is 5 m more accurate and has moved.
        assertFalse(LocationUtils.isBetterLocation(fix(94_000, 5f, 10.0001), best))
        // 6 s newer but not moved: decided on accuracy
        assertFalse(LocationUtils.isBetterLocation(fix(106_000, 50f, 10.0), best))
        // These fixes are within 1 s and have not moved. One 1 s older but 5 m more accurate wins,
        // and one 1 s newer with equal accuracy wins. One 1 s newer and 10 m worse wins only from
        // the same provider. One 1 s older with equal accuracy loses.
        assertTrue(LocationUtils.isBetterLocation(fix(99_000, 5f, 10.0), best))
        assertTrue(LocationUtils.isBetterLocation(fix(101_000, 10f, 10.0), best))
        assertTrue(LocationUtils.isBetterLocation(fix(101_000, 20f, 10.0), best))
        assertFalse(LocationUtils.isBetterLocation(fix(101_000, 20f, 10.0, "network"), best))
        assertFalse(LocationUtils.isBetterLocation(fix(99_000, 10f, 10.0), best))
    }

    @Test
    fun mockLocationDialogShowsTheLibrarysMessageAndFinishesTheActivityWhenClosed() {
        // Idling runs the pending fragment commit, so the dialog exists before it is read.
        LocationUtils.MockLocationDialog.newInstance(true).show(activity.supportFragmentManager, "mock")
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.error_mock_location),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Cancelling, not a button, is what must finish the host activity.
        dialog.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
