package com.mivitra.mapprovider.utils

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.support.v4.app.FragmentActivity
import android.support.v7.app.AlertDialog
import android.widget.TextView
import com.mivitra.lib.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocationUtilsTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Test
    fun requestPermissionShowsTheRationaleAndOkAsksForFineLocation() {
        val permission = Manifest.permission.ACCESS_FINE_LOCATION
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(permission, true)

        LocationUtils.requestPermission(activity, 7, permission, false)
        shadowOf(Looper.getMainLooper()).idle()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.requesting_location_access_rationale),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // the library's style is appcompat's light alert dialog theme
        assertTrue(dialog.context.obtainStyledAttributes(intArrayOf(R.attr.isLightTheme)).getBoolean(0, false))

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(7, request.requestCode)
        assertEquals(listOf(permission), request.requestedPermissions.toList())
    }
}
