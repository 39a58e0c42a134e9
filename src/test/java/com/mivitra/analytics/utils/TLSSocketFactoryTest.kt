/*
 * Checks that both TLSSocketFactory classes, the analytics one and the mapprovider one, enable
 * only TLSv1.2. The check covers sockets the factory opens itself and sockets it layers over an
 * open plain socket.
 */
package com.mivitra.analytics.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import com.mivitra.mapprovider.utils.TLSSocketFactory as MapTLSSocketFactory

class TLSSocketFactoryTest {

    private fun enabledProtocols(factory: SSLSocketFactory): List<List<String>> {
        val loopback = InetAddress.getLoopbackAddress()
        // A loopback server on a free port lets both sockets connect. Only the enabled protocols
        // are read, so no handshake is needed.
        return ServerSocket(0, 1, loopback).use { server ->
            val direct = factory.createSocket(loopback, server.localPort) as SSLSocket
            // Passing true makes closing the SSL socket close the wrapped plain socket too.
            val layered = factory.createSocket(Socket(loopback, server.localPort), "localhost", server.localPort, true) as SSLSocket
            listOf(direct, layered).map { socket -> socket.use { it.enabledProtocols.toList() } }
        }
    }

    @Test
    fun bothFactoriesEnableOnlyTls12() {
        for (factory in listOf(TLSSocketFactory(), MapTLSSocketFactory())) {
            assertEquals(listOf(listOf("TLSv1.2"), listOf("TLSv1.2")), enabledProtocols(factory))
        }
    }
}
