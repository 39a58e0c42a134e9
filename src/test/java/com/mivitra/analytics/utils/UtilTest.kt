/*
 * Checks three parts of analytics Util. sanitizeAppIdentifier trims a 32-character hex id and
 * rejects the rest, isConnectedToNetwork follows the active network, and getDeviceId falls back
 * from the telephony id to Build.SERIAL and then to Constants.DEVICE_IDENTIFIER. The fallbacks are
 * reached by changing the permission and then static fields, so the three steps of that test must
 * stay in this order.
 */
package com.mivitra.analytics.utils

import android.Manifest
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import com.mivitra.analytics.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class UtilTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun sanitizeAppIdentifierTrimsAValidIdAndRejectsTheOthers() {
        val id = "0123456789abcdefABCDEF0123456789"
        // Surrounding whitespace, the newline included, is trimmed before the length check, so 34
        // raw characters pass.
        assertEquals(id, Util.sanitizeAppIdentifier(" $id\n"))
        val rejected = mapOf(
            null to "App ID must not be null.",
            "abc" to "App ID length must be 32 characters.",
            "g".repeat(32) to "App ID must match regex pattern /[0-9a-f]+/i")
        // Each bad id must give its exact message. The checks run null, then length, then the hex
        // pattern, so 32 g's fail only the last one.
        for ((appId, message) in rejected) {
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { Util.sanitizeAppIdentifier(appId) }.message)
        }
    }

    @Test
    fun isConnectedToNetworkFollowsTheActiveNetwork() {
        // Robolectric starts with a connected active network; clearing it makes the check false.
        assertTrue(Util.isConnectedToNetwork(context))
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(Util.isConnectedToNetwork(context))
    }

    @Test
    fun getDeviceIdTakesTheTelephonyIdThenTheSerialThenTheStoredIdentifier() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setDeviceId("356938035643809")
        assertEquals("356938035643809", Util.getDeviceId(context))

        shadowOf(context).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        ReflectionHelpers.setStaticField(Build::class.java, "SERIAL", "SN1")
        // Without READ_PHONE_STATE the telephony id is skipped and the serial is used.
        assertEquals("SN1", Util.getDeviceId(context))

        // An empty serial counts as missing, so the identifier stored in Constants comes last.
        ReflectionHelpers.setStaticField(Build::class.java, "SERIAL", "")
        Constants.DEVICE_IDENTIFIER = "stored"
        assertEquals("stored", Util.getDeviceId(context))
    }
}
