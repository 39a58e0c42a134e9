/*
 * Wraps a Socket.IO client so subclasses get connection lifecycle callbacks and callers can send
 * requests as RxJava Flowables that end on a reply, an ack or a timeout. connect builds the socket
 * and routes its built-in events through handleEvent, which drops repeats within one second and
 * tracks connect, error and disconnect times before calling the abstract hooks. send registers a
 * one-shot reply listener under the action's name, starts a timer for that action in the timers
 * map, and emits; whichever of reply or timer fires first cancels the other. Most methods
 * dereference socket with !!, so connect must run before on, send, off or id.
 */
package com.mivitra.lib.library

import com.google.gson.Gson
import com.mivitra.lib.library.util.Logger
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import org.json.JSONObject
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

abstract class QUpSocket {

    /**
     * ON, WOOL and WOE wait for a reply event with the action's name, while WOO does not; WOOL
     * gets a 120000 ms timeout instead of 30000, and WOE on timeout gives the subscriber neither
     * an error nor completion.
     */
    protected enum class Mode {
        ON,
        WOO,
        WOOL,
        WOE
    }

    companion object
    {
        // Milliseconds; a reconnecting event reaches onReconnecting only if the last error came
        // more than this long after the last disconnect, e.g. disconnect at 0 and error at 50000
        // gives 50000 > 45000.
        private const val reconnectThreshold : Long = 45000
    }

    private var socket: Socket? = null
    /**
     * Zero means no connect accepted yet, which makes the next accepted connect call onConnect
     * rather than onReconnect.
     */
    private var lastConnectTime: Long = 0
    private var disconnectTime: Long = 0
    private var lastErrorTime: Long = 0
    private var errorCount = 0
    private val tag: String
    private var gson: Gson? = null
    /**
     * Keyed by action name, so a second send of the same action disposes and replaces the first
     * one's timer.
     */
    private val timers: MutableMap<String, Disposable> = hashMapOf()

    init {
        this.tag = javaClass.simpleName
    }

    fun connect(url: String, gson: Gson, options: IO.Options) {
        this.gson = gson
        // Zeroing lastConnectTime makes the new socket's first connect report onConnect, not
        // onReconnect.
        if (socket != null) {
            socket!!.disconnect()
            lastConnectTime = 0
            socket = null
        }
        // EVENT_CONNECT and EVENT_RECONNECT both map to "connect" and the three error events to
        // "error", so handleEvent's one-second guard stops a pair fired together from calling a
        // hook twice.
        socket = IO.socket(url, options)
        socket!!.on(Socket.EVENT_CONNECT) { args: Array<Any?> ->
            handleEvent("connect", args)
            logEvent("socket connected", args)
        }
            .on(Socket.EVENT_CONNECTING) { args: Array<Any?> ->
                logEvent("socket connecting", args)
            }
            .on(Socket.EVENT_CONNECT_ERROR) { args: Array<Any?> ->
                handleEvent("error", args)
                logEvent("socket connect error", args)
            }
            .on(Socket.EVENT_ERROR) { args: Array<Any?> ->
                handleEvent("error", args)
                logEvent("socket error", args)
            }
            .on(Socket.EVENT_DISCONNECT) { args: Array<Any?> ->
                handleEvent("disconnect", args)
                logEvent("socket disconnect", args)
            }
            .on(Socket.EVENT_RECONNECT) { args: Array<Any?> ->
                handleEvent("connect", args)
                logEvent("socket reconnect", args)
            }
            .on(Socket.EVENT_RECONNECTING) { args: Array<Any?> ->
                handleEvent("reconnecting", args)
                logEvent("socket reconnecting", args)
            }
            .on(Socket.EVENT_RECONNECT_ERROR) { args: Array<Any?> ->
                handleEvent("error", args)
                logEvent("socket reconnect error", args)
            }
        // Listeners are attached before connecting, so events from the start of the connection
        // reach them.
        socket!!.connect()
    }

    private fun handleEvent(event: String, args: Array<Any?>) {
        when (event) {
            "connect" -> {
                val now = System.currentTimeMillis()
                // A connect within 1000 ms of the last accepted one is dropped, e.g. last at 10000
                // and now 10400 gives 400 < 1000.
                if (now - lastConnectTime < 1000) {
                    return
                }
                if (lastConnectTime > 0) {
                    onReconnect(*args)
                } else {
                    onConnect(*args)
                }
                // Accepting a connect clears error and disconnect tracking, so the next failure
                // reports count 1 again.
                lastConnectTime = now
                lastErrorTime = 0
                errorCount = 0
                disconnectTime = 0
            }
            "reconnecting" -> {
                if (lastErrorTime - disconnectTime > reconnectThreshold) {
                    // The attempt number must arrive as an Int in the first argument.
                    onReconnecting(args[0] as Int)
                }
            }
            "error" -> {
                val now = System.currentTimeMillis()
                // An error within 1000 ms of the last accepted one is dropped without counting.
                if (now - lastErrorTime < 1000) {
                    return
                }
                lastErrorTime = now
                // The as? cast yields null when the first argument is not an Exception; the
                // pre-increment makes the first error report count 1.
                onError(args[0] as? Exception?, ++errorCount)
            }
            "disconnect" -> {
                // This time is the baseline for the reconnectThreshold check.
                disconnectTime = System.currentTimeMillis()
                onDisconnect()
            }
        }
    }

    protected abstract fun onConnect(vararg args: Any?)

    protected abstract fun onReconnect(vararg args: Any?)

    protected abstract fun onReconnecting(attempt: Int)

    protected abstract fun onError(error: Exception?, count: Int)

    protected abstract fun onDisconnect()

    // Logs the first element when given a non-empty array, otherwise the value itself
    private fun logEvent(action: String, value: Any?) {
        val data = if (value is Array<*> && value.isNotEmpty()) value[0] else value
        Logger.d(tag, action, data)
    }

    /**
     * The listener stays for the socket's lifetime and gets each payload parsed by gson into type;
     * returns this for chaining.
     */
    fun <S> on(action: String, listener: Emitter.Listener, type: Type): QUpSocket
    {
        socket!!.on(action) { args: Array<Any?> ->
            if (args.count() > 1) {
                val callback: Ack = args[args.count() - 1] as Ack
                callback.call(action)
            }
            // An event without data is parsed from an empty JSON object.
            var data : Any = JSONObject()
            if(args.isNotEmpty() && args[0] != null)
            {
                data = args[0]!!
            }
            val obj : S = gson!!.fromJson<S>(data.toString(), type)
            listener.call(obj)

            logEvent(action, data)
        }
        return this
    }

    /**
     * Observable.create is cold, so each subscription re-registers the listener, restarts the
     * timer and emits again.
     */
    protected open fun <S> send(action: String, emitData: Any, mode: Mode, clazz: Type): Flowable<S>
    {
        val obs = Observable.create<S> { emitter ->
            if (mode != Mode.WOO) {
                // The listener removes itself and the timer on its first call, so one reply at
                // most is delivered; off(action) also removes any listener added for that name
                // through on.
                socket!!.on(action) { args ->
                    socket!!.off(action)
                    cancelTimer(action)
                    var data : Any = JSONObject()
                    if(args.isNotEmpty() && args[0] != null)
                    {
                        data = args[0]!!
                    }
                    // A reply arriving after the subscriber disposed is logged but not delivered.
                    if(!emitter.isDisposed) {
                        emitter.onNext(gson!!.fromJson<S>(data.toString(), clazz))
                        emitter.onComplete()
                    }

                    logEvent(action, data)
                }
            }
            // The timer starts before the emit so a fast ack or reply finds it to cancel.
            scheduleTimeout(emitter, action, when(mode)
            {
                Mode.WOOL -> 120000
                else -> 30000
            }, mode, emitData)
            // emitData goes out as a single argument, and the lambda runs when the server
            // acknowledges the emit.
            socket!!.emit(action, arrayOf(emitData)) {
                // WOO waits for no reply, so the server's ack of the emit ends it.
                if (mode == Mode.WOO) {
                    cancelTimer(action)
                    emitter.onComplete()
                }
            }

            logEvent(action, emitData)
        }
        // At most one value is emitted per subscription, and BUFFER queues it for a slow consumer.
        return obs.toFlowable(BackpressureStrategy.BUFFER)
    }

    fun <S> emit(action: String, emitData: Any, clazz: Type): Flowable<S>
    {
        return send(action, emitData, Mode.ON, clazz)
    }

    fun <S> emitWOE(action: String, emitData: Any, clazz: Type): Flowable<S>
    {
        return send(action, emitData, Mode.WOE, clazz)
    }

    fun <S> emitWOO(action: String, emitData: Any, clazz: Type): Flowable<S>
    {
        return send(action, emitData, Mode.WOO, clazz)
    }

    fun <S> emitWOOL(action: String, emitData: Any, clazz: Type): Flowable<S>
    {
        return send(action, emitData, Mode.WOOL, clazz)
    }

    /**
     * Disconnect from the server
     */
    open fun disconnect()
    {
        socket?.disconnect()
    }

    fun off(action: String)
    {
        socket!!.off(action)
    }

    fun off()
    {
        socket!!.off()
    }

    fun connected(): Boolean
    {
        return socket?.connected() ?: false
    }

    fun id(): String
    {
        return socket!!.id()
    }

    /**
     * Synchronized with cancelTimer so replacing and disposing timers do not interleave across
     * socket and timer threads.
     */
    @Synchronized
    private fun <S>scheduleTimeout(emitter: ObservableEmitter<S>, action: String, timeout: Long, mode: Mode, emitData: Any) {
        cancelTimer(action)
        // Both the timer's tick and any error from it lead to onTimeout.
        timers[action] = Observable.timer(timeout, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.newThread())
            .subscribe(
                {
                    onTimeout(emitter, action, mode, emitData)
                },
                {
                    onTimeout(emitter, action, mode, emitData)
                }
            )
    }

    private fun <S>onTimeout(emitter: ObservableEmitter<S>, action: String, mode: Mode, emitData: Any)
    {
        // WOO registered no reply listener, so only the other modes remove one.
        if (mode != Mode.WOO) {
            socket!!.off(action)
        }
        if (mode != Mode.WOE) {
            // A JSONObject payload is copied through its text so the error fields are not added to
            // the caller's object; any other payload is nested under "emitData".
            val data = if (emitData is JSONObject) {
                JSONObject(emitData.toString())
            } else {
                JSONObject().put("emitData", emitData)
            }
            // With a null socket, org.json's put with a null value leaves "connected" and
            // "socketId" out.
            data.put("error", "timeout").put("connected", socket?.connected()).put("socketId", socket?.id())
            logEvent(action, data)
            if(!emitter.isDisposed) {
                // Every mode but WOE ends here with a TimeoutException, WOO included when no ack
                // came.
                emitter.onError(TimeoutException("timeout"))
            }
        }
    }

    @Synchronized
    fun cancelTimer(action: String?)
    {
        // A named action disposes and removes only its own entry, and an unknown name does
        // nothing.
        if(action != null && timers[action] != null) {
            try {
                timers[action]?.dispose()
                timers.remove(action)
            }
            catch (e: Throwable)
            {
                //do nothing
            }
        }
        else if(action == null)
        {
            for(timer in timers.values)
            {
                timer.dispose()
            }
            timers.clear()
        }
    }

}
