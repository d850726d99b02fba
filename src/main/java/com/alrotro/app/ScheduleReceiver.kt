/*
 * Handles alarm, reminder, clock, boot and upgrade broadcasts by logging each and handing it to
 * `Core` on `Core.executor`. The script alarm carries its label in the intent data's last path
 * segment. The reminder carries it there too. Every other action invalidates the alarm and then
 * reconciles under the action's name.
 */
package com.alrotro.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // `goAsync` keeps the broadcast open while the executor works; the `finally` block must
        // call `finish` on every path.
        val pending = goAsync()
        // This runs on the receiver thread, before the background task and before `Core.get`.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) GuardService.ensureStarted(context)
        Core.executor.execute {
            try {
                val core = Core.get(context)
                AppLog.record("schedule_broadcast kind=" + when (intent.action) { "com.alrotro.app.ALARM" -> "alarm"; RenewalReminders.ACTION -> "reminder"; Intent.ACTION_TIMEZONE_CHANGED -> "clock"; Intent.ACTION_TIME_CHANGED -> "clock"; Intent.ACTION_BOOT_COMPLETED -> "boot"; Intent.ACTION_MY_PACKAGE_REPLACED -> "upgrade"; else -> "permission_or_other" })
                when (intent.action) {
                    "com.alrotro.app.ALARM" -> core.reconcile("定时事件", intent.data?.lastPathSegment ?: "invalid")
                    RenewalReminders.ACTION -> core.reminders.received(intent.data?.lastPathSegment ?: "invalid")
                    else -> {
                        // Clock, boot, upgrade and any other actions invalidate first; a null
                        // action reconciles with an empty reason.
                        core.invalidateAlarm(); core.reconcile(intent.action.orEmpty())
                    }
                }
            } catch (exception: Exception) {
                AppLog.exception("schedule_broadcast", exception)
            } finally {
                pending.finish()
            }
        }
    }
}
