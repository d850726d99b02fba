/*
 * Runs the app's page commands and lifecycle under Robolectric and checks what they do on Android:
 * saved tutorial progress, the GuardService foreground service and its restart on resume and boot,
 * the settings screens and pages opened as activities, the permission guide dialog, and back
 * handling that asks the page first. Each test reads Robolectric shadows of the application,
 * activity, services, notifications and WebView to see what was started, stopped or evaluated.
 * started() pops the next started activity from the queue, so each call uses up one and the
 * assertions must follow the order in which the code launches them.
 */
package com.alrotro.app

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import com.alrotro.app.stubs.PageBridge
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog

class ScreensTest : AppTest() {
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun tutorialProgressIsKept() {
        // This is an exact string comparison, so the saved object must keep the key order step,
        // active, completed and hold no other keys.
        val saved = ok("tutorial_save", "step" to 3, "active" to true, "completed" to false).getJSONObject("tutorial")
        assertEquals("""{"step":3,"active":true,"completed":false}""", saved.toString())
        // Finishing is refused at step 3 but accepted at step 7, and step 8 is out of range, so in
        // these checks completion is tied to step 7.
        assertEquals("教学完成状态无效", refused("tutorial_save", "step" to 3, "active" to false, "completed" to true))
        assertEquals("无效的教学进度", refused("tutorial_save", "step" to 8, "active" to true, "completed" to false))
        assertTrue(ok("tutorial_save", "step" to 7, "active" to false, "completed" to true).getJSONObject("tutorial").getBoolean("completed"))
    }

    @Test
    fun guardRunsInTheForegroundUntilStopped() {
        // 3,600,000 and 7,200,000 ms are one and two hours, which matches the two-hour idle below.
        ok("save", "plan" to plan("later", 3_600_000, 7_200_000), "revision" to 0)
        ok("guard_set", "enabled" to true)
        // Enabling the guard asks for GuardService through startService. Robolectric only records
        // the intent, so the test builds the service from it and delivers start id 1 itself.
        val start = shadowOf(app).nextStartedService
        assertEquals(GuardService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(GuardService::class.java, start).create().startCommand(0, 1)
        idle()
        assertTrue(ok("status").getJSONObject("guard").getBoolean("running"))
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("静律 · 后台守护已开启", notification.extras.getString("android.title"))

        // The tick at the next boundary reconciles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2))
        idle()
        assertEquals("守护时间节点", Core.get(app).store.get("lastSync"))

        // The notification's first action is its stop button. savedIntent unwraps the
        // PendingIntent so that the same controller can receive it as start id 2.
        val stop = shadowOf(notification.actions[0].actionIntent).savedIntent
        service.withIntent(stop).startCommand(0, 2)
        // Stopping through the notification makes the service stop itself and also turns the
        // stored guard flag off.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(ok("status").getJSONObject("guard").getBoolean("enabled"))
        // The flag must be a JSON boolean, so the string "true" is refused.
        refused("guard_set", "enabled" to "true")
    }

    @Test
    fun enabledGuardStartsAgainOnResumeAndBoot() {
        ok("guard_set", "enabled" to true)
        // Clears this first start from the queue so that the read after resume gets the restart
        // and not this one.
        shadowOf(app).clearStartedServices()
        ok("guard_set", "enabled" to false)
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Sets the stored flag directly, bypassing the command, and uses commit so the write is
        // done before resume. Resume must then start the guard from that flag alone.
        app.getSharedPreferences("guard", 0).edit().putBoolean("enabled", true).commit()
        activity.pause().resume()
        val resumed = shadowOf(app).nextStartedService
        assertEquals(GuardService::class.java.name, resumed.component!!.className)
        // The phone runs the service, then shuts down.
        Robolectric.buildService(GuardService::class.java, resumed).create().destroy()
        // The explicit class delivers ACTION_BOOT_COMPLETED to ScheduleReceiver, which must start
        // the guard again because the stored flag is still on.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, ScheduleReceiver::class.java))
        idle()
        assertEquals(GuardService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun screensOpenTheSettingsAndPagesTheCodeNames() {
        ok("background_settings", "kind" to "battery")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().action)
        ok("background_settings", "kind" to "app")
        // The app details screen is opened for this package through a package: URI.
        assertEquals("package:com.alrotro.app", started().also { assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, it.action) }.dataString)
        ok("permission", "permission" to "policy")
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started().action)
        ok("permission", "permission" to "exact")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started().action)
        ok("permission", "permission" to "notifications")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().action)
        // A name the command does not know, such as camera, is refused instead of opening any
        // screen.
        assertEquals("未知权限", refused("permission", "permission" to "camera"))
        ok("open_api_help")
        assertEquals("https://api-docs.deepseek.com/zh-cn/", started().dataString)
        ok("support_bilibili")
        assertEquals(Intent.ACTION_VIEW, started().action)

        // With four opens stored, the next support_start reports due and the call right after it
        // does not, so the prompt is not due twice in a row.
        app.getSharedPreferences("support", 0).edit().putInt("opens", 4).commit()
        assertTrue(ok("support_start").getBoolean("due"))
        assertFalse(ok("support_start").getBoolean("due"))
    }

    @Test
    fun permissionGuideListsWhatIsMissingAndOpensEachInTurn() {
        // Policy access and exact alarms are withdrawn and notifications are left alone, so the
        // guide must name only the two missing grants.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(false)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // A full stop and restart before resume is what brings up the guide dialog.
        activity.pause().stop().restart().resume()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        assertTrue(message, "通知策略访问" in message && "精确闹钟" in message && "通知权限" !in message)
        // Confirming opens the settings screen for the first missing grant. Once policy access is
        // granted, the next resume goes straight on to the exact-alarm screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started().action)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
        activity.pause().resume()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started().action)

        // With notifications denied, the command asks at runtime with request code 5002 instead of
        // opening settings.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ok("permission", "permission" to "notifications")
        assertEquals(5002, shadowOf(activity.get()).lastRequestedPermission.requestCode)
        // A granted result makes the activity tell the page to refresh, and the PageBridge script
        // log records that call.
        activity.get().onRequestPermissionsResult(5002, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("window.refresh && window.refresh()", PageBridge.scripts.last())
    }

    @Test
    fun backAsksThePageFirst() {
        // Back first evaluates window.goBack() in the page. An answer of true means the page
        // handled it and the activity stays; false lets the activity finish.
        activity.get().onBackPressed()
        assertEquals("window.goBack()", shadowOf(web).lastEvaluatedJavascript)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertFalse(activity.get().isFinishing)
        activity.get().onBackPressed()
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertTrue(activity.get().isFinishing)
    }
}
