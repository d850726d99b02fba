/*
 * Limits what reaches the logs. action maps any name outside a fixed allowlist to "unknown", and
 * exception renders a throwable without its messages.
 */
package com.alrotro.app

import java.util.Collections
import java.util.IdentityHashMap

object LogPrivacy {
    private val actions = setOf(
        "status", "save", "delete", "preview", "import", "settings", "proposal_apply",
        "proposal_clear", "period_save", "period_clear", "automation_preview",
        "automation_save", "automation_clear", "reminder_settings", "reminder_test",
        "tutorial_save", "ai_history", "ai_settings", "ai_key", "ai_test", "ai_delete",
        "ai_clear", "ai_remove_image", "ai_chat", "ai_image", "ai_cancel", "permission",
        "open_api_help", "log_export"
    )

    /**
     * For example, "ai_chat" passes through unchanged, while "foo" becomes "unknown".
     */
    fun action(value: String) = if (value in actions) value else "unknown"

    // Logs only exception class names and stack frames, never messages; cause chain capped at 8.
    fun exception(stage: String, error: Throwable): String = buildString {
        appendLine("exception stage=$stage")
        var current: Throwable? = error
        // An identity set ends cyclic cause chains. Each throwable in the chain contributes at
        // most 32 frames.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var depth = 0
        while (current != null && seen.add(current) && depth < 8) {
            appendLine(current::class.java.name)
            current.stackTrace.take(32).forEach { appendLine("  at $it") }
            current = current.cause
            depth++
        }
    }
}
