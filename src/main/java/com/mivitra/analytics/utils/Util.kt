/*
 * Groups small helpers: validating an app identifier, checking for an active network, and picking
 * a device identifier from the best available source. The methods are independent and keep no
 * state.
 */
package com.mivitra.analytics.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.support.v4.content.ContextCompat
import android.telephony.TelephonyManager
import android.text.TextUtils
import com.mivitra.analytics.Constants
import java.util.regex.Pattern

object Util {

    private const val hexRegex = "[0-9a-f]+"
    private val hexPattern = Pattern.compile(hexRegex, Pattern.CASE_INSENSITIVE)
    const val length = 32
    /**
     * Trims characters up to and including space, then requires exactly 32 hex digits in either
     * case; the trimmed text is returned, otherwise IllegalArgumentException says which rule
     * failed. For example " 0123456789abcdefABCDEF0123456789 " passes and comes back without its
     * spaces.
     */
    @Throws(IllegalArgumentException::class)
    fun sanitizeAppIdentifier(appIdentifier: String?): String {
        if (appIdentifier == null)
            throw IllegalArgumentException("App ID must not be null.")
        val trimmed = appIdentifier.trim { it <= ' ' }
        val hexMatcher = hexPattern.matcher(trimmed)
        if (trimmed.length != length)
            throw IllegalArgumentException("App ID length must be $length characters.")
        if (!hexMatcher.matches())
            throw IllegalArgumentException("App ID must match regex pattern /[0-9a-f]+/i")
        return trimmed
    }

    /**
     * Checks for network connection
     *
     * @param context Context
     * @return boolean
     */
    fun isConnectedToNetwork(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        // False when there is no active network, and also when one exists but isn't connected.
        return networkInfo != null && networkInfo.isConnected
    }

    @SuppressLint("HardwareIds")
    fun getDeviceId(context: Context): String? {
        val deviceId = getTelephonyId(context)
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId
        }
        val serial = Build.SERIAL
        return if (!TextUtils.isEmpty(serial)) {
            serial
        } else Constants.DEVICE_IDENTIFIER
    }

    @SuppressLint("HardwareIds")
    private fun getTelephonyId(context: Context): String? {
        // Returns null without READ_PHONE_STATE, so getDeviceId moves on to the next source.
        val permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            return telephonyManager.deviceId
        }
        return null
    }
}
