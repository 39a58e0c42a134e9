package com.mivitra.analytics

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.mivitra.analytics.utils.Util

/**
 * Values of the app and the device that go into every report, filled by [loadFromContext].
 */
object Constants {

    // Folder of the crash report files; null until loaded, and then no report is written.
    var FILES_PATH: String? = null
    var ANDROID_BUILD: String? = null
    var ANDROID_VERSION: String? = null
    var APP_VERSION: String? = null
    var APP_VERSION_NAME: String? = null
    var APP_PACKAGE: String? = null
    var IME: String? = null
    // The last fallback of Util.getDeviceId.
    var DEVICE_IDENTIFIER: String? = null

    @Suppress("DEPRECATION")
    fun loadFromContext(context: Context) {
        FILES_PATH = context.filesDir.absolutePath
        ANDROID_BUILD = Build.DISPLAY
        ANDROID_VERSION = Build.VERSION.RELEASE
        APP_PACKAGE = context.packageName
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        APP_VERSION = info.versionCode.toString()
        APP_VERSION_NAME = info.versionName
        DEVICE_IDENTIFIER = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        IME = Util.getDeviceId(context)
    }
}
