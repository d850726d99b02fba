// Stand-in for the WebView provider's page bridge, which Robolectric's WebView lacks: shadows that
// report WEB_MESSAGE_LISTENER as supported, capture the listener MainActivity registers, and record
// every script the app evaluates in the page. `send` then plays the page's Alrotro.postMessage.
package com.alrotro.app.stubs

import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

object PageBridge {
    const val ORIGIN = "https://appassets.androidplatform.net"
    private var listener: WebViewCompat.WebMessageListener? = null
    private var view: WebView? = null
    /** Everything the app posted back to the page, in order. */
    val replies = CopyOnWriteArrayList<JSONObject>()
    /** Every script the app evaluated in the page, in order. */
    val scripts = CopyOnWriteArrayList<String>()

    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { replies.add(JSONObject(message)) }
        override fun postMessage(arrayBuffer: ByteArray) { replies.add(JSONObject(String(arrayBuffer))) }
    }

    /** Delivers one page message as the main frame of the app's origin would. */
    fun send(message: String) {
        val target = checkNotNull(listener) { "MainActivity registered no page bridge" }
        // Every message arrives as from the main frame of the fixed app origin, whatever page
        // would have sent it.
        target.onPostMessage(view!!, WebMessageCompat(message), Uri.parse(ORIGIN), true, proxy)
    }

    /** Runs the main looper until the final reply for requestId arrives, or the timeout passes, or stop holds. */
    fun await(requestId: String, timeoutMs: Long = 60_000, stop: () -> Boolean = { false }): JSONObject? {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            replies.firstOrNull { it.has("ok") && it.optString("requestId") == requestId }?.let { return it }
            if (stop()) return null
            Thread.sleep(5)
        }
        return null
    }

    /** Sends a message and waits for its final reply. */
    fun call(message: JSONObject): JSONObject {
        replies.clear()
        send(message.toString())
        return checkNotNull(await(message.getString("requestId"))) { "no reply to $message" }
    }

    @Implements(WebViewFeature::class)
    class Feature {
        companion object {
            @JvmStatic @Implementation
            fun isFeatureSupported(feature: String): Boolean = feature == WebViewFeature.WEB_MESSAGE_LISTENER
        }
    }

    @Implements(WebViewCompat::class)
    class Compat {
        companion object {
            @JvmStatic @Implementation
            fun addWebMessageListener(webView: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
                // Any name or origin rule other than the app's own fails here, while the library
                // accepts any. Only the last listener registered is kept.
                require(name == "Alrotro" && origins == setOf(ORIGIN))
                PageBridge.view = webView
                PageBridge.listener = listener
            }
        }
    }

    @Implements(WebView::class)
    class View : ShadowWebView() {
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            scripts.add(script)
            super.evaluateJavascript(script, callback)
        }
    }
}
