/*
 * Exercises QUpSocket against a DispatchServer through DispatchSocket, which queues one string per
 * callback so tests can read callbacks in the order they fired. The tests cover connect, on and
 * off for pushed events parsed with Gson, emit replies, and emitWOO ending on the server's
 * acknowledgement. They also cover a timeout for unanswered emits that emitWOE and cancelTimer
 * avoid, and the sequence of callbacks when the server stops and comes back on its port. The
 * socket is created per test and disconnected in tearDown.
 */
package com.mivitra.lib.library

import com.google.gson.Gson
import com.mivitra.stubs.DispatchServer
import io.socket.client.IO
import io.socket.emitter.Emitter
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The type Gson parses payloads into; data class equality lets a result be compared with Ride(n).
 */
data class Ride(val id: Int)

/** The caller's part: a subclass that notes each callback. */
class DispatchSocket : QUpSocket() {
    val events = LinkedBlockingQueue<String>()

    /**
     * Gives null after 20 seconds with no callback, so a missing callback fails an assert instead
     * of hanging.
     */
    fun next(): String? = events.poll(20, TimeUnit.SECONDS)

    override fun onConnect(vararg args: Any?) { events.add("connect") }
    override fun onReconnect(vararg args: Any?) { events.add("reconnect") }
    override fun onReconnecting(attempt: Int) { events.add("reconnecting $attempt") }
    override fun onError(error: Exception?, count: Int) { events.add("error $count") }
    override fun onDisconnect() { events.add("disconnect") }
}

@RunWith(RobolectricTestRunner::class)
class QUpSocketTest {

    private val socket = DispatchSocket()

    @After
    fun tearDown() {
        // Also runs after a test's own disconnect, which the first test shows is accepted.
        socket.disconnect()
    }

    @Test
    fun connectOnEmitOffAndDisconnectReachTheServerAndTheSubclass() {
        DispatchServer("ride").use { server ->
            socket.connect(server.url, Gson(), IO.Options())
            assertEquals("connect", socket.next())
            assertTrue(socket.connected())
            assertTrue(socket.id().isNotEmpty())

            val pushed = LinkedBlockingQueue<Any>()
            // on parses each payload into Ride before calling the listener, so it[0] is a Ride.
            socket.on<Ride>("pushed", Emitter.Listener { pushed.add(it[0]) }, Ride::class.java)
            // The server sends the map as an object with id 7.
            server.push("pushed", mapOf("id" to 7))
            assertEquals(Ride(7), pushed.poll(20, TimeUnit.SECONDS))

            // The server named ride answers with the payload it got, so the reply is Ride(5).
            val reply = socket.emit<Ride>("ride", JSONObject().put("id", 5), Ride::class.java)
            assertEquals(Ride(5), reply.timeout(20, TimeUnit.SECONDS).blockingFirst())

            // A push after off is not handed on; the reply after it shows that it had arrived.
            socket.off("pushed")
            server.push("pushed", mapOf("id" to 8))
            socket.emit<Ride>("ride", JSONObject().put("id", 6), Ride::class.java).blockingFirst()
            assertTrue(pushed.isEmpty())

            socket.disconnect()
            // A disconnect made by the client also reaches onDisconnect.
            assertEquals("disconnect", socket.next())
            assertFalse(socket.connected())
        }
    }

    @Test
    fun anEmitWooEndsWhenTheServerAcknowledgesIt() {
        DispatchServer("seen").use { server ->
            socket.connect(server.url, Gson(), IO.Options())
            assertEquals("connect", socket.next())

            // test() subscribes at once. The seen server acknowledges without data, so the stream
            // completes with no values.
            val woo = socket.emitWOO<Ride>("seen", JSONObject(), Ride::class.java).test()
            assertTrue(woo.await(20, TimeUnit.SECONDS))
            woo.assertNoErrors().assertNoValues()
        }
    }

    @Test
    fun anEmitWithoutReplyTimesOutButWoeAndACancelledTimerDoNot() {
        DispatchServer().use { server ->
            socket.connect(server.url, Gson(), IO.Options())
            assertEquals("connect", socket.next())

            // A DispatchServer with no name answers nothing. A plain emit ends in
            // TimeoutException, emitWOE has no timeout, and cancelTimer on an event name stops
            // that emit's timer.
            val plain = socket.emit<Ride>("quiet", JSONObject(), Ride::class.java).test()
            val woe = socket.emitWOE<Ride>("quietWoe", JSONObject(), Ride::class.java).test()
            val cancelled = socket.emit<Ride>("quietCancelled", JSONObject(), Ride::class.java).test()
            socket.cancelTimer("quietCancelled")

            // The plain emit's timeout must end its stream with an error within 40 seconds.
            assertTrue(plain.await(40, TimeUnit.SECONDS))
            plain.assertError(TimeoutException::class.java)
            // All three were emitted together, so one more second lets any timer of the other two
            // fire before they are checked.
            Thread.sleep(1000)
            woe.assertNoErrors().assertNotComplete()
            cancelled.assertNoErrors().assertNotComplete()
        }
    }

    @Test
    fun aServerThatStopsReachesOnDisconnectAndOnErrorWithItsCountThenOnReconnect() {
        val server = DispatchServer()
        socket.connect(server.url, Gson(), IO.Options())
        assertEquals("connect", socket.next())

        server.close()
        // The count in onError rises with each error: 1 on the drop, then 2 after onDisconnect.
        assertEquals(listOf("error 1", "disconnect", "error 2"), listOf(socket.next(), socket.next(), socket.next()))

        DispatchServer(port = server.port).use {
            var event = socket.next()
            // Errors from attempts made before the new server is up are skipped, however many
            // there are.
            while (event!!.startsWith("error")) event = socket.next()
            assertEquals("reconnect", event)
        }
    }
}
