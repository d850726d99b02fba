/*
 * Stores conversation images as PNG files in private storage and turns history messages into
 * request messages that embed them. retained picks the kept ids from the history, message inlines
 * only those as base64 data URLs, and prune deletes every other file.
 */
package com.alrotro.app

import android.content.Context
import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class ConversationImages(context: Context) {
    private val directory = File(context.filesDir, "conversation_images").apply { mkdirs() }

    private fun file(id: String): File {
        // Only letters, digits and hyphens up to 80 characters pass, so an id cannot name a path
        // outside the directory.
        require(id.matches(Regex("[a-zA-Z0-9-]{1,80}"))) { "无效图片标识" }
        return File(directory, "$id.png")
    }

    fun save(id: String, bytes: ByteArray) = file(id).writeBytes(bytes)

    fun retained(history: JSONArray, maxCount: Int = 6, maxBytes: Long = 16_000_000): Set<String> {
        val ordered = buildList {
            for (index in 0 until history.length()) {
                history.getJSONObject(index).optJSONArray("image_ids")?.let { ids ->
                    repeat(ids.length()) { add(ids.getString(it)) }
                }
            }
        }.distinct().asReversed()
        var total = 0L
        return ordered.filter { id ->
            val target = file(id)
            // An image that would push the total past maxBytes is skipped, yet a later smaller one
            // may still fit.
            val fits = target.exists() && total + target.length() <= maxBytes
            if (fits) total += target.length()
            fits
        }.take(maxCount).toSet()
    }

    fun message(message: JSONObject, retained: Set<String>): JSONObject {
        val role = message.getString("role")
        val ids = message.optJSONArray("image_ids") ?: return JSONObject()
            .put("role", role)
            .put("content", message.getString("content"))
        val content = JSONArray().put(JSONObject().put("type", "text").put("text", message.getString("content")))
        repeat(ids.length()) { index ->
            val id = ids.getString(index)
            if (id in retained && file(id).exists()) {
                val encoded = Base64.encodeToString(file(id).readBytes(), Base64.NO_WRAP)
                content.put(JSONObject()
                    .put("type", "image_url")
                    .put("image_url", JSONObject().put("url", "data:image/png;base64,$encoded").put("detail", "high")))
            }
        }
        return JSONObject().put("role", role).put("content", content)
    }

    fun prune(history: JSONArray) {
        val keep = retained(history).map { "$it.png" }.toSet()
        directory.listFiles()?.filter { it.isFile && it.name !in keep }?.forEach { it.delete() }
    }

    fun clear() = directory.listFiles()?.filter(File::isFile)?.forEach { it.delete() } ?: Unit
}
