/*
 * Checks the app's log as the page sees it: after one request is logged, status reports written
 * files, and export goes through a create-document picker. The export writes every log file into
 * one zip and reports progress back to the page as logExportResult scripts. Only one export may be
 * open at a time, and cancelling the picker is reported as well.
 */
package com.alrotro.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.alrotro.app.stubs.PageBridge
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LogTest : AppTest() {
    @Test
    fun logStatusShowsTheWrittenLog() {
        ok("status")
        // idle lets the queued log write reach disk, so the byte count can be above zero.
        idle()
        val log = ok("log_status")
        assertTrue(log.toString(), log.getBoolean("ready") && !log.getBoolean("writeFailed"))
        assertTrue(log.getInt("files") >= 1 && log.getLong("bytes") > 0)
    }

    @Test
    fun exportWritesTheLogFilesAsAZip() {
        ok("status")
        ok("log_export")
        val picker = shadowOf(activity.get()).nextStartedActivityForResult
        // The picker must ask to create a zip whose suggested name holds eight date digits and six
        // time digits.
        assertEquals(5003, picker.requestCode)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals("application/zip", picker.intent.type)
        assertTrue(Regex("Alrotro-logs-[0-9]{8}-[0-9]{6}\\.zip").matches(picker.intent.getStringExtra(Intent.EXTRA_TITLE)!!))
        // A second export is refused while the first picker is still open.
        assertEquals("日志导出正在进行，请先完成或取消", refused("log_export"))

        val destination = Uri.parse("content://com.android.externalstorage.documents/document/logs.zip")
        val zip = ByteArrayOutputStream()
        // The shadow resolver returns this in-memory stream for the chosen URI, so the zip can be
        // read back below.
        shadowOf(app.contentResolver).registerOutputStream(destination, zip)
        shadowOf(activity.get()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(destination))
        idle()
        // Each logExportResult call is reduced to its argument, so the assertion sees the JSON
        // strings writing and then done.
        val results = PageBridge.scripts.filter { "logExportResult(" in it }.map { it.substringAfterLast("(").substringBefore(")") }
        assertEquals(listOf("\"writing\"", "\"done\""), results)
        val entries = ZipInputStream(ByteArrayInputStream(zip.toByteArray())).use { input ->
            generateSequence { input.nextEntry }.map { it.name to input.readBytes().decodeToString() }.toList()
        }
        assertTrue(entries.isNotEmpty() && entries.all { it.first.startsWith("alrotro-log-") && it.first.endsWith(".log") })
        val text = entries.joinToString("") { it.second }
        // The exported text must hold the startup line and the status request's log line.
        assertTrue(text, "startup Alrotro=1.8.1" in text && "operation=status result=ok" in text)

        ok("log_export")
        // A cancelled picker is reported to the page as the last script run.
        shadowOf(activity.get()).receiveResult(shadowOf(activity.get()).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(PageBridge.scripts.last().endsWith("logExportResult(\"cancelled\")"))
    }
}
