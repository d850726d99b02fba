/*
 * Hosts a web UI served from the app's assets in a WebView and acts as the native end of its
 * message bridge. Each JSON request from the page carries a requestId and an action. Quick actions
 * are answered on the UI thread, AI actions run on DeepSeek's executor, and all other actions run
 * on Core's executor; every reply echoes the requestId so the page can match it. The image and
 * log-export actions open system pickers whose results return through onActivityResult.
 * DeepSeek.busy is claimed when an AI action starts and must be released on every path that ends
 * it.
 */
package com.alrotro.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

class MainActivity: Activity() {
    private lateinit var web: WebView
    private val permissionGuide by lazy { PermissionGuide(this) }
    /**
     * Pending answer for the ai_image request. It is set when the picker opens, then taken and
     * cleared in onActivityResult, so one picker result answers exactly one request.
     */
    private var imageReply: ((JSONObject) -> Unit)? = null
    /**
     * True while the log-export destination picker is open. It is saved in onSaveInstanceState and
     * restored in onCreate, so a recreated activity still refuses a second export.
     */
    private var logPickerOpen = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logPickerOpen = savedInstanceState?.getBoolean("logPickerOpen") ?: false
        AppLog.record("activity_create")
        // Remote debugging of page content is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        createWebView()
    }

    private fun createWebView() {
        // Files under /assets/ are served from the APK on the loader's https origin, which lets
        // the page load while file and content access stay off.
        val loader = WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        web = WebView(this)
        web.webChromeClient = object: WebChromeClient() {
            override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
                // Every way the dialog can end, including dismissing it with back, calls confirm
                // or cancel, so the page's confirm() call always gets an answer.
                AlertDialog.Builder(this@MainActivity).setTitle("静律").setMessage(message).setPositiveButton("确定") { _, _ -> result.confirm() }.setNegativeButton("取消") { _, _ -> result.cancel() }.setOnCancelListener { result.cancel() }.show()
                return true
            }
        }
        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false; allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // Without this feature no listener is registered, and the page's messages get no native
        // replies.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The origin set limits the injected object to the asset origin. The check below
            // repeats that test and also drops messages from subframes.
            WebViewCompat.addWebMessageListener(web, "Alrotro", setOf("https://appassets.androidplatform.net")) { _, message, origin, mainFrame, reply ->
                if (!mainFrame || origin.toString() != "https://appassets.androidplatform.net") return@addWebMessageListener
                val raw = message.data ?: return@addWebMessageListener
                // Messages longer than one million characters are dropped without any reply.
                if (raw.length > 1_000_000) return@addWebMessageListener
                // Declared outside the try so the catch-all reply can still carry the id once it
                // has been read; if parsing fails earlier, the reply carries an empty id.
                var requestId = ""
                try {
                    // StrictJson.validate runs before JSONObject parses the same text.
                    StrictJson.validate(raw)
                    val request = JSONObject(raw)
                    requestId = request.getString("requestId")
                    val action = request.getString("action")
                    if (action == "support_start") {
                        // Only the first support_start in a process increments the stored counter;
                        // later calls in that process report due false. For example, the counted
                        // opens numbered 5 and 10 report due true.
                        val due = if (supportCounted) false else {
                            supportCounted = true
                            val storage = getSharedPreferences("support", MODE_PRIVATE)
                            val opens = storage.getInt("opens", 0) + 1
                            storage.edit().putInt("opens", opens).apply()
                            opens % 5 == 0
                        }
                        reply.postMessage(JSONObject().put("requestId", requestId).put("ok", true)
                            .put("data", JSONObject().put("due", due)).toString())
                        return@addWebMessageListener
                    }
                    if (action == "support_bilibili") {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://space.bilibili.com/123456789")))
                        reply.postMessage(JSONObject().put("requestId", requestId).put("ok", true).put("data", JSONObject()).toString())
                        return@addWebMessageListener
                    }
                    if (action == "ai_cancel") {
                        DeepSeek.get(this).cancel()
                        AppLog.operation(action, true)
                        reply.postMessage(JSONObject().put("requestId", requestId).put("ok", true).put("data", JSONObject()).toString())
                        return@addWebMessageListener
                    }
                    if (action.startsWith("ai_")) {
                        // Allows only one AI request at a time. compareAndSet claims the flag
                        // atomically, and every later path releases it: the executor's finally
                        // block, the picker failure branch, and onActivityResult.
                        if (!DeepSeek.busy.compareAndSet(false, true)) throw IllegalStateException("已有 AI 请求正在处理，请等待或取消")
                        DeepSeek.get(this).begin()
                        if (action == "ai_image") {
                            // The picker result arrives later in onActivityResult, so the reply is
                            // captured here together with its requestId and action for logging.
                            imageReply = { result ->
                                AppLog.operation(action, result.optBoolean("ok"))
                                reply.postMessage(result.put("requestId", requestId).toString())
                            }
                            try {
                                startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).addCategory(Intent.CATEGORY_OPENABLE), 5001)
                            } catch (_: Exception) {
                                // Releases the busy flag and the pending reply before rethrowing,
                                // so the outer catch sends an error and later AI calls are not
                                // blocked.
                                DeepSeek.busy.set(false); imageReply = null; throw IllegalStateException("系统文件选择器不可用")
                            }
                            // No reply is sent here; onActivityResult sends it through imageReply.
                            return@addWebMessageListener
                        }
                        DeepSeek.executor.execute {
                            val response = JSONObject().put("requestId", requestId)
                            try {
                                // The progress callback runs on the executor thread. Only ai_chat
                                // forwards progress, and it switches to the UI thread before
                                // posting the reply.
                                val data = DeepSeek.get(this).command(request) { phase ->
                                    if (action == "ai_chat") runOnUiThread {
                                        // Phase names outside the known set are logged as unknown,
                                        // but the page still receives the phase as sent.
                                        val safePhase = phase.takeIf { it in setOf("preparing", "sending", "waiting", "receiving", "validating") } ?: "unknown"
                                        AppLog.record("ai_progress phase=$safePhase")
                                        if (!isDestroyed) reply.postMessage(JSONObject().put("requestId", requestId).put("progress", phase).toString())
                                    }
                                }
                                response.put("ok", true).put("data", data)
                                AppLog.operation(action, true)
                            }
                            catch (e: Exception) {
                                AppLog.operation(action, false)
                                AppLog.exception("ai_command", e)
                                // Prefers the cause's message, so a wrapped failure shows the
                                // underlying reason.
                                response.put("ok", false).put("error", e.cause?.message ?: e.message ?: "AI 操作失败")
                            }
                            finally { DeepSeek.busy.set(false) }
                            // The busy flag is already released here, so the page may start
                            // another AI request as soon as it sees this answer. Replies are
                            // skipped once the activity is destroyed.
                            runOnUiThread { if (!isDestroyed) reply.postMessage(response.toString()) }
                        }
                        return@addWebMessageListener
                    }
                    if (action == "update_check") {
                        UpdateChecker.executor.execute {
                            val data = UpdateChecker.check(request.optBoolean("manual", false))
                            runOnUiThread { if (!isDestroyed) reply.postMessage(JSONObject().put("requestId", requestId).put("ok", true).put("data", data).toString()) }
                        }
                        return@addWebMessageListener
                    }
                    if (action == "update_open") {
                        val url = request.getString("url")
                        // Only URLs accepted by UpdateChecker.safePage are opened. A rejection
                        // throws to the outer catch, which answers ok false with the message.
                        require(UpdateChecker.safePage(url)) { "无效的更新下载地址" }
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
                        reply.postMessage(JSONObject().put("requestId", requestId).put("ok", true).put("data", JSONObject()).toString())
                        return@addWebMessageListener
                    }
                    if (action == "guard_set") {
                        val enabled = request.get("enabled")
                        // enabled must be a JSON boolean; a string or number fails require and is
                        // answered by the outer catch.
                        require(enabled is Boolean)
                        GuardService.setEnabled(this, enabled)
                        reply.postMessage(JSONObject().put("requestId", requestId).put("ok", true).put("data", GuardService.snapshot(this)).toString())
                        return@addWebMessageListener
                    }
                    if (action == "background_settings") {
                        // Any kind other than battery, including a missing kind, opens this app's
                        // details screen.
                        val intent = when (request.optString("kind")) {
                            "battery" -> Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                            else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                        }
                        startActivity(intent)
                        reply.postMessage(JSONObject().put("requestId", requestId).put("ok", true).put("data", JSONObject()).toString())
                        return@addWebMessageListener
                    }
                    if (action == "log_status") {
                        reply.postMessage(JSONObject().put("requestId", requestId).put("ok", true).put("data", AppLog.snapshot()).toString())
                        return@addWebMessageListener
                    }
                    if (action == "log_export") {
                        // Refuses a new export while the picker is open or AppLog is still writing
                        // an earlier one.
                        check(!logPickerOpen && !AppLog.isExporting()) { "日志导出正在进行，请先完成或取消" }
                        startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/zip")
                            .putExtra(Intent.EXTRA_TITLE, AppLog.exportName()), 5003)
                        // This reply only means the picker opened. The outcome reaches the page
                        // later through window.logExportResult.
                        logPickerOpen = true
                        AppLog.record("log_export choosing_destination")
                        reply.postMessage(JSONObject().put("requestId", requestId).put("ok", true).put("data", JSONObject()).toString())
                        return@addWebMessageListener
                    }
                    if (action == "open_api_help") {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://api-docs.deepseek.com/zh-cn/"))
                            .addCategory(Intent.CATEGORY_BROWSABLE))
                        reply.postMessage(JSONObject().put("requestId", requestId).put("ok", true).put("data", JSONObject()).toString())
                        return@addWebMessageListener
                    }
                    if (action == "permission") {
                        permissionGuide.open(request.getString("permission"))
                        reply.postMessage(JSONObject().put("requestId", requestId).put("ok", true).put("data", JSONObject()).toString())
                        return@addWebMessageListener
                    }
                    // Every action not matched above is passed whole to Core.command on Core's
                    // executor, and any exception becomes an ok false reply.
                    Core.executor.execute {
                        val response = JSONObject().put("requestId", requestId)
                        try {
                            response.put("ok", true).put("data", Core.get(this).command(request))
                            // A successful status command also tells UsageReporter that the UI is
                            // ready.
                            if (action == "status") UsageReporter.onUiReady(this)
                            AppLog.operation(action, true)
                        }
                        catch (e: Exception) {
                            AppLog.operation(action, false)
                            AppLog.exception("core_command", e)
                            response.put("ok", false).put("error", e.message ?: "原生操作失败")
                        }
                        runOnUiThread { if (!isDestroyed) reply.postMessage(response.toString()) }
                    }
                } catch (e: Exception) {
                    // Catches failures thrown on the UI thread: validation or parsing errors,
                    // missing fields, failed require or check, and failed startActivity. Work
                    // already on an executor sends its own error replies.
                    AppLog.exception("bridge", e)
                    reply.postMessage(JSONObject().put("requestId", requestId).put("ok", false)
                        .put("error", e.message ?: "操作失败").toString())
                }
            }
        }
        web.webViewClient = object: WebViewClient() {
            // Requests the loader does not handle get null, which leaves WebView to load them
            // normally.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                loader.shouldInterceptRequest(request.url)
        }
        setContentView(web)
        // The page is loaded only after the listener and clients are attached, so its first
        // messages find the bridge.
        web.loadUrl("https://appassets.androidplatform.net/assets/index.html")
    }

    companion object {
        // The support page opening is counted once per process.
        private var supportCounted = false
    }

    /**
     * The page decides what back does. If window.goBack returns true, the page handled navigation;
     * any other result, including null when the function is missing, finishes the activity.
     */
    @Deprecated("Activity back callback for initial target SDK")
    override fun onBackPressed() {
        // evaluateJavascript passes the result as JSON text, so a true return arrives as the
        // string "true".
        web.evaluateJavascript("window.goBack()") { value -> if (value != "true") finish() }
    }

    override fun onStart() { super.onStart(); permissionGuide.onStart() }
    override fun onPause() { permissionGuide.onPause(); super.onPause() }
    override fun onResume() {
        super.onResume()
        GuardService.ensureStarted(this)
        permissionGuide.onResume()
        // On every resume, Core reconciles its state off the UI thread, and the snapshot's JSON
        // text is inserted as the argument to nativeUpdate. Failures are only logged.
        Core.executor.execute {
            try {
                val core = Core.get(this)
                core.reconcile("应用恢复")
                val state = core.snapshot().toString()
                runOnUiThread { if (!isDestroyed) web.evaluateJavascript("window.nativeUpdate && window.nativeUpdate($state)", null) }
            } catch (e: Exception) { AppLog.exception("activity_resume", e) }
        }
    }
    @Deprecated("Framework picker callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // logPickerOpen is cleared before anything else, so every outcome allows a new export.
        if (requestCode == 5003) {
            logPickerOpen = false
            val destination = data?.data
            if (resultCode != RESULT_OK || destination == null) {
                AppLog.record("log_export cancelled")
                logExportResult("cancelled")
                return
            }
            // Only content URIs are written to; any other scheme is reported as failed.
            if (destination.scheme != "content") {
                logExportResult("failed")
                return
            }
            try {
                // The page is shown writing before the export starts. The completion callback may
                // arrive off the UI thread, so it switches back before reporting.
                logExportResult("writing")
                AppLog.export(this, destination) { success ->
                    runOnUiThread { if (!isDestroyed) logExportResult(if (success) "done" else "failed") }
                }
            } catch (e: Exception) {
                AppLog.exception("log_export_start", e)
                logExportResult("failed")
            }
            return
        }
        if (requestCode != 5001) return
        // The callback is taken and cleared together, so a later result cannot invoke it a second
        // time.
        val reply = imageReply; imageReply = null
        val uris = mutableListOf<Uri>()
        // A multiple selection arrives in clipData, while a single pick may set only data, hence
        // the fallback. distinct drops a URI listed twice.
        data?.clipData?.let { clip -> repeat(clip.itemCount) { index -> uris.add(clip.getItemAt(index).uri) } }
        if (uris.isEmpty()) data?.data?.let(uris::add)
        // A cancelled or empty selection still answers ok with cancelled true, and it frees the
        // busy flag claimed by ai_image.
        uris.distinct().also { selected ->
            if (resultCode != RESULT_OK || selected.isEmpty()) { DeepSeek.busy.set(false); reply?.invoke(JSONObject().put("ok", true).put("data", JSONObject().put("cancelled", true))); return }
            DeepSeek.executor.execute {
                val response = JSONObject()
                // selectImages runs on DeepSeek's executor, and the busy flag is released whether
                // it succeeds or throws.
                try { response.put("ok", true).put("data", DeepSeek.get(this).selectImages(selected)) }
                catch (e: Exception) {
                    AppLog.exception("image_selection", e)
                    response.put("ok", false).put("error", e.message ?: "无法读取图片")
                }
                finally { DeepSeek.busy.set(false) }
                runOnUiThread { if (!isDestroyed) reply?.invoke(response) }
            }
        }
    }
    /**
     * JSONObject.quote turns status into a valid JavaScript string literal before it is inserted
     * into the script.
     */
    private fun logExportResult(status: String) {
        web.evaluateJavascript(
            "window.logExportResult && window.logExportResult(${JSONObject.quote(status)})",
            null
        )
    }
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("logPickerOpen", logPickerOpen)
        super.onSaveInstanceState(outState)
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After PermissionGuide handles this request code's result, the page is asked to refresh
        // if it defines window.refresh.
        if (requestCode == 5002) { permissionGuide.onPermissionResult(); web.evaluateJavascript("window.refresh && window.refresh()", null) }
    }
    /**
     * PermissionGuide is released first, then the WebView, before the framework tears down the
     * activity.
     */
    override fun onDestroy() { permissionGuide.destroy(); web.destroy(); super.onDestroy() }
}
