/*
 * Checks that writeCrashReport writes a ReportDetails' JSON, plus a time field, to a file named
 * after its id with .report added. The file goes in the files folder that
 * Constants.loadFromContext records, so loadFromContext has to run first.
 */
package com.mivitra.analytics.model

import com.mivitra.analytics.Constants
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReportDetailsTest {

    @Test
    fun writeCrashReportWritesTheObjectWithItsTimeIntoTheFilesFolder() {
        val context = RuntimeEnvironment.getApplication()
        Constants.loadFromContext(context)
        val details = ReportDetails("c1")
        details.`object` = JSONObject().put(ReportDetails.EVENT, ReportDetails.CRASH)

        details.writeCrashReport()

        val written = JSONObject(File(context.filesDir, "c1.report").readText())
        assertEquals("crash", written.getString("event"))
        // This time is UTC with milliseconds and a trailing Z, unlike the numeric offset in stored
        // reports.
        assertTrue(written.getString("time").matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z")))
    }
}
