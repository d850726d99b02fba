/*
 * Drives period tables and automation rules (week cycles and schedule scripts) through the page
 * actions. Period tables carry their own periodVersion, separate from the plans' revision, and
 * both must match the stored value or the write is refused. Automation previews return the
 * generated candidates without saving them, saves replace the plans with the generated ones, and
 * clearing removes them. Week dates are taken from the current week, so the generated ids depend
 * on the day the test runs.
 */
package com.alrotro.app

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleTest : AppTest() {
    private fun period(number: Int, start: String, end: String) = JSONObject().put("number", number).put("start", start).put("end", end)

    @Test
    fun periodTableIsSavedAndClearedByVersion() {
        val table = JSONObject().put("name", "作息").put("time_zone", "Asia/Shanghai")
            .put("periods", JSONArray().put(period(2, "09:00", "09:45")).put(period(1, "08:00", "08:45")))
        // Periods sent out of order are saved sorted by number, and periodVersion moves from 0 to
        // 1.
        val saved = ok("period_save", "table" to table, "periodVersion" to 0)
        assertEquals(1, saved.getJSONObject("periodTable").getJSONArray("periods").getJSONObject(0).getInt("number"))
        assertEquals(1L, saved.getLong("periodVersion"))
        // Repeating version 0 is refused as stale.
        assertEquals("课时表已变化，请重新打开后编辑", refused("period_save", "table" to table, "periodVersion" to 0))
        table.getJSONArray("periods").put(period(3, "09:30", "10:15"))
        // Period 3 starts at 09:30, inside period 2 (09:00–09:45), so the table is refused.
        assertEquals("课时表中的上下课时间重叠", refused("period_save", "table" to table, "periodVersion" to 1))
        // Clearing at version 1 removes the table and moves the version to 2.
        val cleared = ok("period_clear", "periodVersion" to 1)
        assertTrue(cleared.isNull("periodTable"))
        assertEquals(2L, cleared.getLong("periodVersion"))
    }

    @Test
    fun weekCycleAndScriptGenerateAndRemoveTheirPlans() {
        // The Monday of the current week is the anchor, so the odd week 1 includes today.
        val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val cycle = JSONObject().put("id", "term").put("name", "课表").put("anchor_monday", monday.toString())
            .put("valid_from", monday.toString()).put("valid_until", monday.plusDays(13).toString()).put("time_zone", "Asia/Shanghai")
            .put("entries", JSONArray().put(JSONObject().put("weekday", 1).put("weeks", "odd").put("start", "08:00").put("end", "09:40").put("mode", "vibrate").put("label", "高数")))
        // Over 14 days, the odd-week Monday entry gives only the anchor Monday, with entry index
        // 0.
        val preview = ok("automation_preview", "rule" to cycle)
        assertEquals(listOf("cycle_term_${monday.toString().replace("-", "")}_0"), ids(preview))
        val saved = ok("automation_save", "rule" to cycle, "revision" to 0)
        assertEquals(ids(preview), ids(saved))
        assertEquals("cycle", saved.getJSONObject("automation").getString("kind"))
        // Clearing at revision 1 removes the generated plans together with the stored rule.
        val cleared = ok("automation_clear", "revision" to 1)
        assertEquals(0, cleared.getJSONArray("plans").length())
        assertTrue(cleared.isNull("automation"))

        // A copy of the cycle with a source field is saved as a script; weekday 2 gives both
        // Tuesdays in the range.
        val script = JSONObject(cycle.toString()).put("id", "s").put("source", "when weekday == 2 -> silent(\"10:00\", \"11:00\", \"组会\")")
        val generated = ok("automation_save", "rule" to script, "revision" to 2)
        assertEquals(listOf("cycle_s_${monday.plusDays(1).toString().replace("-", "")}_0", "cycle_s_${monday.plusDays(8).toString().replace("-", "")}_0"), ids(generated))
        // The second rule uses => where -> is required, and the comment line is not counted, so
        // the error names rule 2.
        script.put("source", "# 注释\nwhen always -> ring(\"08:00\", \"09:00\", \"早\")\nwhen weekday == 2 => silent(\"10:00\", \"11:00\", \"组会\")")
        assertEquals("脚本第 2 条语法错误", refused("automation_preview", "rule" to script))
    }

    /**
     * Reads ids from candidate in a preview reply and from plans in a saved one.
     */
    private fun ids(data: JSONObject) = data.getJSONArray(if (data.has("candidate")) "candidate" else "plans").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }
}
