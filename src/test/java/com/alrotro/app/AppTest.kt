/*
 * Base class for the app-level tests: before each test it resets static singletons and
 * once-per-process flags, grants permissions, installs KeystoreStandIn, clears recorded bridge
 * traffic and launches MainActivity through Robolectric. Tests then act as the page through send,
 * ok and refused, which give every request its own id so the matching reply can be picked out.
 * idle lets background work, log writes and main-looper tasks settle before asserting. The service
 * getters look the services up on each read, and their shadows record alarms and notifications for
 * the assertions.
 */
package com.alrotro.app

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.alrotro.app.stubs.KeystoreStandIn
import com.alrotro.app.stubs.PageBridge
import com.alrotro.app.stubs.Phone
import java.time.OffsetDateTime
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNotificationManager

/** Starts the app as the phone stand-in does, each test as a fresh process, and talks to it as the page. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected val audio: AudioManager get() = app.getSystemService(AudioManager::class.java)
    protected val alarms: ShadowAlarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    protected val notifications: ShadowNotificationManager get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    protected lateinit var activity: ActivityController<MainActivity>
    /**
     * The page's WebView is taken to be the first child of the activity's content view.
     */
    protected val web: WebView get() = (activity.get().findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as WebView
    /**
     * Request ids run r1, r2 and so on; the count restarts for every test because JUnit creates a
     * new instance per test.
     */
    private var requests = 0

    @Before
    fun startApp() {
        // This reset must come before the activity is built, or its setup would find the previous
        // test's singletons.
        newProcess()
        Phone.grant(app)
        KeystoreStandIn.install()
        PageBridge.replies.clear(); PageBridge.scripts.clear()
        // setup() drives the activity through create, start and resume before any message is sent.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /** Sends a page message and returns the app's final reply. */
    fun send(action: String, vararg fields: Pair<String, Any?>): JSONObject =
        PageBridge.call(JSONObject().put("requestId", "r${++requests}").put("action", action).apply { fields.forEach { put(it.first, it.second) } })

    /**
     * On failure the whole reply is printed as the assertion message; on success only its data
     * object is returned.
     */
    fun ok(action: String, vararg fields: Pair<String, Any?>): JSONObject =
        send(action, *fields).also { assertTrue(it.toString(), it.getBoolean("ok")) }.getJSONObject("data")

    /**
     * Returns the error text of a reply that must have failed.
     */
    fun refused(action: String, vararg fields: Pair<String, Any?>): String =
        send(action, *fields).also { assertFalse(it.toString(), it.getBoolean("ok")) }.getString("error")

    /** A plan as the page sends it, from now plus the given milliseconds. */
    fun plan(id: String, from: Long, to: Long, mode: String = "silent", label: String = id): JSONObject = JSONObject().put("id", id)
        .put("start", iso(from)).put("end", iso(to)).put("mode", mode).put("label", label)

    /**
     * Milliseconds become nanoseconds, so 1_500 adds 1_500_000_000 ns; the string carries the
     * local offset.
     */
    fun iso(fromNow: Long): String = OffsetDateTime.now().plusNanos(fromNow * 1_000_000).toString()

    /** Lets queued native work and the main looper run to the end. */
    fun idle() {
        // Three passes, because each stage can queue work for another, such as a looper task that
        // submits native work which then posts back to the looper.
        repeat(3) {
            // Waiting on an empty task returns once the executor has run it and fails after ten
            // seconds.
            Core.executor.submit {}.get(10, TimeUnit.SECONDS)
            AppLog.flush()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Clears what a real process would start without: the app's singletons and once-per-process flags. */
    private fun newProcess() {
        // Lets work left by the previous test finish before the fields it may still touch are
        // cleared.
        Core.executor.submit {}.get(10, TimeUnit.SECONDS)
        // The null receiver is passed because the fields are static; setAccessible opens private
        // ones.
        fun reset(owner: Class<*>, field: String, value: Any?) = owner.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
        reset(Core::class.java, "instance", null)
        reset(DeepSeek::class.java, "instance", null)
        DeepSeek.busy.set(false)
        listOf("instance" to null, "running" to false, "starting" to false, "issue" to "").forEach { reset(GuardService::class.java, it.first, it.second) }
        reset(MainActivity::class.java, "supportCounted", false)
        reset(UpdateChecker::class.java, "cached", null)
        UpdateChecker.prompted = false
        // The gate object is read first, then its started flag is set back to false.
        val gate = UsageReporter::class.java.getDeclaredField("gate").apply { isAccessible = true }.get(null)
        (UsageProtocol::class.java.getDeclaredField("started").apply { isAccessible = true }.get(gate) as AtomicBoolean).set(false)
    }
}
