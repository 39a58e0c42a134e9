/*
 * Checks that BusProvider moves a post made on a background thread onto the main looper.
 * Subscribers therefore run there, and only once that looper is idled. It also checks that
 * unregistering an object that was never registered passes quietly and that unregistering stops
 * delivery.
 */
package com.mivitra.lib.library

import android.os.Looper
import com.squareup.otto.Bus
import com.squareup.otto.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BusProviderTest {

    class Subscriber {
        val received = ArrayList<String>()

        @Subscribe
        fun onRide(event: String) {
            // A call made off the main looper is stored with a suffix, so delivery on the wrong
            // thread changes the list.
            received.add(if (Looper.myLooper() == Looper.getMainLooper()) event else "$event off the main thread")
        }
    }

    @Test
    fun aPostFromABackgroundThreadReachesTheSubscribersOnTheMainLooper() {
        val bus = BusProvider(Bus())
        val subscriber = Subscriber()
        bus.register(subscriber)

        Thread { bus.post("ride") }.apply { start(); join() }
        // The post is waiting in the main looper's queue, so nothing has been delivered yet.
        assertEquals(emptyList<String>(), subscriber.received)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("ride"), subscriber.received)

        // This Subscriber was never registered, and the call must not throw.
        bus.unregister(Subscriber())
        bus.unregister(subscriber)
        bus.post("after")
        assertEquals(listOf("ride"), subscriber.received)
    }
}
