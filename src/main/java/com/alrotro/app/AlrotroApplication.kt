/*
 * Sets up logging when the process starts, then records up to three recent process exits on
 * Android 11 and later. It installs a crash handler that logs and flushes before handing the crash
 * on, and registers a receiver that reconciles Core whenever the ringer mode changes.
 * AppLog.initialize runs first because every later step writes to it.
 */
package com.alrotro.app

import android.app.ActivityManager
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Process
import kotlin.system.exitProcess

class AlrotroApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLog.initialize(this)
        // The exit-reason API exists only from API 30. runCatching logs a failure here instead of
        // aborting startup. A null package means this app, and pid 0 means any of its processes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) runCatching {
            val manager = getSystemService(ActivityManager::class.java)
            manager.getHistoricalProcessExitReasons(null, 0, 3).forEach { reason ->
                AppLog.record("previous_exit time=${reason.timestamp} reason=${reason.reason} importance=${reason.importance}")
            }
        }.onFailure { AppLog.exception("exit_history", it) }
        val original = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { AppLog.exception("uncaught", error); AppLog.flush() }
            // Without a previous handler, the process kills itself so it does not keep running
            // after an uncaught error.
            if (original != null) original.uncaughtException(thread, error) else { Process.killProcess(Process.myPid()); exitProcess(1) }
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // onReceive runs on the main thread, so the reconcile is handed to Core.executor,
                // and its failures are logged rather than thrown.
                Core.executor.execute { try { Core.get(context).reconcile("系统铃声变化") } catch (e: Exception) { AppLog.exception("ringer_broadcast", e) } }
            }
        }
        val filter = IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION)
        // API 33 and later requires an export flag; a non-exported receiver still gets this system
        // broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED) else @Suppress("UnspecifiedRegisterReceiverFlag") registerReceiver(receiver, filter)
    }
}
