/*
 * Walks the user through three authorizations (notification policy access, exact alarms,
 * notifications) one at a time, driven by the host Activity's lifecycle callbacks. On resume it
 * checks once which are missing, then shows a summary dialog. Confirming calls advance(), which
 * opens the settings page for the first missing kind and records it in awaiting. onPause then sets
 * leftActivity, so the next onResume calls finishStep() to recheck that kind and either move on or
 * explain what is still missing.
 */
package com.alrotro.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

/** Presents a one-at-a-time authorization guide and rechecks on return. */
class PermissionGuide(private val activity: Activity) {
    /**
     * The single open dialog; while it is non-null onResume will not build another one.
     */
    private var dialog: AlertDialog? = null
    /**
     * Limits the missing-permission check to once per start; onStart clears it only when no step
     * or dialog is pending.
     */
    private var checked = false
    /**
     * Kind whose system page was just opened, or null when no step is in progress.
     */
    private var awaiting: String? = null
    /**
     * Set by onPause during a step so that onResume can tell a real return from settings apart
     * from a resume that never left.
     */
    private var leftActivity = false
    /**
     * Insertion order of this map fixes the order in which missing kinds are requested: policy,
     * then exact, then notifications.
     */
    private val labels = mapOf(
        "policy" to "通知策略访问：切换响铃、振动和静音",
        "exact" to "精确闹钟：按计划时间执行",
        "notifications" to "通知权限：接收到期提醒",
    )

    private val notifications get() = activity.getSystemService(NotificationManager::class.java)

    /**
     * Exact alarms count as granted below Android 12. Notifications need app-level enabling and a
     * channel that is not blocked; a missing channel gives null, which is not IMPORTANCE_NONE, so
     * it passes.
     */
    private fun granted(kind: String) = when (kind) {
        "policy" -> notifications.isNotificationPolicyAccessGranted
        "exact" -> Build.VERSION.SDK_INT < Build.VERSION_CODES.S || activity.getSystemService(AlarmManager::class.java)
            .canScheduleExactAlarms()
        "notifications" -> notifications.areNotificationsEnabled() &&
            notifications.getNotificationChannel(RenewalReminders.CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
        else -> false
    }

    /**
     * Keeps label order, e.g. with only exact and notifications denied it returns [exact,
     * notifications].
     */
    private fun missing() = labels.keys.filter { !granted(it) }

    fun onStart() { if (awaiting == null && dialog == null) checked = false }
    fun onPause() { if (awaiting != null) leftActivity = true }

    /**
     * While a step is pending, returns without showing the summary even if nothing was rechecked.
     */
    fun onResume() {
        if (awaiting != null) {
            // Only recheck after an actual round trip away from the Activity.
            if (leftActivity) finishStep()
            return
        }
        // isFinishing guards against attaching a dialog to an Activity that is closing.
        if (!checked && dialog == null && !activity.isFinishing) {
            checked = true
            val needed = missing()
            AppLog.record("permission_check missing=${needed.joinToString(",")}")
            if (needed.isEmpty()) return
            dialog = AlertDialog.Builder(activity)
                .setTitle("先完成权限设置")
                .setMessage("静律还需要以下权限：\n\n" + needed.joinToString("\n\n") { labels.getValue(it) } +
                    "\n\n点击开始后将逐项打开系统授权页面，返回静律会自动检查结果。")
                .setPositiveButton("开始授权") { _, _ -> dialog = null; advance() }
                .setNegativeButton("稍后") { _, _ -> dialog = null }
                .setOnCancelListener { dialog = null }
                .show()
        }
    }

    /**
     * Rechecks live state rather than reusing the list from the summary, so kinds granted
     * meanwhile are skipped.
     */
    private fun advance() {
        val next = missing().firstOrNull()
        if (next == null) {
            Toast.makeText(activity, "权限已就绪", Toast.LENGTH_SHORT).show()
            return
        }
        awaiting = next
        leftActivity = false
        // If no settings screen handles the intent, the step is abandoned so the next resume does
        // not wait on it.
        try { open(next) } catch (e: ActivityNotFoundException) {
            awaiting = null
            showIncomplete("系统未提供此授权入口，请在手机设置中为静律开启对应权限。")
        }
    }

    private fun finishStep() {
        // Ignores calls when no step is pending, e.g. a second resume after the step already
        // finished.
        val kind = awaiting ?: return
        AppLog.record("permission_return kind=$kind granted=${granted(kind)}")
        awaiting = null
        leftActivity = false
        // A granted kind chains straight into the next missing one; a refused kind stops the walk
        // until the next start.
        if (granted(kind)) advance() else showIncomplete("尚未获得${labels.getValue(kind)}。对应功能暂不可用；可稍后在静律的设置中继续授权。")
    }

    private fun showIncomplete(message: String) {
        dialog = AlertDialog.Builder(activity)
            .setTitle("授权尚未完成").setMessage(message)
            .setPositiveButton("知道了") { _, _ -> dialog = null }
            .setOnCancelListener { dialog = null }.show()
    }

    /** The system POST_NOTIFICATIONS dialog returns to an Activity; recheck after it too. */
    fun onPermissionResult() { if (awaiting == "notifications") finishStep() }

    /**
     * For notifications on Android 13+, the runtime dialog is tried first. After it has been asked
     * once and the system no longer offers a rationale, it falls through to the settings page
     * instead.
     */
    fun open(kind: String) {
        AppLog.record("permission_open kind=${kind.takeIf { it in labels } ?: "unknown"}")
        if (kind == "notifications" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            (!activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("notificationAsked", false) ||
                activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
            // Recorded before the request so later calls can tell a first request from a repeated
            // denial.
            activity.getPreferences(Activity.MODE_PRIVATE).edit().putBoolean("notificationAsked", true).apply()
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 5002)
            return
        }
        when (kind) {
            "policy" -> activity.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
            "exact" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) activity.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${activity.packageName}"))
            ) else activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")))
            "notifications" -> {
                // Opens the channel page only when the app is enabled but the reminder channel is
                // blocked; otherwise it opens the app-level notification page.
                if (notifications.areNotificationsEnabled() &&
                    notifications.getNotificationChannel(RenewalReminders.CHANNEL)?.importance == NotificationManager.IMPORTANCE_NONE) {
                    activity.startActivity(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, RenewalReminders.CHANNEL))
                } else activity.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName))
            }
            else -> throw IllegalArgumentException("未知权限")
        }
    }
    /**
     * Call from the Activity's teardown so the dialog does not outlive its window.
     */
    fun destroy() { dialog?.dismiss(); dialog = null }
}
