// Stand-in for the dispatch server that QUpSocket talks to, which cannot be had here: a real
// Socket.IO server (netty-socketio) on a free port of this machine. Each event named when it is
// made is answered with an event of the same name carrying what the client sent; push sends an
// event to every client.
package com.mivitra.stubs

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import java.net.InetAddress
import java.net.ServerSocket

class DispatchServer(
    vararg answered: String,
    val port: Int = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
) : AutoCloseable {

    private val server: SocketIOServer
    val url: String

    init {
        val config = Configuration()
        config.hostname = InetAddress.getLoopbackAddress().hostAddress
        config.port = port
        // so that a server can be started again on the port of one that stopped
        config.socketConfig.isReuseAddress = true
        server = SocketIOServer(config)
        for (action in answered) {
            server.addEventListener(action, Any::class.java) { client, data, _ -> client.sendEvent(action, data) }
        }
        server.start()
        url = "http://${config.hostname}:${config.port}"
    }

    fun push(action: String, data: Any) {
        server.broadcastOperations.sendEvent(action, data)
    }

    override fun close() {
        server.stop()
    }
}
