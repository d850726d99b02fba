// Stand-in for the usage-report host, on 127.0.0.1: takes POST /api/v1/usage JSON reports, checks
// the fields the app sends (software_id, software_name, a 64-hex machine_id, a UUID event_id),
// answers 201 and prints each report it takes, or 400 for a malformed one.
package com.alrotro.app.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class ReportServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}/api/v1/usage"
    val reports = CopyOnWriteArrayList<JSONObject>()

    init {
        server.createContext("/api/v1/usage") { exchange ->
            exchange.use {
                val report = runCatching { JSONObject(it.requestBody.readBytes().decodeToString()) }.getOrNull()
                val valid = it.requestMethod == "POST" && report != null &&
                    report.optString("software_id").isNotBlank() && report.optString("software_name").isNotBlank() &&
                    Regex("[0-9a-f]{64}").matches(report.optString("machine_id")) &&
                    runCatching { UUID.fromString(report.getString("event_id")).toString() == report.getString("event_id") }.getOrDefault(false)
                if (valid) { reports.add(report); println("report host: $report") }
                it.sendResponseHeaders(if (valid) 201 else 400, -1)
            }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)
}
