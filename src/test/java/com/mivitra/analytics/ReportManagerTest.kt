/*
 * Checks ReportManager against its SQLite table and a ReportServer. report adds one row per call,
 * and a later register uploads every row, deleting them after a successful upload and keeping them
 * when the server cannot be reached. An uncaught exception becomes a stored crash report.
 * storedReports reads the table directly, and waitFor polls it, because deletion happens off the
 * test thread. setUp empties the table and installs a handler that collects uncaught exceptions
 * for the crash test to compare.
 */
package com.mivitra.analytics

import android.content.Context
import android.os.Build
import com.mivitra.analytics.utils.Util
import com.mivitra.stubs.ReportServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

/** Every report in the store, oldest first, read with SQL so that reports of one millisecond count apart. */
fun storedReports(context: Context): List<JSONObject> {
    // Reading the table with SQL bypasses ReportManager, so the tests see exactly the rows it
    // wrote.
    val cursor = ReportDB.getInstance(context).readableDatabase.rawQuery("SELECT log FROM report ORDER BY rowid", null)
    // generateSequence stops at the first null, which comes once moveToNext passes the last row.
    // Each log column is parsed back into JSON, and use closes the cursor.
    return cursor.use { generateSequence { if (it.moveToNext()) JSONObject(it.getString(0)) else null }.toList() }
}

/**
 * Polls every 50 ms for up to 20 seconds and returns the condition's final value, so a condition
 * never met gives false instead of throwing.
 */
fun waitFor(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 20000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
    return condition()
}

@RunWith(RobolectricTestRunner::class)
class ReportManagerTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Filled by the default handler set in setUp. The crash test expects ReportManager to pass
     * each uncaught exception on to this previous handler exactly once.
     */
    private val crashes = ArrayList<Throwable>()

    @Before
    fun setUp() {
        // Android's runtime always has a default handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        // The store is a singleton that outlives a test.
        ReportDB.getInstance(context).writableDatabase.delete("report", null, null)
    }

    @Test
    fun registerUploadsTheStoredReportsAndDeletesThemOnCode200() {
        ReportServer().use { server ->
            // report urls have a path, which the upload keeps
            ReportManager.register(context, server.url + "rs/")
            // a quick burst puts several reports in one millisecond
            val burst = (1..20).map { "ride$it" }
            burst.forEach { ReportManager.report(it, "booked") }
            ReportManager.register(context, server.url + "rs/")

            // All 20 reports arrive together as one JSON array, and the set comparison ignores
            // their order.
            val uploaded = server.received.poll(20, TimeUnit.SECONDS)!!
            assertEquals(burst.toSet(), uploaded.map { it.asJsonObject["event"].asString }.toSet())
            // server.paths records the request path: the rs/ given to register stays in front of
            // api/report/add.
            assertEquals("/rs/api/report/add", server.paths.poll())
            // Rows are deleted after the response, on another thread, so the table is polled until
            // it is empty.
            assertTrue(waitFor { storedReports(context).isEmpty() })
        }
    }

    @Test
    fun registerKeepsTheReportsWhenTheUploadFailsAndSendsThemNextTime() {
        // Closing the server at once leaves a url that refuses connections, which makes the upload
        // fail.
        val closed = ReportServer().apply { close() }.url
        ReportManager.register(context, closed)
        ReportManager.report("ride", null)
        ReportManager.register(context, closed)
        // The sleep gives the failed upload time to end before the table is read; the report must
        // still be there.
        Thread.sleep(2000)
        assertEquals(listOf("ride"), storedReports(context).map { it.getString("event") })

        ReportServer().use { server ->
            ReportManager.register(context, server.url)
            // The kept report goes out with the next register to a live server, as an array of
            // one.
            assertEquals(1, server.received.poll(20, TimeUnit.SECONDS)!!.size())
        }
    }

    @Test
    fun reportStoresOneRecordForEachKindOfInfo() {
        // setUp emptied the table, so this register has nothing to upload. It is still needed,
        // because report before any register stores nothing.
        ReportServer().use { ReportManager.register(context, it.url) }
        ReportManager.report("text", "some text")
        ReportManager.report("json", JSONObject().put("bookId", "b1"))
        ReportManager.report("error", IllegalStateException("boom"))
        ReportManager.report("plain", null)

        val reports = storedReports(context)
        assertEquals(listOf("text", "json", "error", "plain"), reports.map { it.getString("event") })
        for (report in reports) {
            assertEquals("1.0", report.getString("version"))
            assertEquals("com.mivitra.lib", report.getString("from"))
            assertEquals(Util.getDeviceId(context), report.getString("ime"))
            // The time has a numeric zone offset such as +0700 and no milliseconds.
            assertTrue(report.getString("time").matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d{4}")))
            assertEquals(Build.DISPLAY, report.getJSONObject("info").getString("osBuild"))
            assertEquals(Build.VERSION.RELEASE, report.getJSONObject("info").getString("osVersion"))
        }
        val infos = reports.map { it.getJSONObject("info") }
        // A String info lands in stacktrace, a JSONObject is merged in as keys with no stacktrace,
        // a Throwable gives its stack trace text, and null leaves only the two os keys.
        assertEquals("some text", infos[0].getString("stacktrace"))
        assertEquals("b1", infos[1].getString("bookId"))
        assertFalse(infos[1].has("stacktrace"))
        assertTrue(infos[2].getString("stacktrace").startsWith("java.lang.IllegalStateException: boom"))
        assertEquals(setOf("osBuild", "osVersion"), infos[3].keys().asSequence().toSet())
    }

    @Test
    fun anUncaughtExceptionIsStoredAsCrashAndReachesThePreviousHandlerOnce() {
        ReportServer().use { server ->
            ReportManager.register(context, server.url)
            // A second register must not chain ReportManager's handler onto itself, or the crash
            // would reach crashes twice.
            ReportManager.register(context, server.url)
        }
        val crash = IllegalStateException("crash")
        // The thread dies of the exception, which runs the default handler on that same thread, so
        // join returns only after it has been handled.
        Thread { throw crash }.apply { start(); join() }

        assertEquals(listOf<Throwable>(crash), crashes)
        assertEquals(listOf("crash"), storedReports(context).map { it.getString("event") })
    }
}

@RunWith(RobolectricTestRunner::class)
class ReportBeforeRegisterTest {

    @Test
    fun reportStoresNothingBeforeRegister() {
        val context: Context = RuntimeEnvironment.getApplication()
        ReportManager.report("early", "info")
        // With no register yet, report drops the event and the table stays empty.
        assertEquals(emptyList<JSONObject>(), storedReports(context))
    }
}
