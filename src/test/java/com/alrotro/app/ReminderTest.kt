/*
 * Covers the renewal reminder settings and the notifications they lead to. Settings sort the hours
 * and refuse hours outside the daytime range or given as strings; reminder_test posts a test
 * notification and is refused once notifications are off. The second test sets the default time
 * zone so that local time is about 07:30, saves a plan, then moves the zone two hours on and fires
 * the reminder alarm. It then checks that a dismissed reminder is not posted again by a later
 * status call.
 */
package com.alrotro.app

import android.app.NotificationManager
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReminderTest : AppTest() {
    @Test
    fun settingsAndTestNotification() {
        // Hours sent as 15 and 9 are stored sorted; the settings are kept even while disabled.
        val saved = ok("reminder_settings", "hours" to JSONArray(listOf(15, 9)), "enabled" to false).getJSONObject("reminder")
        assertEquals("[9,15]", saved.getJSONArray("hours").toString())
        assertEquals(false, saved.getBoolean("enabled"))
        // 19 lies outside the daytime range, and "14" is refused because it is a string even
        // though it holds a number.
        assertEquals("请设置 2–6 个不同的白天整点（08–18 点）", refused("reminder_settings", "hours" to JSONArray(listOf(9, 19)), "enabled" to true))
        assertEquals("提醒时点必须是整数小时", refused("reminder_settings", "hours" to JSONArray(listOf(9, "14")), "enabled" to true))

        ok("reminder_test")
        assertEquals("静律通知测试", notifications.getNotification(RenewalReminders.ID).extras.getString("android.title"))
        notifications.setNotificationsEnabled(false)
        assertEquals("请先允许通知，并开启计划到期提醒通知渠道", refused("reminder_test"))
    }

    @Test
    fun reminderAlarmPostsTheRenewalNotificationOnce() {
        val original = TimeZone.getDefault()
        // A zone where it is now about 07:30, so the 08:00 and 09:00 reminders are still ahead.
        val utc = ZonedDateTime.now(ZoneOffset.UTC)
        // Offset in minutes that puts local time at 07:30; at 23:10 UTC it is 450 − 1390 = −940,
        // below −720, so 1440 is added to give 500 (+08:20), which is 07:30 the next day.
        var offset = 7 * 60 + 30 - (utc.hour * 60 + utc.minute)
        // The two corrections keep the offset between −12:00 and +14:00.
        if (offset < -720) offset += 1440
        if (offset > 840) offset -= 1440
        try {
            // The default TimeZone is JVM-wide, so the finally block restores it even when an
            // assertion fails.
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)))
            ok("reminder_settings", "hours" to JSONArray(listOf(8, 9)), "enabled" to true)
            // The plan starts in a minute and ends three hours later, near 10:30 local, so the 08
            // and 09 slots fall before its end.
            ok("save", "plan" to plan("term", 60_000, 3 * 3_600_000L), "revision" to 0)
            // Nothing is posted on save, because no reminder slot is due yet.
            assertNull(notifications.getNotification(RenewalReminders.ID))
            // Among the scheduled alarms, the reminder alarm is the one whose intent has the
            // reminder action.
            val alarm = alarms.scheduledAlarms.single { it.operation.let { pending -> shadowOf(pending).savedIntent.action } == RenewalReminders.ACTION }

            // The phone's clock reaches 09:30 and the reminder alarm fires.
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((offset + 120) * 60)))
            // With local time now about 09:30, the fired alarm posts the renewal reminder.
            alarms.fireAlarm(alarm)
            idle()
            assertEquals("当期计划即将结束", notifications.getNotification(RenewalReminders.ID).extras.getString("android.title"))
            // The reminder is dismissed as a user would; the later status must not post it again.
            app.getSystemService(NotificationManager::class.java).cancel(RenewalReminders.ID)
            ok("status")
            assertNull(notifications.getNotification(RenewalReminders.ID))
        } finally { TimeZone.setDefault(original) }
    }
}
