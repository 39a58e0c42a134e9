/*
 * Collects analytics events and crash details as JSON rows in a local database and uploads them as
 * one batch to a configured server. register must run first: it loads Constants, stores the URL,
 * opens the database, installs the ExceptionHandler wrapper and at once tries to send the stored
 * rows. All state sits in the companion object and is shared by the whole process.
 */
package com.mivitra.analytics

import android.content.Context
import android.text.TextUtils
import com.google.gson.JsonArray
import com.mivitra.analytics.model.ReportDetails
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class ReportManager {

    companion object {

        /**
         * Guards against starting a second upload while one is being set up; it is cleared as soon
         * as the request is scheduled, not when the server answers.
         */
        private var submitting: Boolean = false
        /**
         * Set only on the first initialize; later register calls keep the original value.
         */
        private var startTime = 0L
        /**
         * Read with !! by submitStackTraces, so initialize must set it before any submission.
         */
        private var serverUrl: String? = null
        private val disposables = CompositeDisposable()
        /**
         * Null until register; while it is null, report builds its JSON but drops it.
         */
        private var database: ReportDB? = null

        /**
         * A Throwable info becomes its printed stack trace, a JSONObject is copied by re-parsing
         * its text, a String is used as is, and anything else, null included, adds only the OS
         * fields. For example, report("error", "timeout") stores info {stacktrace: "timeout",
         * osBuild, osVersion} beside event, version, from, ime and time. Any exception is
         * swallowed.
         */
        fun report(event: String, info: Any?) {
            try {
                // Local time with a numeric zone offset, unlike the GMT format used in
                // ReportDetails.
                val timestampFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                val obj = JSONObject()

                // info
                var strInfo : String? = null
                var jInfo = JSONObject()
                if (info is Throwable) {
                    val errors = StringWriter()
                    val pw = PrintWriter(errors)
                    info.printStackTrace(pw)
                    strInfo = errors.toString()
                } else if (info is JSONObject) {
                    jInfo = JSONObject(info.toString())
                } else if (info is String) {
                    strInfo = info
                }
                if (!TextUtils.isEmpty(strInfo)) {
                    jInfo.put(ReportDetails.STACK_TRACE, strInfo)
                }
                jInfo.put(ReportDetails.OS_BUILD, Constants.ANDROID_BUILD)
                jInfo.put(ReportDetails.OS_VERSION, Constants.ANDROID_VERSION)

                // build
                obj.put(ReportDetails.EVENT, event)
                obj.put(ReportDetails.APP_VERSION, Constants.APP_VERSION_NAME)
                obj.put(ReportDetails.FROM, Constants.APP_PACKAGE)
                obj.put(ReportDetails.IME, Constants.IME)
                obj.put(ReportDetails.TIME, timestampFormat.format(Date()))
                obj.put(ReportDetails.INFO, jInfo)

                // add to local database
                database?.addLog(obj.toString())
            } catch (e: Throwable) {

            }
        }

        /**
         * Order matters: initialize loads the Constants that installExceptionHandler checks, and
         * database must be set before attachContext reaches submitStackTraces.
         */
        @JvmStatic
        fun register(context: Context, urlString: String) {
            initialize(context, urlString)
            disposables.clear()

            // Register Database
            database = ReportDB.getInstance(context)

            attachContext(context)
        }

        private fun initialize(context: Context?, url: String) {
            if (context != null) {
                startTime = if (startTime == 0L) {
                    System.currentTimeMillis()
                } else {
                    startTime
                }
                serverUrl = url
                // Setup the Constants
                Constants.loadFromContext(context)
            }
        }

        private fun attachContext(context: Context) {
            val ref = WeakReference<Context>(context)
            installAndSubmit(ref)
        }

        // Install the exception handler
        private fun installExceptionHandler(ref: WeakReference<Context>) {
            if (!TextUtils.isEmpty(Constants.APP_VERSION) &&
                !TextUtils.isEmpty(Constants.APP_PACKAGE)
            ) {
                val currentHandler = Thread.getDefaultUncaughtExceptionHandler()
                // Skips wrapping when an ExceptionHandler is already the default, so repeated
                // register calls don't stack it; otherwise the previous handler is handed to the
                // new one.
                if (currentHandler !is ExceptionHandler) {
                    Thread.setDefaultUncaughtExceptionHandler(ExceptionHandler(currentHandler))
                }
            }
        }

        private fun installAndSubmit(ref: WeakReference<Context>) {
            // Install the exception handler before submitting
            installExceptionHandler(ref)

            if (!submitting) {
                submitting = true

                // Send the stored reports
                submitStackTraces()
                submitting = false
            }
        }

        /**
         * Sends the reports stored in the local database to the server and
         * deletes them locally once the server answers with code 200.
         */
        private fun submitStackTraces() {
            // Nothing is sent when getLog returns null.
            val log = database!!.getLog()
            if (log != null) {
                val reportArray = JsonArray()
                for (i in log.values) {
                    reportArray.add(i)
                }
                val api = HttpURLConnectionBuilder.createApi(
                    serverUrl!!,
                    HttpURLConnectionBuilder.HttpReport::class.java
                )
                // subscribe returns at once; the callbacks run later on the new thread.
                val disposable = api.callReport(reportArray)
                    .subscribeOn(Schedulers.newThread())
                    .subscribe(
                        Consumer {
                            when (it.code) {
                                // Only a 200 deletes the rows that were sent; any other code or an
                                // error keeps them for the next register.
                                200 -> {
                                    database!!.deleteRow(log)
                                }
                                else -> {
                                    // nothing
                                }
                            }
                        },
                        Consumer {
                            it.printStackTrace()
                        })
                disposables.add(disposable)
            }
        }
    }
}
