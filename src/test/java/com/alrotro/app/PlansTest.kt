/*
 * Exercises saving, editing, deleting and importing plans through the page actions, with ringer
 * mode and alarms checked after each step. Every write carries the revision the page last saw;
 * each success raises it by one, and a stale revision is refused, so the calls use 0, 1, 2 in
 * order. Imports go through preview first, which returns the candidate list without saving it.
 */
package com.alrotro.app

import android.media.AudioManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PlansTest : AppTest() {
    /**
     * One hour in milliseconds.
     */
    private val hour = 3_600_000L

    @Test
    fun savedPlanSwitchesTheRingerAndArmsItsEnd() {
        // The plan began a minute ago, so saving applies silent at once and arms exactly one
        // alarm, at the time the reply reports as next.
        val saved = ok("save", "plan" to plan("study", -60_000, hour), "revision" to 0)
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        assertEquals("study", saved.getString("activeId"))
        assertTrue(saved.getBoolean("scheduled"))
        assertEquals(saved.getString("next").toLong(), alarms.scheduledAlarms.single().triggerAtMs)

        // An edit at revision 1 replaces the plan with the same id, and vibrate is applied at once
        // because the plan is still active.
        val edited = ok("save", "plan" to plan("study", -60_000, hour, "vibrate", "自习"), "edit" to true, "revision" to 1)
        assertEquals("自习", edited.getJSONArray("plans").getJSONObject(0).getString("label"))
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
        // After the edit, revision 1 is stale; at the current revision 2, a duplicate id and an
        // end before the start are still refused.
        assertEquals("计划已变化，请刷新后重试", refused("save", "plan" to plan("other", 2 * hour, 3 * hour), "revision" to 1))
        assertEquals("计划 ID 已存在", refused("save", "plan" to plan("study", 2 * hour, 3 * hour), "revision" to 2))
        assertEquals("时间范围无效或超过一年", refused("save", "plan" to plan("late", 3 * hour, 2 * hour), "revision" to 2))

        // Deleting the active plan restores the normal ringer and records a restored event.
        val deleted = ok("delete", "planId" to "study", "revision" to 2)
        assertEquals(0, deleted.getJSONArray("plans").length())
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals("restored", deleted.getJSONArray("events").getJSONObject(0).getString("result"))
    }

    @Test
    fun jsonImportPreviewsThenSaves() {
        // Two plans are saved at 10–11 h and 20–21 h ahead, which leaves revision 2.
        ok("save", "plan" to plan("kept", 10 * hour, 11 * hour), "revision" to 0)
        ok("save", "plan" to plan("replaced", 20 * hour, 21 * hour), "revision" to 1)
        fun document(operation: String) = JSONObject().put("schema_version", 1).put("status", "plan_ready").put("time_zone", "Asia/Shanghai")
            .put("operation", operation).put("intervals", JSONArray().put(plan("new", 30 * hour, 31 * hour).apply { remove("id") }))
        // add keeps both saved plans and appends the new one, giving three candidates.
        val added = ok("preview", "document" to document("add")).getJSONArray("candidate")
        assertEquals(3, added.length())
        // The scope from 15 h to 40 h covers replaced (20–21 h) but not kept (10–11 h), so the
        // candidates are kept and new.
        val replace = document("replace").put("scope", JSONObject().put("start", iso(15 * hour)).put("end", iso(40 * hour)))
        val candidate = ok("preview", "document" to replace).getJSONArray("candidate")
        assertEquals(listOf("kept", "new"), (0 until candidate.length()).map { candidate.getJSONObject(it).getString("label") })
        // A scope starting at 20.5 h falls inside replaced, which would cut that plan in two, so
        // it is refused.
        val cut = document("replace").put("scope", JSONObject().put("start", iso(20 * hour + 1_800_000)).put("end", iso(40 * hour)))
        assertEquals("替换范围切断已有时间段，请先编辑该时间段", refused("preview", "document" to cut))

        // The import repeats the replace at revision 2, saves two plans and moves the revision to
        // 3.
        val imported = ok("import", "document" to replace, "revision" to 2)
        assertEquals(2, imported.getJSONArray("plans").length())
        assertEquals(3L, imported.getLong("revision"))
    }
}
