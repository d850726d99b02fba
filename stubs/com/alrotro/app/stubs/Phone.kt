// Stand-in for the phone: runs the app under Robolectric as Android would (the Application, then
// MainActivity created, started and resumed) on a phone where notification-policy access, exact
// alarms and notifications are granted, with the local stand-in hosts (DeepSeek, update manifest,
// usage report) brought up and the app pointed at them. It reads the page's messages from standard
// input, one JSON object a line, delivers each through the page bridge, and prints every reply the
// app posts back, every script it evaluates in the page, every activity it starts and every
// notification it posts. It runs the services the app starts and ends those it stops; its clock is
// real time, and `wait N` lets N seconds pass, delivering the app's alarms as they come due. Other
// lines play the user: `pick FILE...` answers an open picker (`pick` alone cancels it), `ringer
// silent|vibrate|ring` switches the ringer by hand, and `broadcast ACTION` sends a system broadcast.
package com.alrotro.app.stubs

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.Settings
import com.alrotro.app.AppLog
import com.alrotro.app.DeepSeek
import com.alrotro.app.MainActivity
import java.io.File
import java.net.URLConnection
import java.time.Duration
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Phone {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val shown = mutableSetOf<Notification>()
    private var picker: ShadowActivity.IntentForResult? = null
    private var clock = System.currentTimeMillis()
    private var starts = 0
    private var printedReplies = 0
    private var printedScripts = 0

    @Test
    fun run() {
        grant(app)
        KeystoreStandIn.install()
        Robolectric.setupContentProvider(Picker::class.java, Picker.AUTHORITY)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        step()
        System.`in`.bufferedReader().forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"))
            when (words[0]) {
                "" -> return@forEachLine
                "wait" -> {
                    val end = System.currentTimeMillis() + words[1].toLong() * 1000
                    while (System.currentTimeMillis() < end) { step(); Thread.sleep(50) }
                }
                "pick" -> pick(words.drop(1))
                "ringer" -> {
                    // RINGER_MODE_SILENT, _VIBRATE and _NORMAL are 0, 1 and 2.
                    app.getSystemService(AudioManager::class.java).ringerMode = listOf("silent", "vibrate", "ring").indexOf(words[1])
                    app.sendBroadcast(Intent(AudioManager.RINGER_MODE_CHANGED_ACTION))
                }
                "broadcast" -> app.sendBroadcast(Intent(words[1]))
                else -> {
                    PageBridge.send(line)
                    // A message that opens a picker is answered after `pick`.
                    PageBridge.await(runCatching { JSONObject(line).getString("requestId") }.getOrDefault(""), 240_000) { catchUp(); pickerOpened() }
                }
            }
            step()
        }
        // Leaves the app's background work (such as the usage report) a moment to finish.
        Thread.sleep(1000)
        step()
    }

    /** One moment of the phone: due alarms, its clock, the app's queued work and services, then all that the user would see. */
    private fun step() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Due alarms fire only when step runs, so during wait they come up to about 50 ms late,
        // and later still while a page request is pending. Android delivers them at their time.
        alarms.scheduledAlarms.filter { it.triggerAtMs <= System.currentTimeMillis() }.forEach(alarms::fireAlarm)
        catchUp()
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            service.withIntent(intent).startCommand(0, ++starts)
        }
        generateSequence { shadowOf(app).nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
        services.filterValues { shadowOf(it.get()).isStoppedBySelf }.forEach { (name, service) -> services.remove(name); service.destroy() }
        shadowOf(Looper.getMainLooper()).idle()
        pickerOpened()
        PageBridge.replies.drop(printedReplies).forEach { println("reply: $it") }
        PageBridge.scripts.drop(printedScripts).forEach { println("page: $it") }
        printedReplies = PageBridge.replies.size; printedScripts = PageBridge.scripts.size
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("activity: ${it.action} ${it.dataString ?: ""}".trimEnd()) }
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter(shown::add).forEach {
            println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
    }

    /** Moves the main looper's clock on to real time, running what comes due on the way. */
    private fun catchUp() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
        clock = now
    }

    private fun pickerOpened() = shadowOf(activity).nextStartedActivityForResult?.also { picker = it } != null

    /** The user picks these files in the open picker, or cancels it when there are none. */
    private fun pick(paths: List<String>) {
        val open = picker ?: return System.err.println("no picker is open")
        picker = null
        val uris = paths.map { Picker.uri(File(it)) }
        val picked = uris.firstOrNull()?.let { first ->
            Intent().setData(first).apply {
                // Several images come as clip data, as the system's picker gives them.
                if (open.requestCode == 5001) clipData = ClipData.newRawUri("", first).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            }
        }
        shadowOf(activity).receiveResult(open.intent, if (picked == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, picked)
        // Lets the app read the images, or write the log export, before the next line.
        DeepSeek.executor.submit {}.get()
        AppLog.flush()
    }

    /** The phone's document side of its pickers: serves a picked file by its path, to read or to write. */
    class Picker : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.path)
        /**
         * The URI path is opened directly as a file path in the requested mode, with no grant
         * check of the kind the system makes.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.parseMode(mode))
        /**
         * query answers null, unlike the system's document providers, which report at least
         * OpenableColumns display name and size. getType only guesses from the file name.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            const val AUTHORITY = "picker"
            fun uri(file: File): Uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
        }
    }

    companion object {
        const val DEEPSEEK_KEY = "sk-alrotro-local-key"

        /** Grants what the app's permission guide asks the user for, and gives the phone an ANDROID_ID. */
        fun grant(app: android.app.Application) {
            shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationPolicyAccessGranted(true)
            ShadowAlarmManager.setCanScheduleExactAlarms(true)
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "3f8a1c2b9d4e5f60")
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val manifest = File(System.getProperty("phone.updateManifest", "stubs/update.json"))
            System.setProperty("alrotro.deepseekUrl", DeepSeekServer(setOf(DEEPSEEK_KEY)).start().url)
            System.setProperty("alrotro.updateUrl", UpdateServer(manifest).start().url)
            System.setProperty("alrotro.usageUrl", ReportServer().start().url)
            val result = JUnitCore().run(Phone::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
