/*
 * A foreground service that keeps reconciliation running in the background. On creation it enters
 * the foreground with an ongoing low-importance notification that has open and stop actions. Each
 * start command and each scheduled tick hands Core.get(this).reconcile to Core.executor, off the
 * main thread. Volatile companion fields (instance, running, starting, issue) link the "enabled"
 * flag in the "guard" prefs to the service lifecycle: setEnabled writes the flag and then starts
 * or stops the service, ensureStarted blocks duplicate start requests, and onCreate clears
 * starting. boundary sets the single pending tick, and snapshot reports the current state as JSON.
 */
package com.alrotro.app

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import org.json.JSONObject

class GuardService : Service() {
    /**
     * Main-looper handler. schedule and the block posted by boundary both run on it, so the one
     * pending tick is only touched from the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A tick fires once and does not re-arm itself; only a later schedule call posts another.
     * Errors are logged so a failed pass does not crash the process.
     */
    private val tick = Runnable {
        Core.executor.execute {
            try {
                Core.get(this).reconcile("守护时间节点")
            } catch (e: Exception) {
                AppLog.exception("guard_boundary", e)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Publishing instance lets boundary reach this service. Clearing starting marks that the
        // request from ensureStarted has arrived, so later ensureStarted calls can act again.
        instance = this
        starting = false
        try {
            val channel = NotificationChannel(CHANNEL, "后台守护", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            // Distinct request codes 31 and 32 keep the open and stop PendingIntents apart; both
            // are immutable.
            val open = PendingIntent.getActivity(
                this,
                31,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The stop action comes back through onStartCommand with the STOP action, which turns
            // the setting off and then stops the service.
            val stop = PendingIntent.getService(
                this,
                32,
                Intent(this, GuardService::class.java).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("静律 · 后台守护已开启")
                .setContentText("帮助计划在后台执行，点击打开静律")
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(Notification.Action.Builder(null, "关闭守护", stop).build())
                .build()
            // On API 34 and above the special-use foreground service type is passed to
            // startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(ID, notification)
            }
            running = true
            issue = ""
            AppLog.record("guard_started")
        } catch (e: Exception) {
            // Stores issue for snapshot. Leaving running false also makes onStartCommand stop the
            // service if a start command still arrives.
            issue = "系统未允许启动守护，请检查后台限制后重试"
            running = false
            AppLog.exception("guard_start", e)
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) {
            // commit writes synchronously, so enabled() on the next check already reads false.
            prefs(this).edit().putBoolean("enabled", false).commit()
            AppLog.record("guard_stopped_by_user")
        }
        // Stops when the setting is off or when onCreate failed to enter the foreground.
        // START_NOT_STICKY asks the system not to recreate the service.
        if (!enabled(this) || !running) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        Core.executor.execute {
            try {
                Core.get(this).reconcile("守护启动")
            } catch (e: Exception) {
                AppLog.exception("guard_reconcile", e)
            }
        }
        // START_STICKY lets the system recreate the service; a recreated start has a null intent,
        // which fails the STOP test and goes on to reconcile.
        return START_STICKY
    }

    // Replaces any pending tick with one at the given wall-clock time (at least 1 ms ahead).
    private fun schedule(time: Long?) {
        handler.removeCallbacks(tick)
        // A null time only cancels. A boundary already past, such as 300 ms ago, gives -300, which
        // is clamped to 1 so the tick runs almost at once.
        if (time != null) handler.postDelayed(tick, (time - System.currentTimeMillis()).coerceAtLeast(1L))
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        AppLog.record("guard_task_removed")
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Drops the tick and any blocks posted by boundary.
        handler.removeCallbacksAndMessages(null)
        // The identity check stops an older instance being destroyed late from clearing the state
        // of a newer one.
        if (instance === this) {
            instance = null
            running = false
        }
        AppLog.record("guard_destroyed")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "background_guard"
        private const val ID = 1300
        private const val STOP = "com.alrotro.app.STOP_GUARD"
        /**
         * Volatile because these fields are written on the main thread and read from executor
         * threads and callers of the companion functions.
         */
        @Volatile private var instance: GuardService? = null
        @Volatile private var running = false
        @Volatile private var starting = false
        /**
         * Last user-facing start problem, or empty when there is none; exposed only through
         * snapshot.
         */
        @Volatile private var issue = ""

        private fun prefs(context: Context) =
            context.getSharedPreferences("guard", Context.MODE_PRIVATE)

        fun enabled(context: Context) = prefs(context).getBoolean("enabled", false)

        fun setEnabled(context: Context, value: Boolean) {
            // check throws IllegalStateException if the commit fails, before any start or stop
            // happens.
            check(prefs(context).edit().putBoolean("enabled", value).commit())
            if (value) ensureStarted(context)
            else {
                // Clearing starting means a later enable is not blocked by a start request still
                // pending.
                starting = false
                issue = ""
                context.stopService(Intent(context, GuardService::class.java))
            }
            AppLog.record("guard_setting enabled=$value")
        }

        /**
         * Synchronized so the check-then-set of starting cannot let two callers both request a
         * start. It returns early when the setting is disabled, the service is running, or a start
         * is in flight.
         */
        @Synchronized
        fun ensureStarted(context: Context) {
            if (!enabled(context) || running || starting) return
            starting = true
            try {
                context.startForegroundService(Intent(context, GuardService::class.java))
            } catch (e: Exception) {
                // Resetting starting after a failed request lets a later call retry.
                starting = false
                issue = "启动受系统限制，请允许后台运行后重试"
                AppLog.exception("guard_start_request", e)
            }
        }

        /**
         * Does nothing when no service exists. Inside the posted block it checks again that the
         * same service is still current and running before scheduling.
         */
        fun boundary(time: Long?) {
            instance?.let { service ->
                service.handler.post {
                    if (instance === service && running) {
                        service.schedule(time)
                    }
                }
            }
        }

        fun snapshot(context: Context): JSONObject {
            val power = context.getSystemService(PowerManager::class.java)
            val manager = context.getSystemService(NotificationManager::class.java)
            // notificationAllowed is false when app notifications are off or the channel's
            // importance is NONE. A channel not yet created gives null, which counts as allowed.
            return JSONObject()
                .put("enabled", enabled(context))
                .put("running", running)
                .put("issue", issue)
                .put("batteryExempt", power.isIgnoringBatteryOptimizations(context.packageName))
                .put("restricted", context.getSystemService(ActivityManager::class.java).isBackgroundRestricted)
                .put(
                    "notificationAllowed",
                    manager.areNotificationsEnabled() &&
                        manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
                )
        }
    }
}
