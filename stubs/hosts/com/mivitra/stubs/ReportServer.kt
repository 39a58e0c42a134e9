// Stand-in for the analytics report server, which cannot be had here. It listens on a free port of
// this machine, takes POST /api/report/add with the JSON array of reports, keeps what it received
// and answers {"code":200}; a body that is not a JSON array gets {"code":400}.
package com.mivitra.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

class ReportServer : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    // Each upload's array of reports, in the order received.
    val received = LinkedBlockingQueue<JsonArray>()

    val url: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/api/report/add") { exchange ->
            val body = exchange.requestBody.reader().readText()
            val reports = try { JsonParser.parseString(body) } catch (e: Exception) { null }
            val accepted = exchange.requestMethod == "POST" && reports is JsonArray
            val answer = "{\"code\":${if (accepted) 200 else 400}}".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
            // kept once answered, so that a caller may stop the server as soon as it sees it
            if (accepted) received.add(reports as JsonArray)
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
