/*
 * Tests how the ringer is switched when a plan ends and when the user changes it by hand, and how
 * alarms are re-armed. planEndingSoon saves a short silent plan that is already active and carries
 * the revision forward in a field. fireAlarm waits in real time until the single armed alarm is
 * due, fires it and idles. Each case sets the settings first, then saves the plan, then fires the
 * alarm.
 */
package com.alrotro.app

import android.app.AlarmManager
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RingerTest : AppTest() {
    /**
     * Carries the revision from one save to the next within a test.
     */
    private var revision = 0L

    /** Saves a silent plan that is active now and ends within two seconds. */
    private fun planEndingSoon(id: String) {
        // The plan runs from now to 1.5 s ahead, so it is active at once and its end is the armed
        // alarm.
        revision = ok("save", "plan" to plan(id, 0, 1_500), "revision" to revision).getLong("revision")
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
    }

    /** The phone delivers the armed alarm when its time comes. */
    private fun fireAlarm() {
        val alarm = alarms.scheduledAlarms.single()
        // Sleeps until the trigger time plus 50 ms so the end has passed when the alarm is
        // handled; coerceAtLeast(0) covers a trigger already in the past.
        Thread.sleep((alarm.triggerAtMs - System.currentTimeMillis()).coerceAtLeast(0) + 50)
        alarms.fireAlarm(alarm)
        idle()
    }

    @Test
    fun alarmAtThePlansEndRestoresByTheRestoreSetting() {
        // Each triple is the restore setting, the ringer before the plan and the expected ringer
        // after it, using the AudioManager values 0 silent, 1 vibrate and 2 normal; keep leaves
        // the plan's silent 0.
        listOf(Triple("previous", 1, 1), Triple("ring", 1, 2), Triple("vibrate", 2, 1), Triple("keep", 2, 0)).forEach { (restore, before, after) ->
            audio.ringerMode = before
            ok("settings", "restore" to restore, "manual" to "respect")
            planEndingSoon("plan_$restore")
            fireAlarm()
            // The restore name serves as the failure message, so a failing case names itself.
            assertEquals(restore, after, audio.ringerMode)
            assertTrue(ok("status").isNull("activeId"))
        }
        // An unknown restore setting is refused.
        assertEquals("无效策略", refused("settings", "restore" to "loud", "manual" to "respect"))
    }

    @Test
    fun ringerChangedByHandIsRespectedOrOverridden() {
        ok("settings", "restore" to "previous", "manual" to "respect")
        planEndingSoon("respected")
        // Under respect, the hand change to vibrate is logged as manual and still stands after the
        // plan's end alarm.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        app.sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION))
        idle()
        assertEquals("manual", ok("status").getJSONArray("events").getJSONObject(0).getString("result"))
        fireAlarm()
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)

        // Under priority, a hand change to normal during a plan is overridden and silent comes
        // back.
        ok("settings", "restore" to "previous", "manual" to "priority")
        revision = ok("save", "plan" to plan("priority", 0, 3_600_000), "revision" to revision).getLong("revision")
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        app.sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION))
        idle()
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
    }

    @Test
    fun staleAlarmIsIgnoredAndSystemBroadcastsRearm() {
        ok("save", "plan" to plan("later", 3_600_000, 7_200_000), "revision" to 0)
        val armed = alarms.scheduledAlarms.single()
        // An alarm whose URI does not match the armed schedule is logged as ignored and leaves the
        // armed alarm unchanged.
        app.sendBroadcast(Intent("com.alrotro.app.ALARM", Uri.parse("alrotro://schedule/0_1_old")).setClass(app, ScheduleReceiver::class.java))
        idle()
        assertEquals("ignored", ok("status").getJSONArray("events").getJSONObject(0).getString("result"))
        assertEquals(armed.triggerAtMs, alarms.scheduledAlarms.single().triggerAtMs)
        listOf(Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED).forEach { action ->
            alarms.scheduledAlarms.toList().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
            app.sendBroadcast(Intent(action).setClass(app, ScheduleReceiver::class.java))
            idle()
            assertEquals(action, armed.triggerAtMs, alarms.scheduledAlarms.single().triggerAtMs)
        }
    }
}
