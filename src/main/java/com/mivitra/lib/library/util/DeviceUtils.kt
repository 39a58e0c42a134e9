/*
 * Gathers facts about the device and app for a caller holding a Context: Play Services
 * availability, a hardware identifier, a country code, whether the app's task or one of its
 * services is running, whether the screen is interactive, and AES/CBC string encryption. Each
 * method reads system services afresh on every call. The only shared state is the IV string, which
 * encrypt and decrypt both use, so a round trip needs the same value on both sides. Lookups fall
 * back in order: the device id tries telephony and then the build serial, and the country tries
 * the SIM number, then the network ISO, then the default locale.
 */
package com.mivitra.lib.library.util

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.support.v4.content.ContextCompat
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Base64

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

import java.util.Locale

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object DeviceUtils {
    /**
     * Its UTF-8 bytes are the IV for both encrypt and decrypt. AES/CBC needs exactly 16 IV bytes,
     * so a value of any other byte length makes cipher.init throw.
     */
    private var cipherIv: String = "placeholderIv123"

    /**
     * Returns true if Google Play Services is available on the device.
     */
    fun checkPlayServices(context: Context): Boolean {
        return GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String {
        // This is null when READ_PHONE_STATE is not granted, which lets the serial fallback run.
        val deviceId = readTelephonyDeviceId(context)
        if (!deviceId.isNullOrEmpty()) {
            return deviceId
        }
        val serial = Build.SERIAL
        // The result is never null: when both sources are empty, a fixed error text comes back in
        // place of an id.
        return if (!TextUtils.isEmpty(serial)) serial else "Error getting deviceId"
    }

    @SuppressLint("HardwareIds")
    private fun readTelephonyDeviceId(context: Context): String? {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val telephonyService = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return telephonyService.deviceId
        }
        return null
    }

    @SuppressLint("HardwareIds")
    fun getCountry(context: Context): String? {
        var tm: TelephonyManager? = null
        // Without the permission tm stays null, so the only source left is the default locale.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        }
        var country: String? = null

        if (tm != null) {
            val simNumber = tm.line1Number
            // An empty number, or one made only of zeros such as "0000000000", carries no region
            // and is skipped.
            if (simNumber != null && simNumber.isNotEmpty() && !simNumber.matches(Regex("^0*$"))) {
                country = regionForNumber(simNumber)
            }
        }

        if (country == null) {
            if (tm != null) {
                country = tm.networkCountryIso
            }
            // The network ISO can be empty, for example with no network, so the locale is the last
            // resort.
            if (country.isNullOrEmpty()) {
                country = Locale.getDefault().country
            }
        }
        // A code such as "us" becomes "US". The locale's country can itself be empty, and that
        // comes back as "".
        country?.let {
            return it.uppercase(Locale.getDefault())
        }
        return country
    }

    private fun regionForNumber(number: String?): String? {
        if (number == null) return null
        val phoneUtil = PhoneNumberUtil.getInstance()
        return try {
            // With a null default region, only numbers in international form starting with '+'
            // parse. Any other form throws NumberParseException and yields null.
            val numberProto = phoneUtil.parse(number, null)
            phoneUtil.getRegionCodeForNumber(numberProto)
        } catch (e: NumberParseException) {
            null
        }
    }

    fun isAppVisible(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        try {
            // Only the frontmost task is inspected. Any exception thrown here, such as a
            // SecurityException, counts as not visible.
            val tasks = am.getRunningTasks(1)
            if (tasks.isNotEmpty()) {
                val topActivity = tasks[0].topActivity

                if (topActivity.packageName == context.packageName) {
                    return true
                }
            }
        } catch (e: Exception) {
            return false
        }
        return false
    }

    fun isLastActivityInStack(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The result is true only when the front task holds a single activity whose class matches
        // the class of the passed context, so the context should be that activity.
        val taskInfo = am.getRunningTasks(10)
        return taskInfo[0].numActivities == 1 &&
                taskInfo[0].topActivity.className == context.javaClass.name
    }

    /**
     * Checks the screen state of the device
     *
     * @param context The application or activity context
     * @return true if the screen is on (device is interactive)
     */
    @Suppress("DEPRECATION")
    fun isDeviceLocked(context: Context): Boolean {
        // From API 20 this reads isInteractive; on older versions it reads isScreenOn.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) isDeviceLockedAPI20(context) else (context.getSystemService(
            Context.POWER_SERVICE
        ) as PowerManager).isScreenOn
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    fun isDeviceLockedAPI20(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isInteractive
    }

    fun isMyServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Int.MAX_VALUE asks for every running service. A match needs both the class name and this
        // app's package, so a service with the same name in another app does not count.
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className && context.packageName == service.service.packageName) {
                return true
            }
        }
        return false
    }

    fun encrypt(plainText: String, key: String): String? {
        val iv = IvParameterSpec(cipherIv.toByteArray(Charsets.UTF_8))
        // The key's UTF-8 bytes are used as they are, and their count must be a valid AES key
        // length, or init throws InvalidKeyException.
        val skeySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv)
        // Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline, and decrypt's
        // Base64.DEFAULT accepts both.
        val encryptedValue64 = Base64.encode(cipher.doFinal(plainText.toByteArray()), Base64.DEFAULT)
        return encryptedValue64.toString(Charsets.UTF_8)
    }

    fun decrypt(cipherText: String, key: String): String? {
        val iv = IvParameterSpec(cipherIv.toByteArray(Charsets.UTF_8))
        val skeySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING")
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv)
        val decryptedValue64: ByteArray = Base64.decode(cipherText, Base64.DEFAULT)
        // doFinal throws BadPaddingException when the key or IV differs from the encrypting side.
        // The exception propagates, so this never returns null.
        val originalString = cipher.doFinal(decryptedValue64).toString(Charsets.UTF_8)
        return originalString
    }
}
