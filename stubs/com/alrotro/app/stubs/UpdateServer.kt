// Stand-in for the update manifest host, on 127.0.0.1: GET /update.json serves the manifest file it
// was given, read anew on every request (update.json beside this file is a sample for this app).
package com.alrotro.app.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class UpdateServer(private val manifest: File) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/update.json"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                val found = it.requestMethod == "GET" && it.requestURI.path == "/update.json" && manifest.isFile
                val bytes = if (found) manifest.readBytes() else "Not Found".toByteArray()
                it.responseHeaders.add("Content-Type", if (found) "application/json" else "text/plain")
                it.sendResponseHeaders(if (found) 200 else 404, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)
}
