/*
 * Runs the library the way an app does and prints each result instead of asserting. A report is
 * stored and uploaded to a ReportServer, a RideSocket connects to a DispatchServer and waits for
 * one reply, an amount is formatted and a Google marker is moved. Each server is closed by use
 * when its block ends, so the steps run strictly one after another. The main method runs the class
 * through JUnitCore and turns any failure into exit code 1.
 */
package com.mivitra.example

import com.google.android.gms.maps.model.Marker
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.mivitra.analytics.ReportManager
import com.mivitra.lib.library.QUpSocket
import com.mivitra.lib.library.util.NumberUtils
import com.mivitra.mapprovider.map.QUpMarker
import com.mivitra.stubs.DispatchServer
import com.mivitra.stubs.ReportServer
import io.socket.client.IO
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

/**
 * The library used as an app uses it. Robolectric is the Android host here, so the example runs
 * through its runner; the report and dispatch servers are the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    /**
     * Counts down connected on onConnect so that run can block until the socket is up before it
     * emits. onError prints the error with its count, and the other callbacks do nothing.
     */
    class RideSocket : QUpSocket() {
        val connected = CountDownLatch(1)

        override fun onConnect(vararg args: Any?) = connected.countDown()
        override fun onReconnect(vararg args: Any?) {}
        override fun onReconnecting(attempt: Int) {}
        override fun onError(error: Exception?, count: Int) = println("socket error $count: $error")
        override fun onDisconnect() {}
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // Android's runtime always has a default handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> e.printStackTrace() }

        ReportServer().use { server ->
            ReportManager.register(context, server.url)
            ReportManager.report("booking", JSONObject().put("bookId", "B-1024"))
            // The next register uploads what is stored.
            ReportManager.register(context, server.url)
            // poll gives null after 20 seconds if nothing arrived, so a failed upload prints null
            // rather than throwing.
            println("report server received: ${server.received.poll(20, TimeUnit.SECONDS)}")
        }

        DispatchServer("ride").use { server ->
            val socket = RideSocket()
            socket.connect(server.url, Gson(), IO.Options())
            // Blocks until onConnect counts the latch down, for at most 20 seconds.
            socket.connected.await(20, TimeUnit.SECONDS)
            // emit returns a stream of the reply, parsed into JsonObject with the Gson given to
            // connect. A DispatchServer named ride answers the ride event.
            val reply = socket.emit<JsonObject>("ride", JSONObject().put("pickup", "Ben Thanh"), JsonObject::class.java)
            // blockingFirst waits on this thread for the first reply.
            println("socket reply: ${reply.blockingFirst()}")
            socket.disconnect()
        }

        // The digits are read as minor units, so 12812 prints as 128.12 with the currency's sign.
        println("formatted amount: ${NumberUtils.formatText("12812", "USD")}")

        val marker = QUpMarker.Builder<Marker>().`object`(Marker()).build()
        marker.setPosition(10.7769, 106.7009)
        // getPosition gives latitude then longitude, or null when no marker is wrapped; here a
        // Marker is wrapped, so the !! holds.
        println("marker position: ${marker.getPosition()!!.toList()}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // runClasses honours RunWith, so run gets its Android environment even when started
            // from this plain main.
            val result = JUnitCore.runClasses(Example::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
