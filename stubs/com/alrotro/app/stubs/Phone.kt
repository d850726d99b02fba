// Stand-in for the phone: runs the app under Robolectric as Android would (the Application, then
// MainActivity created, started and resumed) on a phone where notification-policy access, exact
// alarms and notifications are granted, with the local stand-in hosts (DeepSeek, update manifest,
// usage report) brought up and the app pointed at them. It reads the page's messages from standard
// input, one JSON object a line, delivers each through the page bridge, and prints every reply the
// app posts back, every script it evaluates in the page and every activity it starts.
package com.alrotro.app.stubs

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import com.alrotro.app.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        grant(app)
        KeystoreStandIn.install()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        var printedReplies = 0; var printedScripts = 0
        fun report() {
            PageBridge.replies.drop(printedReplies).forEach { println("reply: $it") }
            PageBridge.scripts.drop(printedScripts).forEach { println("page: $it") }
            printedReplies = PageBridge.replies.size; printedScripts = PageBridge.scripts.size
            generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("activity: ${it.action} ${it.dataString ?: ""}".trimEnd()) }
        }
        shadowOf(Looper.getMainLooper()).idle()
        report()
        System.`in`.bufferedReader().forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            PageBridge.send(line)
            PageBridge.await(runCatching { JSONObject(line).getString("requestId") }.getOrDefault(""), 240_000)
            report()
        }
        // Leaves the app's background work (such as the usage report) a moment to finish.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        report()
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
