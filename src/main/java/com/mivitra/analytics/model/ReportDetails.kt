/*
 * Holds the key names shared by the JSON reports and the event names, and writes one crash report
 * object to a file named after its identifier. `object` must be set before writeCrashReport is
 * called, which stamps it with the current GMT time and saves it under Constants.FILES_PATH.
 */
package com.mivitra.analytics.model

import com.mivitra.analytics.Constants
import java.io.BufferedWriter
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONException
import org.json.JSONObject

class ReportDetails(private val crashIdentifier: String) {

    companion object {
        /**
         * Shared by all instances; writeCrashReport sets its zone to GMT before each use, so the
         * literal Z suffix matches the time written.
         */
        private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS'Z'", Locale.US)
        const val OS_BUILD = "osBuild"
        const val OS_VERSION = "osVersion"
        const val TIME = "time"
        const val IME = "ime"
        const val FROM = "from"
        const val EVENT = "event"
        const val APP_VERSION = "version"
        const val INFO = "info"
        const val STACK_TRACE = "stacktrace"
        const val CONNECTED = "connected"
        const val DISCONNECTED = "disconnected"
        const val AUTOCOMPLETE = "autocomplete"
        const val REGISTER = "register"
        const val DROP = "drop"
        const val CLOSET = "closet"
        const val REQUEST_JOB = "rqJob"
        const val CONNECT_MANUAL = "manualConnect"
        const val PHONE = "phone"
        const val CRASH = "crash"
        const val ERROR = "error"
        const val REQUEST_URL = "url"
        const val USER_ID = "userId"
        const val FLEET_ID = "fleetId"
        const val BOOK_ID = "bookId"
    }

    var `object`: JSONObject? = null

    /**
     * Writes to FILES_PATH/<crashIdentifier>.report, replacing any file of that name. A null
     * `object` throws NullPointerException, which the IOException handler doesn't catch; the
     * finally block still closes the writer. Write errors are ignored.
     */
    fun writeCrashReport() {
        val path = Constants.FILES_PATH + "/" + crashIdentifier + ".report"
        var writer: BufferedWriter? = null
        try {
            writer = BufferedWriter(
                FileWriter(path)
            )
            timestampFormat.timeZone = TimeZone.getTimeZone("GMT")
            try {
                `object`!!.put(TIME, timestampFormat.format(Date()))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            writer.write(`object`!!.toString())
            writer.flush()
        } catch (e: IOException) {

        } finally {
            try {
                writer?.close()
            } catch (e: IOException) {
            }

        }
    }
}
