// Stand-in for the analytics report server, which cannot be had here. It listens on a free port of
// this machine, takes POST <any path>/api/report/add with the JSON array of reports, so that a url
// registered with a path works too, keeps what it received and the path it came to, and answers
// {"code":200}; a body that is not a JSON array gets {"code":400}, any other path 404.
package com.mivitra.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

class ReportServer : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    // Each upload's array of reports and the path it came to, in the order received.
    val received = LinkedBlockingQueue<JsonArray>()
    val paths = LinkedBlockingQueue<String>()

    val url: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            if (!exchange.requestURI.path.endsWith("/api/report/add")) {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
                return@createContext
            }
            val body = exchange.requestBody.reader().readText()
            val reports = try { JsonParser.parseString(body) } catch (e: Exception) { null }
            val accepted = exchange.requestMethod == "POST" && reports is JsonArray
            val answer = "{\"code\":${if (accepted) 200 else 400}}".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
            // kept once answered, so that a caller may stop the server as soon as it sees it
            if (accepted) {
                paths.add(exchange.requestURI.path)
                received.add(reports as JsonArray)
            }
        }
        server.start()
    }

    override fun close() {
        server.stop(0)
    }
}
