/*
 * Checks the two outputs that Logger.init selects. With its second argument true, each call at or
 * above the level goes to logcat, with long info split into pieces. With it false, each such call
 * becomes a ReportManager report and logcat stays empty.
 */
package com.mivitra.lib.library.util

import android.util.Log
import com.mivitra.analytics.ReportManager
import com.mivitra.analytics.storedReports
import com.mivitra.stubs.ReportServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerTest {

    @Test
    fun debugWritesTheEventAndLongInfoInChunksToLogcat() {
        Logger.init(Log.DEBUG, true)
        // After the event line, the info is logged in pieces of at most 4000 characters: 4000,
        // 4000 and 1000. The text after the newline goes on a line of its own.
        Logger.d("Tag", "event", "a".repeat(9000) + "\nend")
        // Info is above debug, so this init logs it too.
        Logger.i("Tag", "info")

        assertEquals(listOf("event", "a".repeat(4000), "a".repeat(4000), "a".repeat(1000), "end", "info"),
            ShadowLog.getLogsForTag("Tag").map { it.msg })
    }

    @Test
    fun otherwiseTheEventBecomesAnAnalyticsReport() {
        val context = RuntimeEnvironment.getApplication()
        // Gives register a default handler to chain to, as the other report tests do.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        // One register lets report store rows, and the server is closed straight away.
        ReportServer().use { ReportManager.register(context, it.url) }
        Logger.init(Log.INFO, false)

        Logger.i("Tag", "event")
        Logger.i("Tag", "withInfo", "details")
        // Debug is below info, so it is dropped.
        Logger.d("Tag", "dropped")

        val reports = storedReports(context)
        // Without info, the event is stored with its tag in front, Tag-event; with info the event
        // stands alone and the info goes into stacktrace.
        assertEquals(listOf("Tag-event", "withInfo"), reports.map { it.getString("event") })
        assertEquals("details", reports[1].getJSONObject("info").getString("stacktrace"))
        assertEquals(emptyList<ShadowLog.LogItem>(), ShadowLog.getLogsForTag("Tag"))
    }
}
