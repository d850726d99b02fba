/*
 * Checks a remote JSON manifest for a newer app version and returns the outcome as a JSON object.
 * check is synchronized: it fetches the manifest from the alrotro.updateUrl system property or
 * MANIFEST_URL, validates it with parse and safePage, and compares versions with newer. It caches
 * the result so that later non-forced calls skip the network. Any fetch or validation exception
 * becomes status "failed". The prompted flag turns off the prompt on fresh non-forced checks once
 * an "available" result has been returned.
 */
package com.alrotro.app

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object UpdateChecker {
    const val MANIFEST_URL = "https://raw.githubusercontent.com/example-owner/Alrotro/main/update.json"
    private const val CURRENT = BuildConfig.VERSION_NAME
    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var cached: JSONObject? = null
    var prompted = false
    @Synchronized
    fun check(force: Boolean): JSONObject {
        // A non-forced call returns a copy of the cached result with prompt false, so callers
        // cannot mutate the cache.
        if (!force)
            cached?.let {
                return JSONObject(it.toString()).put("prompt", false)
            }
        val result = try {
            val parsed = parse(fetch(System.getProperty("alrotro.updateUrl", MANIFEST_URL)), CURRENT)
            JSONObject()
                .put("status", if (newer(parsed.latest, CURRENT)) "available" else "current")
                .put("current", CURRENT)
                .put("latest", parsed.latest)
                .put("published", parsed.published)
                .put("notes", JSONArray(parsed.notes))
                .put("pages", JSONArray(parsed.pages))
        } catch (e: Exception) {
            // Any exception from fetch or parse, including a require failure or a missing key,
            // ends up here.
            JSONObject().put("status", "failed").put("current", CURRENT)
        }
        // Failed results are cached too, so a non-forced call after a failure returns "failed"
        // without retrying.
        cached = result
        AppLog.record("update_check status=${result.getString("status")}")
        // prompt is true when forced or before any "available" result; for example, the first
        // fresh "available" check prompts, and a later fresh non-forced one does not.
        return JSONObject(result.toString()).put("prompt", force || !prompted).also {
            if (result.optString("status") == "available") prompted = true
        }
    }

    private fun fetch(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            // With redirects off, a 3xx response fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("User-Agent", "Alrotro-Updater/$CURRENT")
            connection.setRequestProperty("Cache-Control", "no-cache")
            if (connection.responseCode != 200) error("更新服务暂不可用")
            connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                // Overall deadline for reading the manifest, independent of the per-read timeout.
                val deadline = System.nanoTime() + 10_000_000_000L
                while (System.nanoTime() < deadline) {
                    val count = input.read(buffer)
                    if (count < 0) return output.toString("UTF-8")
                    // Checked before writing, so the buffer never holds more than 131072 bytes.
                    if (output.size() + count > 131_072) throw IllegalArgumentException("更新清单过大")
                    output.write(buffer, 0, count)
                }
                error("更新检查超时")
            }
        } finally {
            connection.disconnect()
        }
    }

    internal fun parse(text: String, current: String): Release {
        val root = JSONObject(text)
        require(root.optString("app") == "Alrotro") { "更新清单属于其他应用" }
        val latest = root.getString("latest").trim()
        require(version(latest) != null && version(current) != null) { "更新版本无效" }
        // download_pages is tried first, then download_page; each may be an array or a single
        // string.
        val rawPages = root.opt("download_pages") ?: root.opt("download_page")
        val pages = when (rawPages) {
            is JSONArray -> List(rawPages.length()) { rawPages.getString(it) }
            is String -> listOf(rawPages)
            else -> emptyList()
        }.map { it.trim() }.distinct().filter(::safePage)
        // After trimming, de-duplicating and filtering, one or two pages must remain.
        require(pages.isNotEmpty() && pages.size <= 2) { "缺少有效下载页" }
        val notesArray = root.optJSONArray("notes")
        val notes = if (notesArray == null) emptyList() else {
            // The manifest may carry at most 100 notes of at most 2000 characters each; a
            // non-string entry throws.
            require(notesArray.length() <= 100)
            List(notesArray.length()) { notesArray.getString(it).also { require(it.length <= 2000) } }
        }
        // A missing published value becomes empty, and a long one is cut to 32 characters.
        return Release(latest, root.optString("published").take(32), notes, pages)
    }

    // Accepts only plain HTTPS links into the project's GitHub repository.
    internal fun safePage(value: String): Boolean = runCatching {
        val uri = URI(value)
        uri.scheme == "https" && uri.host == "github.com" && uri.userInfo == null && uri.port == -1 &&
        uri.path.startsWith("/example-owner/Alrotro/") && uri.rawQuery == null && uri.rawFragment == null &&
        uri.rawPath.none { it == '%' } && uri.path.split('/').all { it != "." && it != ".." && '\\' !in it }
    }.getOrDefault(false)

    private fun version(value: String): List<Long>? {
        // Accepts dot-separated digit groups only; a group too large for Long makes toLongOrNull
        // return null.
        if (!Regex("""\d+(\.\d+)*""").matches(value)) return null
        return value.split('.').map { it.toLongOrNull() ?: return null }
    }

    /**
     * Missing trailing groups count as zero: "1.2" against "1.2.0" is false, and "1.10" against
     * "1.9" is true because groups compare numerically.
     */
    internal fun newer(latest: String, current: String): Boolean {
        val next = version(latest) ?: return false
        val old = version(current) ?: return false
        for (index in 0 until maxOf(next.size, old.size)) {
            val a = next.getOrElse(index) { 0L }
            val b = old.getOrElse(index) { 0L }
            if (a != b) return a > b
        }
        return false
    }

    data class Release(val latest: String, val published: String, val notes: List<String>, val pages: List<String>)
}
