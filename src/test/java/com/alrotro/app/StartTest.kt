/*
 * Checks a fresh start: MainActivity loads index.html from the appassets origin, the first status
 * reports ring mode, no plans and both exact-alarm and policy grants, and the WebViewClient serves
 * the page straight from the app's assets.
 */
package com.alrotro.app

import android.net.Uri
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun startsOnThePageAndAnswersStatus() {
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(web).lastLoadedUrl)
        val status = ok("status")
        assertEquals("ring", status.getString("mode"))
        assertEquals(0, status.getJSONArray("plans").length())
        assertTrue(status.getBoolean("exact") && status.getBoolean("policy"))
    }

    @Test
    fun servesThePageFromTheAssets() {
        val url = Uri.parse("https://appassets.androidplatform.net/assets/index.html")
        // WebResourceRequest is an interface, so a minimal main-frame GET built in place is enough
        // to drive shouldInterceptRequest.
        val request = object : WebResourceRequest {
            override fun getUrl() = url
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val response = shadowOf(web).webViewClient.shouldInterceptRequest(web, request)!!
        assertEquals("text/html", response.mimeType)
        // The served bytes must equal the asset file, compared as decoded text.
        assertEquals(app.assets.open("index.html").readBytes().decodeToString(), response.data.readBytes().decodeToString())
    }
}
