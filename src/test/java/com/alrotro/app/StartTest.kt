package com.alrotro.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun startsOnThePageAndAnswersStatus() {
        val web = activity.get().window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView
        assertEquals("https://appassets.androidplatform.net/assets/index.html", shadowOf(web).lastLoadedUrl)
        val status = ok("status")
        assertEquals("ring", status.getString("mode"))
        assertEquals(0, status.getJSONArray("plans").length())
        assertTrue(status.getBoolean("exact") && status.getBoolean("policy"))
    }
}
