/*
 * Runs an AI chat conversation for the app and handles the JSON commands a caller sends to it,
 * through one shared instance obtained with get. command validates and stores the API key, manages
 * pending image attachments and the saved history, and runs chat turns. A chat turn builds a
 * system prompt from the current snapshot and replays recent history with retained images. It then
 * appends the user text and pending images, posts everything through request, and checks the
 * returned document by its status before staging a proposal and saving history. cancel and begin
 * toggle a volatile flag that request and chat check, and cancel also aborts the call in flight.
 */
package com.alrotro.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.SystemClock
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from get, which builds the single instance
 * from the application context.
 */
class DeepSeek private constructor(private val context: Context) {
    /**
     * bytes holds the full PNG that is sent with the next chat turn, and preview is a small JPEG
     * data URL for display. id is a random UUID used to remove the attachment and as the key when
     * its bytes are saved with history.
     */
    private data class Attachment(val id: String, val bytes: ByteArray, val preview: String)
    private val vault = KeyVault(context)
    /**
     * This preferences file holds the history JSON array as a string and the questionTurns
     * counter, and ai_clear wipes the whole file.
     */
    private val prefs = context.getSharedPreferences("conversation", Context.MODE_PRIVATE)
    private val conversationImages = ConversationImages(context)
    /**
     * Connection setup is capped at 15 s, reads at 180 s and the whole call at 240 s. Redirects
     * and connection retries are disabled, so a failed POST is not sent again on its own.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .callTimeout(240, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
    /**
     * Holds the pending images for the next chat turn. selectImages keeps them within 6 images and
     * 16,000,000 bytes, and a successful chat clears them.
     */
    private val images = mutableListOf<Attachment>()
    /**
     * Holds the request in flight so that cancel, called from another thread, can abort it.
     */
    @Volatile private var call: Call? = null
    @Volatile private var cancelled = false

    /**
     * Must be called before a new operation that follows a cancel, because request and chat keep
     * throwing while the flag stays true.
     */
    fun begin() {
        cancelled = false
    }

    fun cancel() {
        // The flag is set before the call is aborted, so a request that has not yet stored its
        // call still sees the flag when it reaches that step.
        cancelled = true
        call?.cancel()
    }

    fun removeImage(id: String? = null) {
        // A null id removes every pending image.
        if (id == null) {
            images.clear()
        } else {
            images.removeAll { it.id == id }
        }
    }

    /**
     * Built fresh on each call from the pending images, and it exposes only id and preview, never
     * the full bytes.
     */
    fun attachments() = JSONArray().apply {
        images.forEach { put(JSONObject().put("id", it.id).put("preview", it.preview)) }
    }

    /**
     * Adding is all or nothing, because decoded images join the list only after every URI has
     * decoded and the running total has passed. An empty list is rejected, and so is 4 attached
     * plus 3 selected, since 7 is over 6.
     */
    fun selectImages(uris: List<Uri>): JSONObject {
        require(uris.isNotEmpty() && images.size + uris.size <= 6) {
            "一次会话最多附加 6 张图片，请先移除不需要的图片"
        }
        // The total starts from the bytes already attached. For example, 10,000,000 existing bytes
        // plus a new 7,000,000-byte image makes 17,000,000 and throws, leaving the attachments
        // unchanged.
        var totalBytes = images.sumOf { it.bytes.size }
        val decoded = uris.map { uri ->
            decodeImage(uri).also {
                totalBytes += it.bytes.size
                require(totalBytes <= 16_000_000) { "图片合计超过 16 MB，请减少或裁剪后重试；原附件未改变" }
            }
        }
        images += decoded
        return JSONObject().put("images", attachments())
    }

    /**
     * The header callback runs before any pixels are decoded. It rejects images over 50 million
     * pixels and scales the longest side down to 2560 without ever enlarging. For example,
     * 4000x3000 gives a scale of 0.64 and decodes at 2560x1920.
     */
    private fun decodeImage(uri: Uri): Attachment {
        val bitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
            require(info.size.width.toLong() * info.size.height <= 50_000_000L) { "图片像素过大，请裁剪课表后重试" }
            val scale = min(1.0, 2560.0 / max(info.size.width, info.size.height))
            decoder.setTargetSize(
                (info.size.width * scale).toInt().coerceAtLeast(1),
                (info.size.height * scale).toInt().coerceAtLeast(1),
            )
            decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
        }
        try {
            val bytesOut = ByteArrayOutputStream()
            // The image is stored as lossless PNG, and for PNG the quality argument of 100 has no
            // effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytesOut)
            val bytes = bytesOut.toByteArray()
            require(bytes.size <= 8_000_000) { "图片压缩后超过 8 MB，请裁剪后重试" }
            // The preview keeps the longest side at 320 or less. For example, 2560x1920 gives a
            // scale of 0.125 and a 320x240 JPEG at quality 80.
            val scale = min(1.0, 320.0 / max(bitmap.width, bitmap.height))
            val thumbnail = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true,
            )
            val thumbnailOut = ByteArrayOutputStream()
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, thumbnailOut)
            val thumbnailBytes = thumbnailOut.toByteArray()
            // createScaledBitmap can return the source bitmap itself, so the thumbnail is recycled
            // only when it is a separate bitmap. The finally block recycles the source.
            if (thumbnail !== bitmap) thumbnail.recycle()
            val id = UUID.randomUUID().toString()
            return Attachment(id, bytes, "data:image/jpeg;base64," + Base64.encodeToString(thumbnailBytes, Base64.NO_WRAP))
        } finally {
            // This runs even when the 8,000,000-byte check throws, so the decoded bitmap is
            // released on every path.
            bitmap.recycle()
        }
    }

    /**
     * Sends a GET when body is null and a JSON POST otherwise, and returns the parsed response
     * object. The base URL can be overridden with the alrotro.deepseekUrl system property.
     * progress receives "waiting" once the request body has been sent and "receiving" after a
     * successful status.
     */
    private fun request(path: String, key: String, body: JSONObject? = null, progress: ((String) -> Unit)? = null): JSONObject {
        val started = SystemClock.elapsedRealtime()
        check(!cancelled) { "请求已取消" }
        val builder = Request.Builder()
            .url(System.getProperty("alrotro.deepseekUrl", "https://api.deepseek.com") + path)
            .header("Authorization", "Bearer $key")
        body?.let { builder.post(it.toString().toRequestBody("application/json".toMediaType())) }
        // newBuilder shares the base client's connection pool and settings and only adds the
        // listener that reports progress.
        val effectiveClient = progress?.let { callback ->
            client.newBuilder()
                .eventListener(object : EventListener() {
                    override fun requestBodyEnd(call: Call, byteCount: Long) {
                        callback("waiting")
                    }
                })
                .build()
        } ?: client
        val next = effectiveClient.newCall(builder.build())
        // The call is stored before the flag is checked again. If cancel ran after the first check
        // but before this store, the check below still cancels the new call.
        call = next
        if (cancelled) next.cancel()
        try {
            return next.execute().use { response ->
                AppLog.record("deepseek endpoint=${if (body == null) "balance" else "chat"} http=${response.code} elapsed_ms=${SystemClock.elapsedRealtime() - started}")
                when {
                    !response.isSuccessful -> error(
                        when (response.code) {
                            401 -> "API Key 无效（401）"
                            402 -> "余额不足（402）"
                            429 -> "请求过于频繁，请稍后重试（429）"
                            in 500..599 -> "DeepSeek 服务暂不可用（${response.code}）"
                            else -> "DeepSeek 请求失败（${response.code}）"
                        }
                    )
                    else -> {
                        progress?.invoke("receiving")
                        val source = response.body?.source() ?: error("API 返回空响应")
                        // request(2_000_001) returns true only when the body has at least that
                        // many bytes, so any response over 2,000,000 bytes is refused before it is
                        // read into a string.
                        require(!source.request(2_000_001)) { "API 响应过大，已拒绝处理" }
                        JSONObject(source.readUtf8())
                    }
                }
            }
        } catch (exception: IOException) {
            AppLog.exception("deepseek_network", exception)
            error(if (cancelled) "请求已取消" else "网络不可用或请求超时，请检查连接后重试")
        } finally {
            // The call is cleared on every path so that a later cancel does not touch a finished
            // call.
            call = null
        }
    }

    /**
     * If the stored history is corrupt, an empty array is returned instead of throwing.
     */
    private fun history(): JSONArray {
        return try {
            JSONArray(prefs.getString("history", "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
    }

    /**
     * Dispatches on the action field and throws for an unknown action.
     */
    fun command(o: JSONObject, progress: ((String) -> Unit)? = null): JSONObject = when (o.getString("action")) {
        "ai_key" -> {
            val key = o.getString("key").trim()
            // The key is checked locally for 8 to 512 characters and no whitespace. It is then
            // tried against the balance endpoint, so a key that fails, for example with 401, is
            // never saved.
            require(key.length in 8..512 && key.none { it.isWhitespace() }) { "API Key 格式无效" }
            val balance = request("/user/balance", key)
            vault.save(key)
            JSONObject().put("configured", true).put("available", balance.getBoolean("is_available"))
        }
        "ai_test" -> {
            val balance = request("/user/balance", vault.read())
            JSONObject().put("available", balance.getBoolean("is_available"))
        }
        "ai_delete" -> {
            vault.delete()
            JSONObject().put("configured", false)
        }
        "ai_history" -> JSONObject().put("messages", history()).put("images", attachments())
        "ai_clear" -> {
            // commit writes synchronously and returns false on failure, which throws before any
            // images or proposals are cleared.
            check(prefs.edit().clear().commit()) { "对话清理失败" }
            removeImage()
            conversationImages.clear()
            // Proposals are cleared on Core.executor, and get throws if that takes longer than 5
            // seconds.
            Core.executor.submit { Core.get(context).proposals().clear() }.get(5, TimeUnit.SECONDS)
            JSONObject()
        }
        "ai_settings" -> {
            AiConfig.save(context, o.getString("effort"))
            JSONObject().put("effort", AiConfig.effort(context))
        }
        "ai_remove_image" -> {
            // A missing or blank imageId becomes null, which removes all pending images.
            removeImage(o.optString("imageId").takeIf(String::isNotBlank))
            JSONObject().put("images", attachments())
        }
        "ai_chat" -> chat(o.getString("text"), progress)
        else -> throw IllegalArgumentException("未知 AI 操作")
    }

    private fun chat(text: String, progress: ((String) -> Unit)?): JSONObject {
        // The text may be at most 8000 characters, and either the text must be non-blank or at
        // least one image must be attached.
        require(text.length <= 8000 && (text.isNotBlank() || images.isNotEmpty())) { "请输入安排或选择图片（文字最多 8000 字）" }
        progress?.invoke("preparing")
        // Earlier proposals are cleared and the snapshot is taken together on Core.executor,
        // waiting up to 5 seconds.
        val current = Core.executor.submit<JSONObject> {
            Core.get(context).proposals().clear()
            Core.get(context).snapshot()
        }.get(5, TimeUnit.SECONDS)
        // A turn with images restarts the count at 1, and otherwise the stored count goes up by
        // one. From the fourth turn on, a clarification is turned into a review.
        val turn = if (images.isNotEmpty()) 1 else prefs.getInt("questionTurns", 0) + 1
        val plans = current.getJSONArray("plans")
        val transientPlans = JSONArray()
        // Only plans whose id lacks the cycle_ prefix and whose end is still in the future are
        // sent, with at most 200 allowed.
        for (index in 0 until plans.length()) {
            val plan = plans.getJSONObject(index)
            if (!plan.getString("id").startsWith("cycle_") &&
                PlanRules.instant(plan.getString("end")) > System.currentTimeMillis()
            ) transientPlans.put(plan)
        }
        require(transientPlans.length() <= 200) { "非周期计划过多，请先使用手动编辑" }
        val messages = JSONArray()
        val baseSystemPrompt = context.assets.open("system-prompt.txt")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        messages.put(
            JSONObject().put("role", "system").put("content",
                    baseSystemPrompt +
                    "\n" + ConversationPolicy.calendar(ZonedDateTime.now(), turn) +
                    "\n当前非周期计划：" + transientPlans +
                    "\n已保存课时表：" + current.optJSONObject("periodTable") +
                    "\n已保存周期/脚本：" + current.optJSONObject("automation") +
                    "\n当前结束恢复策略：" + current.getString("restore")
            )
        )
        val oldHistory = history()
        // Old images get whatever budget is left after the pending ones. For example, 2 pending
        // images totalling 5,000,000 bytes leave room for up to 4 old images within 11,000,000
        // bytes.
        val retainedImages = conversationImages.retained(oldHistory, 6 - images.size, 16_000_000L - images.sumOf { it.bytes.size })
        // Only the last 10 history entries are replayed. For example, with 14 stored entries,
        // indices 4 to 13 are sent.
        for (index in maxOf(0, oldHistory.length() - 10) until oldHistory.length()) {
            messages.put(conversationImages.message(oldHistory.getJSONObject(index), retainedImages))
        }
        val userContent = JSONArray().put(
            JSONObject().put("type", "text").put(
                "text",
                text.ifBlank { "请综合这些图片，按合理默认值提出可直接确认的安排；先读完所有图片，不要让我重复抄课表。" },
            ),
        )
        // Each pending image is sent in full as a PNG data URL with high detail.
        images.forEach { image ->
            userContent.put(
                JSONObject()
                    .put("type", "image_url")
                    .put(
                        "image_url",
                        JSONObject()
                            .put("url", "data:image/png;base64," + Base64.encodeToString(image.bytes, Base64.NO_WRAP))
                            .put("detail", "high"),
                    ),
            )
        }
        messages.put(JSONObject().put("role", "user").put("content", userContent))
        progress?.invoke("sending")
        val key = vault.read()
        val response = request("/chat/completions", key, AiConfig.request(messages, AiConfig.effort(context)), progress)
        val choice = response.getJSONArray("choices").getJSONObject(0)
        // Only the first choice is used. Any finish_reason other than stop, such as output cut
        // short, throws before anything is saved.
        require(choice.getString("finish_reason") == "stop") { "AI 输出不完整，请缩小日期范围后重试" }
        val raw = choice.getJSONObject("message").getString("content")
        StrictJson.validate(raw)
        val document = try { JSONObject(raw) } catch (_: Exception) { throw IllegalArgumentException("AI 未返回有效 JSON，未保存任何计划") }
        progress?.invoke("validating")
        // schema_version must be the integer 1, so a string "1" or 1.0 fails this check.
        require(document.opt("schema_version") == 1) { "AI 协议版本不支持" }
        // On the fourth or later turn, a clarification becomes a review whose summary ends with
        // the unanswered question, which stops further questions.
        if (document.getString("status") == "clarification_required" && turn >= 4) {
            document.put("status", "review_required")
                .put("summary", "这次还有少量信息无法可靠识别，已停止继续追问。" + document.optString("question"))
        }
        // These branches only validate, and their results are discarded, so an exception here ends
        // the turn before anything is staged or saved.
        when (document.getString("status")) {
            "plan_ready" -> Core.executor.submit {
                PlanJson.candidate(document, Core.get(context).store.plans())
            }.get(5, TimeUnit.SECONDS)
            "recurrence_ready" -> Core.executor.submit {
                Core.get(context).prepareAutomation(document.getJSONObject("recurrence"))
            }.get(5, TimeUnit.SECONDS)
            "script_ready" -> Core.executor.submit {
                Core.get(context).prepareAutomation(document.getJSONObject("script"))
            }.get(5, TimeUnit.SECONDS)
            "period_table_ready" -> AcademicJson.table(document.getJSONObject("period_table"))
            "clarification_required" -> require(document.getString("question").isNotBlank() && document.getJSONArray("missing_fields").length() > 0) { "AI 追问格式无效" }
            "review_required" -> require(document.getString("summary").isNotBlank()) { "核对说明为空" }
            else -> throw IllegalArgumentException("AI 响应状态无效")
        }
        // Checking here means a cancelled chat stores no table, proposal or history.
        check(!cancelled) { "请求已取消" }
        val extractedTable = document.optJSONObject("period_table")
            ?.let { AcademicJson.tableJson(AcademicJson.table(it)) }
        // The extracted table is accepted only when this turn carried images, and otherwise the
        // result is "review". When there is no table the result is "none".
        val tableResult = extractedTable?.let { table ->
            Core.executor.submit<String> {
                check(!cancelled) { "请求已取消" }
                if (images.isNotEmpty()) Core.get(context).acceptExtractedTable(table) else "review"
            }.get(5, TimeUnit.SECONDS)
        } ?: "none"
        // Only the three ready statuses are staged. The staged document then replaces the model's
        // document in both history and the result.
        val proposal = if (document.getString("status") in listOf("plan_ready", "recurrence_ready", "script_ready")) {
            Core.executor.submit<JSONObject> {
                Core.get(context).proposals().stage(document)
            }.get(5, TimeUnit.SECONDS)
        } else null
        val recordedDocument = proposal?.getJSONObject("document") ?: document
        // The new history is up to 10 old entries plus this user and assistant pair, so at most 12
        // entries are stored.
        val canonicalHistory = JSONArray()
            .apply { for (index in maxOf(0, oldHistory.length() - 10) until oldHistory.length()) put(oldHistory.getJSONObject(index)) }
            .put(
                JSONObject().put("role", "user")
                    .put("content", (if (text.isBlank()) "请读取这些安排截图。" else text) + if (images.isNotEmpty()) "\n附 ${images.size} 张图片（已发送）" else "")
                    .put(
                        "image_ids",
                        JSONArray().apply {
                            // Pending image bytes are saved by id while the user entry is built,
                            // so the saved history can refer to them later.
                            images.forEach { image ->
                                conversationImages.save(image.id, image.bytes)
                                put(image.id)
                            }
                        },
                    ),
            ).put(JSONObject().put("role", "assistant").put("content", recordedDocument.toString()))
        // The counter is kept for clarification and review turns and reset to 0 otherwise.
        val nextTurns = if (document.getString("status") in listOf("clarification_required", "review_required")) turn else 0
        check(prefs.edit().putString("history", canonicalHistory.toString()).putInt("questionTurns", nextTurns).commit()) { "对话保存失败，请重试" }
        conversationImages.prune(canonicalHistory)
        // Pending images are cleared only after history is committed, so an earlier failure leaves
        // them attached for a retry.
        removeImage()
        // A null periodTable or proposal leaves that key out, because org.json put with null
        // removes the key.
        return JSONObject().put("document", recordedDocument)
            .put("usage", response.optJSONObject("usage") ?: JSONObject())
            .put("tableResult", tableResult)
            .put("periodTable", extractedTable)
            .put("images", attachments())
            .put("proposal", proposal)
    }

    companion object {
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        val busy = AtomicBoolean(false)
        @Volatile private var instance: DeepSeek? = null
        /**
         * get uses double-checked locking on the volatile field, so only one instance is ever
         * built. It keeps the application context so that the instance does not hold on to an
         * activity.
         */
        fun get(context: Context): DeepSeek = instance ?: synchronized(this) {
            instance ?: DeepSeek(context.applicationContext).also { instance = it }
        }
    }
}
