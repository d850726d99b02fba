/*
 * decide is a pure function. From the previous RunState, the active plan, the current mode and the
 * restore and manual settings, it returns a Decision holding the mode to apply or null, the next
 * state, and a reason.
 */
package com.alrotro.app

object ModeRules {
    fun decide(
        old: RunState,
        active: Plan?,
        actual: Int,
        restore: String,
        manual: String
    ): Decision {
        // A mode differing from the one last applied means the user changed it outside the app.
        var suppressed = old.suppressed || (old.session && old.expected != null && old.expected != actual)
        // "priority" always lifts suppression; "next" lifts it only when a different plan has
        // become active, for example when activeId changes from "a" to "b".
        if (manual == "priority" || (manual == "next" && active != null && old.activeId != active.id)) {
            suppressed = false
        }
        return if (active != null) {
            // A new session starts unsuppressed and records the current mode in both mode fields.
            val next = if (!old.session) {
                RunState(true, actual, actual, false, active.id)
            } else {
                old.copy(suppressed = suppressed, activeId = active.id)
            }
            // While suppressed, no mode is applied and expected is left unchanged.
            if (next.suppressed) Decision(null, next, "检测到外部模式变化，已尊重手动修改")
            else Decision(active.mode, next.copy(expected = active.mode), "执行计划")
        } else if (!old.session) {
            Decision(null, RunState(), "没有生效中的计划")
        } else {
            // At session end, restore "ring" gives 2, "vibrate" gives 1, "keep" or suppression
            // gives null, and any other value returns the stored before mode. The state is then
            // reset.
            val target = if (suppressed || restore == "keep") null else when (restore) {
                "ring" -> 2
                "vibrate" -> 1
                else -> old.before
            }
            Decision(
                target,
                RunState(),
                if (suppressed) "计划结束，保留外部修改" else "计划结束，恢复模式"
            )
        }
    }
}
