/*
 * Writes app events to a rolling private log and exports it as a zip through a content URI. Setup,
 * every write and every export run on one single-thread executor, so store and engine are only
 * touched there, in submission order. The volatile fields mirror that state, so snapshot can read
 * them from any thread.
 */
package com.alrotro.app

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object AppLog {
    /**
     * Fixed once per process: start time to the millisecond plus the first eight characters of a
     * random UUID.
     */
    private val session = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(Date()) +
        "-" + UUID.randomUUID().toString().take(8)
    private val worker = Executors.newSingleThreadExecutor()
    private val exporting = AtomicBoolean(false)
    @Volatile private var ready = false
    @Volatile private var writeFailed = false
    @Volatile private var files = 0
    @Volatile private var bytes = 0L
    @Volatile private var exportState = "idle"
    private var store: PrivateLogStore? = null
    private var engine: RollingLog? = null

    fun initialize(context: Context) {
        val app = context.applicationContext
        enqueue {
            // Later initialize calls stop here, but each one still records its own startup line.
            if (engine != null) return@enqueue
            store = PrivateLogStore(File(app.filesDir, "logs"))
            // Sizes are read before start, so snapshot shows the existing files even if start
            // throws and ready stays false.
            updateSize()
            engine = RollingLog(store!!, session).also { it.start() }
            ready = true
            updateSize()
        }
        record("startup Alrotro=${BuildConfig.VERSION_NAME} Android=${Build.VERSION.RELEASE} API=${Build.VERSION.SDK_INT}")
    }

    private fun updateSize() {
        files = store?.entries()?.size ?: 0
        bytes = store?.size() ?: 0L
    }

    private fun enqueue(block: () -> Unit) {
        worker.execute {
            try {
                block()
                // Each task resets the flag, so writeFailed only reports whether the most recent
                // task failed.
                writeFailed = false
            } catch (error: Exception) {
                writeFailed = true
                Log.w("Alrotro-Log", "Log write failed (${error.javaClass.simpleName})")
            }
        }
    }

    internal fun record(event: String) {
        // The timestamp is taken on the caller's thread, so it marks when the event happened
        // rather than when the queue reached it.
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(Date())
        enqueue {
            checkNotNull(engine).append("$time ${event.take(12_000)}\n")
            updateSize()
        }
    }

    fun operation(action: String, success: Boolean) {
        record("operation=${LogPrivacy.action(action)} result=${if (success) "ok" else "failed"}")
    }

    fun exception(stage: String, error: Throwable) = record(LogPrivacy.exception(stage, error))

    fun flush() {
        // Waits up to three seconds for an empty task queued behind all earlier ones; a timeout or
        // interruption is ignored.
        runCatching { worker.submit {}.get(3, TimeUnit.SECONDS) }
    }

    fun snapshot(): JSONObject = JSONObject()
        .put("ready", ready)
        .put("writeFailed", writeFailed)
        .put("files", files)
        .put("bytes", bytes)
        .put("maxFiles", 4)
        .put("maxMiB", 8)
        .put("exportState", exportState)

    fun isExporting() = exporting.get()

    fun exportName() =
        "Alrotro-logs-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())}.zip"

    fun export(context: Context, uri: Uri, result: (Boolean) -> Unit) {
        // Only one export runs at a time; a second call throws before anything is queued.
        check(exporting.compareAndSet(false, true)) { "正在导出日志，请稍候" }
        exportState = "writing"
        val resolver = context.applicationContext.contentResolver
        record("log_export started")
        worker.execute {
            val success = try {
                val source = checkNotNull(store)
                (resolver.openOutputStream(uri, "wt") ?: error("No export stream")).use { source.export(it) }
                true
            } catch (error: Exception) {
                exception("log_export", error)
                false
            }
            record("log_export result=${if (success) "ok" else "failed"}")
            exportState = if (success) "done" else "failed"
            // The flag clears before result runs on the worker thread, so the callback may start
            // another export.
            exporting.set(false)
            result(success)
        }
    }
}
