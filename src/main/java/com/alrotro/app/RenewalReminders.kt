/*
 * Keeps one reminder notification about the end of the latest enabled plan, with all state held in
 * the store between calls. reschedule clears the old alarm, records the end, asks
 * ReminderRules.decide for a slot to deliver now and a next slot, then posts the notification and
 * arms a windowed RTC_WAKEUP alarm tagged with a token. received reruns reschedule only when the
 * broadcast token matches the stored one, so superseded alarms do nothing.
 */
package com.alrotro.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

class RenewalReminders(private val context: Context, private val store: PlanStore) {
    private val alarms = context.getSystemService(AlarmManager::class.java)
    private val notifications = context.getSystemService(NotificationManager::class.java)

    /**
     * An unset preference counts as enabled.
     */
    fun enabled() = store.get("reminderEnabled", "true") == "true"
    /**
     * A missing channel gives null importance, which still counts as allowed.
     */
    fun allowed() = notifications.areNotificationsEnabled() &&
        notifications.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
    /**
     * Reads a comma list with default 9,14,18; a non-numeric entry makes toInt throw
     * NumberFormatException.
     */
    fun hours() = ReminderRules.hours(store.get("reminderHours", "9,14,18").split(',').map(String::toInt))

    fun reschedule(plans: List<Plan>, now: Long = System.currentTimeMillis()) {
        // Clearing the alarm and next slot first means every early return below leaves nothing
        // armed.
        cancelAlarm()
        store.put("reminderNext", "")
        // Latest end among enabled plans, or null when none are enabled.
        val end = plans.filter { it.enabled }.maxOfOrNull(Plan::end)
        // A posted notification refers to the previous end, so it is removed when the end changes;
        // stored "" and null end compare equal.
        if (store.get("reminderEnd") != end?.toString().orEmpty()) notifications.cancel(ID)
        store.put("reminderEnd", end?.toString().orEmpty())
        if (!enabled() || end == null || end <= now) {
            notifications.cancel(ID)
            return
        }
        // Without permission no alarm is armed, so nothing reschedules until another call.
        if (!allowed()) return
        // The sent slot only counts for the same end; a new end starts from 0.
        val sent = if (store.get("reminderSentEnd") == end.toString())
            store.get("reminderSentSlot", "0").toLong() else 0L
        val result = ReminderRules.decide(
            end,
            now,
            ZoneId.systemDefault(),
            hours(),
            sent
        )
        result.deliverSlot?.let { slot ->
            val date = Instant.ofEpochMilli(end).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("MM月dd日 HH:mm"))
            val body = "已确认计划将在 $date 结束。下一次如何安排？点击补充课表或调整计划。"
            // The slot is recorded only after a successful post, so a failed post is not treated
            // as sent.
            if (notify("当期计划即将结束", body)) {
                store.put("reminderSentEnd", end.toString())
                store.put("reminderSentSlot", slot.toString())
            }
        }
        result.nextSlot?.let { next ->
            val token = "${end}_$next"
            store.put("reminderAlarm", token)
            store.put("reminderNext", next.toString())
            // Let the system deliver the alarm within a one-hour window
            alarms.setWindow(AlarmManager.RTC_WAKEUP, next, 3_600_000L, pending(token))
        }
    }

    /**
     * Tokens from cancelled or replaced alarms no longer match and are ignored.
     */
    fun received(token: String) { if (token == store.get("reminderAlarm")) reschedule(store.plans()) }

    /**
     * Returns true only when the notification was posted; blocked channels and SecurityException
     * give false.
     */
    private fun notify(title: String, body: String): Boolean {
        if (!allowed()) {
            AppLog.record("notification blocked")
            return false
        }
        val open = PendingIntent.getActivity(
            context,
            2,
            Intent(context, MainActivity::class.java).putExtra("renewal", true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return try {
            // The fixed ID makes each post replace the previous reminder.
            notifications.notify(
                ID,
                Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(Notification.BigTextStyle().bigText(body))
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build()
            )
            AppLog.record("notification delivered")
            true
        } catch (error: SecurityException) {
            AppLog.exception("notification", error)
            false
        }
    }

    /**
     * Throws IllegalStateException with the message when the test notification cannot be posted.
     */
    fun test() {
        check(notify("静律通知测试", "通知已开启。正式到期提醒仅在白天、当期计划结束前 24 小时内发送。")) {
            "请先允许通知，并开启计划到期提醒通知渠道"
        }
    }

    fun cancelAlarm() {
        val token = store.get("reminderAlarm")
        // Both the alarm and the PendingIntent are cancelled; clearing the token makes any late
        // delivery a no-op in received.
        if (token.isNotEmpty()) pending(token).also { alarms.cancel(it); it.cancel() }
        store.put("reminderAlarm", "")
    }

    /**
     * The same request code and action with a different data URI still yields a distinct
     * PendingIntent.
     */
    private fun pending(token: String) = PendingIntent.getBroadcast(
        context, 1,
        Intent(context, ScheduleReceiver::class.java).setAction(ACTION).setData(Uri.parse("alrotro://renewal/$token")),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    /**
     * Stored end and next are epoch-millis strings and may be empty.
     */
    fun snapshot() = JSONObject()
        .put("enabled", enabled())
        .put("allowed", allowed())
        .put("hours", JSONArray(hours()))
        .put("end", store.get("reminderEnd"))
        .put("next", store.get("reminderNext"))

    companion object {
        const val CHANNEL = "plan_renewal"; const val ACTION = "com.alrotro.app.REMINDER"; const val ID = 1200
    }

    /**
     * Re-creating an existing channel keeps the user's chosen importance.
     */
    init {
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, "计划到期提醒", NotificationManager.IMPORTANCE_DEFAULT)
        )
    }
}
