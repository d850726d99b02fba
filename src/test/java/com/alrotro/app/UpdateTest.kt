/*
 * Checks the update check and the download opener against a local UpdateServer, and the usage
 * report against a local ReportServer. The app is pointed at these servers through the system
 * properties alrotro.updateUrl and alrotro.usageUrl. withManifest serves one manifest text for the
 * span of a block and then stops its server and clears the property, so no test reaches another
 * test's server.
 */
package com.alrotro.app

import android.content.Intent
import com.alrotro.app.stubs.ReportServer
import com.alrotro.app.stubs.UpdateServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    private val page = "https://github.com/example-owner/Alrotro/releases/tag/v1.9.0"

    private fun <T> withManifest(text: String?, block: () -> T): T {
        // A null text deletes the temp file, so the server is given a missing manifest, which is
        // the failed case checked last.
        val file = File.createTempFile("update", ".json").apply { if (text == null) delete() else writeText(text) }
        val server = UpdateServer(file).start()
        System.setProperty("alrotro.updateUrl", server.url)
        // The finally block runs even when the block throws, so a failing check still stops the
        // server and clears the property.
        try { return block() } finally { server.stop(); System.clearProperty("alrotro.updateUrl") }
    }

    @Test
    fun updateCheckComparesTheManifestWithThisVersion() {
        // The manifest under stubs names 1.9.0 against this build's 1.8.1, so the status is
        // available, with its pages, notes and prompt.
        val found = withManifest(File("stubs/update.json").readText()) { ok("update_check", "manual" to true) }
        assertEquals("available", found.getString("status"))
        assertEquals("1.8.1", found.getString("current"))
        assertEquals("1.9.0", found.getString("latest"))
        assertEquals(page, found.getJSONArray("pages").getString(0))
        assertTrue(found.getJSONArray("notes").length() > 0 && found.getBoolean("prompt"))

        // When latest equals the running version the status is current. A manifest for another app
        // fails even though it names a higher version.
        val current = """{"app":"Alrotro","latest":"1.8.1","download_pages":["$page"]}"""
        assertEquals("current", withManifest(current) { ok("update_check", "manual" to true) }.getString("status"))
        val other = """{"app":"Other","latest":"9.0","download_pages":["$page"]}"""
        assertEquals("failed", withManifest(other) { ok("update_check", "manual" to true) }.getString("status"))
        assertEquals("failed", withManifest(null) { ok("update_check", "manual" to true) }.getString("status"))
    }

    @Test
    fun updateOpenStartsOnlyTheProjectsDownloadPage() {
        ok("update_open", "url" to page)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(page, view.dataString)
        // Only the project's download page is accepted. Any other URL is refused and starts no
        // activity.
        assertEquals("无效的更新下载地址", refused("update_open", "url" to "https://example.com/x"))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theFirstStatusSendsOneUsageReport() {
        val host = ReportServer().start()
        System.setProperty("alrotro.usageUrl", host.url)
        try {
            ok("status")
            // The report goes out in the background, so the test polls for up to 10 s for it to
            // arrive.
            val deadline = System.currentTimeMillis() + 10_000
            while (host.reports.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            // A second status followed by a 300 ms wait gives any duplicate report time to show
            // up; exactly one must have arrived.
            ok("status")
            Thread.sleep(300)
            assertEquals(1, host.reports.size)
            // machine_id holds the fingerprint of the ANDROID_ID, not the raw ID, and every report
            // carries a non-blank event_id.
            assertEquals(UsageProtocol.fingerprint("3f8a1c2b9d4e5f60"), host.reports[0].getString("machine_id"))
            assertFalse(host.reports[0].getString("event_id").isBlank())
        } finally { host.stop(); System.clearProperty("alrotro.usageUrl") }
    }
}
