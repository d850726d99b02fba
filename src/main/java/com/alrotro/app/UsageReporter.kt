/*
 * Posts a usage report off the main thread once the UI is ready. onUiReady checks the gate, then
 * builds an identifier and payload from ANDROID_ID on a single daemon worker. send posts the
 * payload, logs each attempt and reschedules itself on that worker while UsageProtocol.retryDelay
 * returns a delay, with time measured from the first attempt.
 */
package com.alrotro.app

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object UsageReporter {
    private const val ENDPOINT = "https://reports.example/api/v1/usage"
    private val gate = UsageProtocol()
    /**
     * One thread runs every attempt in order, so retries never overlap.
     */
    private val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "alrotro-usage").apply { isDaemon = true }
    }
    /**
     * Redirects and connection retries are off, so each attempt is one request within five
     * seconds.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .callTimeout(5, TimeUnit.SECONDS)
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build()
    }

    fun onUiReady(context: Context) {
        if (!gate.claimStartup()) return
        // Only the application context goes into the queued task, so no Activity is held.
        val app = context.applicationContext
        worker.execute {
            runCatching {
                val id = UsageProtocol.fingerprint(Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID))
                if (id == null) {
                    AppLog.record("usage skipped_identifier")
                    return@runCatching
                }
                send(UsageProtocol.payload(id), SystemClock.elapsedRealtime(), 0)
            }.onFailure { AppLog.record("usage skipped_initialization") }
        }
    }

    private fun send(body: String, started: Long, attempt: Int) {
        // Stop retrying once ten minutes have passed since the first attempt.
        if (SystemClock.elapsedRealtime() - started >= UsageProtocol.WINDOW_MS) return
        // Any request failure becomes a null status, which is logged as network_error and still
        // passed to retryDelay.
        val outcome = try {
            val request = Request.Builder().url(System.getProperty("alrotro.usageUrl", ENDPOINT))
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
            // Only the status code and the Retry-After header are read before use closes the
            // response.
            client.newCall(request).execute().use { it.code to it.header("Retry-After") }
        } catch (_: Exception) {
            null to null
        }
        AppLog.record("usage attempt=${attempt + 1} status=${outcome.first?.toString() ?: "network_error"}")
        // Math.random supplies a value in [0, 1), and a null result ends the retries.
        val delay = UsageProtocol.retryDelay(outcome.first, outcome.second, attempt, SystemClock.elapsedRealtime() - started,
            System.currentTimeMillis(), Math.random())
        delay?.let { worker.schedule({ send(body, started, attempt + 1) }, it, TimeUnit.MILLISECONDS) }
    }
}
