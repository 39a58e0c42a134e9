/*
 * Checks lib DeviceUtils under Robolectric shadows. It covers Play Services detection by package,
 * the device id and country fallbacks driven by the phone permission, task and service lookups in
 * ActivityManager, screen state from PowerManager, and that decrypt reverses encrypt with the same
 * key. The shadows of ActivityManager and TelephonyManager are fields so that each test can set
 * what the system reports before calling DeviceUtils.
 */
package com.mivitra.lib.library.util

import android.Manifest
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val activityManager = shadowOf(context.getSystemService(ActivityManager::class.java))
    private val telephony = shadowOf(context.getSystemService(TelephonyManager::class.java))

    /**
     * A Service of this package for isMyServiceRunning to find; it is only listed, never started.
     */
    class RideService : Service() {
        override fun onBind(intent: Intent?): IBinder? = null
    }

    @Test
    fun checkPlayServicesIsTrueOnceItsPackageIsInstalled() {
        assertFalse(DeviceUtils.checkPlayServices(context))
        // Robolectric has no com.google.android.gms package at first; installing one makes the
        // check true.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        assertTrue(DeviceUtils.checkPlayServices(context))
    }

    @Test
    fun getDeviceIdTakesTheTelephonyIdThenTheSerial() {
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        telephony.setDeviceId("356938035643809")
        assertEquals("356938035643809", DeviceUtils.getDeviceId(context))

        shadowOf(context).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        ReflectionHelpers.setStaticField(Build::class.java, "SERIAL", "")
        // There is no stored identifier to fall back on here: with no permission and an empty
        // serial, this fixed text is returned.
        assertEquals("Error getting deviceId", DeviceUtils.getDeviceId(context))
    }

    @Test
    fun getCountryTakesTheSimNumberThenTheNetworkThenTheLocale() {
        Locale.setDefault(Locale.FRANCE)
        // Without phone permission the country comes from the default locale.
        assertEquals("FR", DeviceUtils.getCountry(context))

        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        telephony.setNetworkCountryIso("de")
        // With permission the network country is used, in upper case.
        assertEquals("DE", DeviceUtils.getCountry(context))
        telephony.setLine1Number("0000")
        // A line number that yields no country leaves the network country in place.
        assertEquals("DE", DeviceUtils.getCountry(context))
        telephony.setLine1Number("+84912345678")
        // A number that yields a country wins over the network's DE.
        assertEquals("VN", DeviceUtils.getCountry(context))
    }

    @Test
    fun theRunningTaskTellsWhetherTheAppIsVisibleAndItsLastActivity() {
        assertFalse(DeviceUtils.isAppVisible(context))
        // One task whose top activity is in this package, holding one activity, makes the app
        // visible and that activity the last in the stack.
        activityManager.setTasks(listOf(ActivityManager.RunningTaskInfo().apply {
            topActivity = ComponentName(context, context.javaClass)
            numActivities = 1
        }))
        assertTrue(DeviceUtils.isAppVisible(context))
        assertTrue(DeviceUtils.isLastActivityInStack(context))
    }

    @Test
    fun isDeviceLockedTellsWhetherTheScreenIsOn() {
        val power = shadowOf(context.getSystemService(PowerManager::class.java))
        power.setIsInteractive(true)
        // The result follows isInteractive directly: true with the screen on, false with it off.
        assertTrue(DeviceUtils.isDeviceLocked(context))
        power.setIsInteractive(false)
        assertFalse(DeviceUtils.isDeviceLocked(context))
    }

    @Test
    fun isMyServiceRunningLooksForTheServiceOfThisPackage() {
        assertFalse(DeviceUtils.isMyServiceRunning(context, RideService::class.java))
        // A listed running service naming RideService is enough for a match.
        activityManager.setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(context, RideService::class.java)
        }))
        assertTrue(DeviceUtils.isMyServiceRunning(context, RideService::class.java))
    }

    @Test
    fun decryptGivesBackWhatEncryptHid() {
        val key = "0123456789abcdef"
        val hidden = DeviceUtils.encrypt("rider@example.com", key)!!
        assertNotEquals("rider@example.com", hidden)
        // Decrypting with the same key gives back the text, and the hidden form differs from it.
        assertEquals("rider@example.com", DeviceUtils.decrypt(hidden, key))
    }
}
