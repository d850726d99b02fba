/*
 * Keeps the device ringer mode in step with the stored plans and runs the UI's JSON commands.
 * reconcile reads plans and run state from PlanStore, uses PlanRules to pick the active plan and
 * ModeRules to pick a target mode, then applies that mode through AudioManager and logs the
 * outcome. It then reschedules the single exact alarm, the renewal reminders and the GuardService
 * boundary. The token saved under "alarm", together with registeredAlarm, names the one live
 * PendingIntent, and an alarm whose token no longer matches is ignored. Most commands change the
 * store, then reconcile, then return snapshot().
 */
package com.alrotro.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Built only through get(), so one instance per process holds the applicationContext and the
 * system services.
 */
class Core private constructor(private val context: Context) {
    val store = PlanStore(context)
    val reminders = RenewalReminders(context, store)
    private val audio = context.getSystemService(AudioManager::class.java)
    private val alarms = context.getSystemService(AlarmManager::class.java)
    private val notifications = context.getSystemService(NotificationManager::class.java)
    /**
     * Token that this process itself handed to AlarmManager. It is null after a process restart,
     * so schedule re-registers the alarm even when the stored token still matches.
     */
    private var registeredAlarm: String? = null
    /**
     * Below Android 12 (S) exact alarms need no grant, so the check only asks AlarmManager on S
     * and later.
     */
    fun exact() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()
    fun policy() = notifications.isNotificationPolicyAccessGranted
    /**
     * The token is carried in the data URI, so each token gives a distinct PendingIntent even
     * though the request code is always 0. Rebuilding it from the same token finds the same intent
     * again for cancel.
     */
    private fun pending(token: String) = PendingIntent.getBroadcast(context, 0, Intent(context, ScheduleReceiver::class.java).setAction("com.alrotro.app.ALARM").setData(Uri.parse("alrotro://schedule/$token")), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    /**
     * Drops both the in-memory and the stored token and cancels any alarm still registered. The
     * next schedule call therefore always registers a fresh alarm.
     */
    fun invalidateAlarm() {
        registeredAlarm = null
        val old = store.get("alarm")
        if (old.isNotEmpty()) {
            val intent = pending(old)
            alarms.cancel(intent)
            intent.cancel()
        }
        store.put("alarm", "")
    }

    /**
     * alarmToken is given only when an alarm fires, and reason is saved as lastSync. A token that
     * differs from the stored one, such as a late or repeated delivery, is logged as ignored and
     * changes nothing.
     */
    fun reconcile(reason: String, alarmToken: String? = null) {
        if (alarmToken != null && alarmToken != store.get("alarm")) {
            store.log(null, "ignored", "\u8fc7\u671f\u6216\u91cd\u590d\u4e8b\u4ef6", audio.ringerMode)
            return
        }
        // Clears the stored token so that a second delivery of the same alarm fails the check
        // above.
        if (alarmToken != null) store.put("alarm", "")
        val plans = store.plans()
        val now = System.currentTimeMillis()
        val active = PlanRules.active(plans, now)
        val previous = store.state()
        val actual = audio.ringerMode
        val restore = store.get("restore", "previous")
        val manual = store.get("manual", "respect")
        // When a session was running for a plan that PlanRules does not connect to the newly
        // active plan, the code first decides as if no plan were active. It then starts a new
        // session for the new plan, seeded with that restore target, or with the current mode when
        // there is none.
        val stateInput = if (previous.session && previous.activeId != null && active != null && !PlanRules.connected(plans, previous.activeId, active.id))
            ModeRules.decide(previous, null, actual, restore, manual).let { RunState(true, it.target ?: actual, actual, false, active.id) }
        else previous
        val decision = ModeRules.decide(stateInput, active, actual, restore, manual)
        // Identifies what was decided, for example "7:work:false" for revision 7 with plan "work"
        // active and not suppressed. Comparing it with lastState avoids logging the same event
        // twice.
        val sourceKey = "${store.revision()}:${active?.id ?: ""}:${decision.state.suppressed}"
        var success = true
        var detail = ""
        // An active plan without exact-alarm access counts as a failure whatever the ringer mode,
        // and no mode change is attempted.
        if (active != null && !exact()) {
            success = false
            detail = "\u7cbe\u786e\u5b9a\u65f6\u4e0d\u53ef\u7528\uff0c\u8bf7\u6388\u6743\u540e\u91cd\u65b0\u540c\u6b65"
        }
        else if (decision.target != null && decision.target != actual) {
            if (!policy()) { success = false; detail = "\u672a\u83b7\u5f97\u901a\u77e5\u7b56\u7565\u8bbf\u95ee\u6743\u9650\uff0c\u65e0\u6cd5\u4fdd\u8bc1\u4e09\u6001\u5207\u6362" }
            else {
                // The state is written before the ringer changes. With no active plan, the
                // previous state is kept, with only its expected mode set to the target.
                store.state(if (active != null) decision.state else previous.copy(expected = decision.target))
                try {
                    audio.ringerMode = decision.target!!
                    // Reads the mode back, because the setter can return without the system taking
                    // the new value.
                    success = audio.ringerMode == decision.target
                    if (!success) detail = "\u7cfb\u7edf\u672a\u63a5\u53d7\u94c3\u58f0\u6a21\u5f0f\u4fee\u6539"
                }
                catch (error: SecurityException) {
                    AppLog.exception("ringer_set", error)
                    success = false
                    detail = "\u7cfb\u7edf\u62d2\u7edd\u94c3\u58f0\u4fee\u6539\uff0c\u8bf7\u68c0\u67e5\u901a\u77e5\u7b56\u7565\u8bbf\u95ee\u6743\u9650"
                }
                catch (error: RuntimeException) {
                    AppLog.exception("ringer_set", error)
                    success = false
                    detail = "\u5f53\u524d\u8bbe\u5907\u65e0\u6cd5\u4fee\u6539\u94c3\u58f0\u6a21\u5f0f"
                }
            }
        }
        // Success also covers the case where no change was needed, because the target is null or
        // equals the current mode.
        if (success) {
            store.put("issue", "")
            store.state(decision.state)
            // Logs only when the decision key or the stored state changed. Repeated status syncs
            // with nothing new therefore add no events.
            if (sourceKey != store.get("lastState") || previous != decision.state) {
                if (previous.activeId != null && previous.activeId != active?.id)
                    store.log(previous.activeId, "ended", decision.reason, audio.ringerMode)
                if (active != null)
                    store.log(active.id, if (decision.state.suppressed) "manual" else "applied", decision.reason, audio.ringerMode)
                else if (previous.session)
                    store.log(null, if (decision.target == null) "preserved" else "restored", decision.reason, audio.ringerMode)
                store.put("lastState", sourceKey)
            }
        }
        else {
            // On failure, a session is opened for an active plan, recording the current mode as
            // the mode to return to, so a later restore has a starting point.
            if (!previous.session && active != null) store.state(RunState(true, actual, actual, false, null))
            store.put("issue", detail)
            store.log(active?.id, "failed", detail, audio.ringerMode)
        }
        // Alarms, reminders and the guard boundary are refreshed after both success and failure.
        schedule(plans, now)
        reminders.reschedule(plans, now)
        GuardService.boundary(store.get("next").toLongOrNull())
        store.put("lastSync", reason)
        AppLog.record("reconcile revision=${store.revision()} plans=${plans.size} active=${active != null} before=$actual target=${decision.target} actual=${audio.ringerMode} success=$success exact=${exact()} policy=${policy()} scheduled=${store.get("alarm").isNotEmpty()}")
    }

    /**
     * Registers one exact alarm for the next plan boundary. The token joins revision, time and
     * plan id, for example "12_1700000000000_a", so any edit or change of boundary gives a new
     * token.
     */
    private fun schedule(plans: List<Plan>, now: Long) {
        val next = PlanRules.next(plans, now)
        // Takes the first enabled plan whose start or end falls exactly on that boundary.
        val selectedId = next?.let { value -> plans.first { it.enabled && (it.start == value || it.end == value) }.id }
        val token = if (next != null && exact()) "${store.revision()}_${next}_$selectedId" else ""
        val old = store.get("alarm")
        // Skips the work only when the alarm is stored and was also registered by this process.
        if (token.isNotEmpty() && token == old && token == registeredAlarm) return
        registeredAlarm = null
        if (old.isNotEmpty()) {
            val intent = pending(old)
            alarms.cancel(intent)
            intent.cancel()
        }
        store.put("alarm", "")
        // "next" is saved even when exact alarms are unavailable and no token is made, so
        // GuardService.boundary still receives the time.
        store.put("next", next?.toString() ?: "")
        if (token.isEmpty()) return
        try {
            // The token is stored before the system call. If the call throws SecurityException,
            // the token is cleared again and an issue message is saved for the UI.
            store.put("alarm", token)
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next!!, pending(token))
            registeredAlarm = token
            if (token != old) AppLog.record("alarm_scheduled next=$next revision=${store.revision()}")
        } catch (error: SecurityException) {
            AppLog.exception("alarm_schedule", error)
            store.put("alarm", "")
            store.put("issue", "\u7cbe\u786e\u95f9\u949f\u6743\u9650\u5df2\u64a4\u9500\uff0c\u8bf7\u91cd\u65b0\u6388\u6743")
        }
    }

    /**
     * Builds the full UI state. Optional JSON entries such as periodTable are null when their
     * stored text is blank, and org.json drops a key whose value is null.
     */
    fun snapshot() = JSONObject()
        .put("revision", store.revision())
        .put("plans", PlanJson.array(store.plans()))
        .put("mode", PlanJson.name(audio.ringerMode))
        .put("exact", exact())
        .put("policy", policy())
        .put("next", store.get("next"))
        .put("scheduled", store.get("alarm").isNotEmpty())
        .put("activeId", store.state().activeId)
        .put("suppressed", store.state().suppressed)
        .put("issue", store.get("issue"))
        .put("restore", store.get("restore", "previous"))
        .put("manual", store.get("manual", "respect"))
        .put("zone", ZoneId.systemDefault().id)
        .put("events", store.events())
        .put("version", BuildConfig.VERSION_NAME)
        .put("apiConfigured", KeyVault(context).configured())
        .put("logging", AppLog.snapshot())
        .put("guard", GuardService.snapshot(context))
        .put("tutorial", TutorialState(context).snapshot())
        .put("reasoningEffort", AiConfig.effort(context))
        .put("periodTable", store.get("periodTable").takeIf { it.isNotBlank() }?.let(::JSONObject))
        .put("periodVersion", store.get("periodVersion", "0").toLong())
        .put("automation", store.get("automation").takeIf { it.isNotBlank() }?.let(::JSONObject))
        .put("reminder", reminders.snapshot())
        .put("proposal", proposals().current())
    /**
     * Creates a new ProposalStore on each call and hands it prepareAutomation for building plans
     * from a proposal.
     */
    fun proposals() = ProposalStore(store, ::prepareAutomation)
    /**
     * Computes, without saving, the rule and the full plan list that would result. Plans made by
     * the previous rule share the prefix "cycle_<id>_" (rule "r1" gives "cycle_r1_"), so they are
     * removed before the new ones are added and the list is validated.
     */
    fun prepareAutomation(document: JSONObject): Pair<JSONObject, List<Plan>> {
        val previous = store.get("automation").takeIf { it.isNotBlank() }?.let(::JSONObject)
        val (rule, generated) = AcademicJson.automation(document, previous?.getString("id"))
        val oldPrefix = previous?.let { "cycle_${it.getString("id")}_" }
        val retained = store.plans().filterNot { plan ->
            oldPrefix != null && plan.id.startsWith(oldPrefix)
        }
        return rule to PlanRules.validate(retained + generated)
    }
    /**
     * Saves the extracted table only when none is stored. Otherwise it compares the stored text
     * with the normalized form and returns "unchanged", or "review" so the caller asks before
     * replacing it.
     */
    fun acceptExtractedTable(table: JSONObject): String {
        val parsed = AcademicJson.table(table)
        val normalized = AcademicJson.tableJson(parsed)
        val previous = store.get("periodTable")
        if (previous.isBlank()) {
            store.saveTable(normalized, store.get("periodVersion", "0").toLong())
            return "saved"
        }
        return if (previous == normalized.toString()) "unchanged" else "review"
    }
    /**
     * Dispatches on "action". An unknown action, and any failed require, throws
     * IllegalArgumentException with a message.
     */
    fun command(o: JSONObject): JSONObject = when (o.getString("action")) {
        "status" -> { reconcile("\u754c\u9762\u540c\u6b65"); snapshot() }
        "proposal_clear" -> { proposals().clear(); snapshot() }
        "proposal_apply" -> {
            proposals().apply(o.getString("proposalId"))
            reconcile("\u786e\u8ba4 AI \u65b9\u6848")
            snapshot()
        }
        "tutorial_save" -> {
            TutorialState(context).save(o)
            snapshot()
        }
        "preview" -> {
            // Only previews the import: nothing is stored, and the current revision is returned
            // with the candidate list.
            val candidate = PlanJson.candidate(o.getJSONObject("document"), store.plans())
            JSONObject().put("candidate", PlanJson.array(candidate)).put("revision", store.revision())
        }
        "save" -> {
            val plan = PlanJson.read(o.getJSONObject("plan"))
            val current = store.plans()
            val editing = o.optBoolean("edit")
            val exists = current.any { it.id == plan.id }
            // An edit needs an existing id and a new plan needs an unused id. The plan with the
            // same id is removed and the new one appended, so an edited plan moves to the end of
            // the list.
            require(!editing || exists) { "\u8981\u7f16\u8f91\u7684\u8ba1\u5212\u4e0d\u5b58\u5728" }
            require(editing || !exists) { "\u8ba1\u5212 ID \u5df2\u5b58\u5728" }
            store.replace(current.filterNot { it.id == plan.id } + plan, o.getLong("revision"))
            reconcile("\u4fdd\u5b58\u8ba1\u5212")
            snapshot()
        }
        "delete" -> {
            val current = store.plans()
            val id = o.getString("planId")
            require(current.any { it.id == id }) { "\u8981\u5220\u9664\u7684\u8ba1\u5212\u4e0d\u5b58\u5728" }
            store.replace(current.filterNot { it.id == id }, o.getLong("revision"))
            reconcile("\u5220\u9664\u8ba1\u5212")
            snapshot()
        }
        "import" -> {
            // Uses the same candidate builder as "preview", so the saved plans match what was
            // shown.
            store.replace(PlanJson.candidate(o.getJSONObject("document"), store.plans()), o.getLong("revision"))
            reconcile("\u786e\u8ba4\u5bfc\u5165")
            snapshot()
        }
        "period_save" -> { store.saveTable(o.getJSONObject("table"), o.getLong("periodVersion")); snapshot() }
        "automation_preview" -> {
            val (rule, candidate) = prepareAutomation(o.getJSONObject("rule"))
            JSONObject().put("rule", rule).put("candidate", PlanJson.array(candidate)).put("revision", store.revision())
        }
        "automation_save" -> {
            val (rule, candidate) = prepareAutomation(o.getJSONObject("rule"))
            // Persist the replacement plans and their generating rule in one replace call.
            store.replace(candidate, o.getLong("revision"), mapOf("automation" to rule.toString()))
            reconcile("\u786e\u8ba4\u5468\u671f\u6216\u811a\u672c\u8ba1\u5212")
            snapshot()
        }
        "automation_clear" -> {
            val previous = store.get("automation").takeIf { it.isNotBlank() }?.let(::JSONObject)
            // Removes only plans whose ids carry the current rule's prefix. The rule itself is
            // cleared in the same replace call.
            val oldPrefix = previous?.let { "cycle_${it.getString("id")}_" }
            store.replace(
                store.plans().filterNot { oldPrefix != null && it.id.startsWith(oldPrefix) },
                o.getLong("revision"),
                mapOf("automation" to "")
            )
            reconcile("\u79fb\u9664\u5468\u671f\u6216\u811a\u672c\u8ba1\u5212")
            snapshot()
        }
        "period_clear" -> { store.saveTable(null, o.getLong("periodVersion")); snapshot() }
        "reminder_test" -> { reminders.test(); snapshot() }
        "reminder_settings" -> {
            // Each entry must already be an Int, so a string such as "8" is rejected before
            // ReminderRules.hours sees the list.
            val hours = ReminderRules.hours(
                (0 until o.getJSONArray("hours").length()).map { index ->
                    val value = o.getJSONArray("hours").get(index)
                    require(value is Int) { "\u63d0\u9192\u65f6\u70b9\u5fc5\u987b\u662f\u6574\u6570\u5c0f\u65f6" }
                    value
                }
            )
            store.put("reminderHours", hours.joinToString(","))
            store.put("reminderEnabled", o.getBoolean("enabled").toString())
            reminders.reschedule(store.plans())
            snapshot()
        }
        "settings" -> {
            val restore = o.getString("restore")
            val manual = o.getString("manual")
            // Checks both values against fixed lists before any of them is stored, so a bad pair
            // changes nothing.
            require(restore in listOf("previous", "ring", "vibrate", "keep") && manual in listOf("respect", "next", "priority"))
            { "\u65e0\u6548\u7b56\u7565" }
            store.put("restore", restore); store.put("manual", manual); reconcile("\u66f4\u65b0\u7b56\u7565"); snapshot()
        }
        else -> throw IllegalArgumentException("\u4e0d\u652f\u6301\u7684\u64cd\u4f5c")
    }
    companion object {
        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists.
         */
        @Volatile private var instance: Core? = null
        /**
         * A single worker thread, so tasks submitted to it run one at a time in submission order.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor()
        fun get(context: Context) = instance ?: synchronized(this) { instance ?: Core(context.applicationContext).also { instance = it } }
    }
}
