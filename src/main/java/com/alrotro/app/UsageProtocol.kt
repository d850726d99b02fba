/*
 * Builds the parts of a usage report and decides when to retry sending it. claimStartup lets only
 * the first caller of an instance proceed. fingerprint hashes a normalized 16-hex serial, and
 * payload accepts only that 64-hex hash plus a canonical UUID event id. retryDelay picks the wait
 * before the next attempt, or null to stop, within a ten-minute window.
 */
package com.alrotro.app

import java.security.MessageDigest
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class UsageProtocol {
    private val started = AtomicBoolean(false)
    /**
     * compareAndSet makes this true for exactly one call per instance, even across threads.
     */
    fun claimStartup(): Boolean = started.compareAndSet(false, true)

    companion object {
        const val WINDOW_MS = 10 * 60_000L

        fun fingerprint(raw: String?): String? {
            val serial = raw?.trim()?.lowercase().orEmpty()
            if (!Regex("""[0-9a-f]{16}""").matches(serial) || serial == "0000000000000000" || serial.isEmpty()) return null
            val digest = MessageDigest.getInstance("SHA-256").digest("EXAMPLE_ANDROID_V1\n$serial".toByteArray())
            return digest.joinToString("") { "%02x".format(it) }
        }

        fun payload(machine: String, event: String = UUID.randomUUID().toString()): String {
            require(Regex("""[0-9a-f]{64}""").matches(machine))
            // Only the canonical lowercase UUID form round-trips, so uppercase ids are rejected.
            require(UUID.fromString(event).toString() == event)
            val value = """{"software_id":"alrotro","software_name":"Alrotro","machine_id":"$machine","event_id":"$event"}"""
            require(value.toByteArray().size <= 2048)
            return value
        }

        // Retry-After is honoured only for 429: either seconds (capped at 600) or an RFC 1123 date.
        fun retryDelay(code: Int?, retryAfter: String?, attempt: Int, elapsed: Long, now: Long, jitter: Double): Long? {
            val retryable = code == null || code == 408 || code == 429 || code in 500..599
            // Attempts 0, 1 and 2 may retry; attempt 3 or more stops.
            if (!retryable || attempt >= 3 || elapsed >= WINDOW_MS) return null
            val server = if (code == 429) retryAfter?.let { seconds ->
                seconds.toLongOrNull()?.takeIf { it >= 0 }?.coerceAtMost(600)?.times(1000) ?: runCatching {
                    (ZonedDateTime.parse(seconds, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - now).coerceAtLeast(0)
                }.getOrNull()
            } else null
            val base = longArrayOf(5_000, 30_000, 120_000)[attempt]
            // Jitter adds up to 20%; attempt 1 with jitter 0.5 gives 33000 ms, while a 429 with
            // Retry-After 60 raises this to 60000 ms.
            val delay = maxOf(server ?: 0, (base * (1 + jitter.coerceIn(0.0, 1.0) * 0.2)).toLong())
            // Keeps a 5-second margin; for example, elapsed 500000 with delay 120000 reaches
            // 625000, which is past the window, so the result is null.
            return if (elapsed + delay + 5_000 < WINDOW_MS) delay else null
        }
    }
}
