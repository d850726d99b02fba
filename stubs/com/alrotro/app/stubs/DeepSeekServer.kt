// Stand-in for the DeepSeek API (GET /user/balance, POST /chat/completions) on 127.0.0.1, for this
// machine, which cannot reach the real service. It answers from the request: the bearer key must be
// one it was started with (401 otherwise); a chat answers the last user message: a message whose text
// is a JSON object gets that object back as the reply's content, other text a clarification_required
// document asking about it, images without JSON text a review_required summary that counts them.
package com.alrotro.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DeepSeekServer(private val keys: Set<String>) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val route = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val (code, body) = when {
            route != "GET /user/balance" && route != "POST /chat/completions" -> 404 to error("Not Found")
            key !in keys -> 401 to error("Authentication Fails, Your api key is invalid")
            // The real balance endpoint also returns balance_infos with amounts per currency; this
            // stub returns only is_available.
            route == "GET /user/balance" -> 200 to JSONObject().put("is_available", true)
            else -> 200 to chat(JSONObject(exchange.requestBody.readBytes().decodeToString()))
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    private fun chat(request: JSONObject): JSONObject {
        val messages = request.getJSONArray("messages")
        val last = (messages.length() - 1 downTo 0).map(messages::getJSONObject).first { it.getString("role") == "user" }
        val parts = last.opt("content").let { it as? JSONArray ?: JSONArray().put(JSONObject().put("type", "text").put("text", it)) }
        val text = (0 until parts.length()).map(parts::getJSONObject).filter { it.getString("type") == "text" }.joinToString("\n") { it.getString("text") }.trim()
        val images = (0 until parts.length()).count { parts.getJSONObject(it).getString("type") == "image_url" }
        val json = runCatching { JSONObject(text) }.getOrNull()
        val content = when {
            json != null -> text
            images > 0 -> JSONObject().put("schema_version", 1).put("status", "review_required")
                .put("summary", "收到 $images 张图片，请核对其中的时间安排后用文字补充。").toString()
            else -> JSONObject().put("schema_version", 1).put("status", "clarification_required")
                .put("question", "「$text」具体是哪一天的什么时间段？结束后要恢复成什么模式？")
                .put("missing_fields", JSONArray().put("start").put("end")).toString()
        }
        // The real API's usage counts tokens, but this stub counts the characters of every
        // message's content, and completion_tokens counts the reply's characters.
        val prompt = (0 until messages.length()).sumOf { messages.getJSONObject(it).opt("content").toString().length }
        return JSONObject().put("id", UUID.randomUUID().toString()).put("object", "chat.completion").put("model", request.getString("model"))
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("finish_reason", "stop")
                .put("message", JSONObject().put("role", "assistant").put("content", content))))
            .put("usage", JSONObject().put("prompt_tokens", prompt).put("completion_tokens", content.length).put("total_tokens", prompt + content.length))
    }
}
