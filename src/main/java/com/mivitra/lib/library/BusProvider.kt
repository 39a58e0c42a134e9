/*
 * Delegates to a wrapped Otto Bus and moves posts made off the main thread onto it, so the wrapped
 * bus is always posted to on the main thread.
 */
package com.mivitra.lib.library

import android.os.Handler
import android.os.Looper

import com.squareup.otto.Bus

class BusProvider(private val bus: Bus) : Bus() {

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun register(obj: Any) {
        bus.register(obj)
    }

    override fun unregister(obj: Any) {
        try {
            bus.unregister(obj)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

    }

    override fun post(event: Any) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event)
        } else {
            // The event is queued, so it is delivered after this call returns.
            mainHandler.post { bus.post(event) }
        }
    }
}
