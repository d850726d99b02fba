/*
 * Converts JSON objects to and from the academic timetable models: period tables, week cycles and
 * script-based schedule programs. Readers reject wrongly typed fields, then AcademicRules or
 * ScheduleScript validates and expands the result. The matching *Json functions write back the
 * same keys, so their output can be parsed again.
 */
package com.alrotro.app

import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AcademicJson {
    /**
     * A missing key makes get throw. Any non-string value, numbers included, is rejected rather
     * than converted, and the result is trimmed.
     */
    private fun text(obj: JSONObject, k: String) = obj.get(k).let { if (it !is String) throw IllegalArgumentException("$k 必须是字符串"); it.trim() }
    /**
     * Only values org.json holds as Int pass, so a quoted "3" is rejected.
     */
    private fun integer(obj: JSONObject, k: String) = obj.get(k).let { if (it !is Int) throw IllegalArgumentException("$k 必须是整数"); it }
    private fun time(obj: JSONObject, k: String): LocalTime {
        val t = text(obj,k)
        // The pattern needs exactly two digits on each side, so 9:05 fails here. An impossible
        // value such as 25:00 passes the pattern and then fails in LocalTime.parse.
        if (!Regex("[0-9]{2}:[0-9]{2}").matches(t)) throw IllegalArgumentException("时间须为 HH:mm")
        return LocalTime.parse(t)
    }
    fun table(obj: JSONObject): PeriodTable {
        val items=obj.getJSONArray("periods")
        // The count is checked before any period is read, so an oversized array is rejected early.
        // AcademicRules.table repeats the check.
        if (items.length() !in 1..32) throw IllegalArgumentException("课时表需包含 1–32 节课")
        return AcademicRules.table(PeriodTable(text(obj,"name"),text(obj,"time_zone"),(0 until items.length()).map{x->val v=items.getJSONObject(x); Period(integer(v,"number"),time(v,"start"),time(v,"end"))}))
    }
    fun tableJson(table: PeriodTable): JSONObject {
        val arr=JSONArray(); table.periods.forEach{arr.put(JSONObject().put("number",it.number).put("start",it.start.toString()).put("end",it.end.toString()))}
        return JSONObject().put("name",table.name).put("time_zone",table.zone).put("periods",arr)
    }
    /**
     * This builds the cycle without validating it; AcademicRules.expand does that. A non-null
     * previousId wins over the JSON id, and a blank id becomes a random UUID, which fits the
     * pattern expand enforces.
     */
    fun cycle(obj: JSONObject, previousId: String? = null): WeekCycle {
        val arr=obj.getJSONArray("entries")
        if (arr.length() !in 1..100) throw IllegalArgumentException("周期规则需为 1–100 条")
        return WeekCycle(previousId ?: obj.optString("id").ifBlank{UUID.randomUUID().toString()},text(obj,"name"),LocalDate.parse(text(obj,"anchor_monday")),LocalDate.parse(text(obj,"valid_from")),LocalDate.parse(text(obj,"valid_until")),text(obj,"time_zone"),
            (0 until arr.length()).map{x->val v=arr.getJSONObject(x); WeekEntry(integer(v,"weekday"),text(v,"weeks"),time(v,"start"),time(v,"end"),PlanJson.mode(text(v,"mode")),text(v,"label"))})
    }
    fun cycleJson(cycle: WeekCycle): JSONObject {
        val arr=JSONArray(); cycle.entries.forEach{arr.put(JSONObject().put("weekday",it.weekday).put("weeks",it.weeks).put("start",it.start.toString()).put("end",it.end.toString()).put("mode",PlanJson.name(it.mode)).put("label",it.label))}
        return JSONObject().put("id",cycle.id).put("name",cycle.name).put("anchor_monday",cycle.anchor.toString()).put("valid_from",cycle.from.toString()).put("valid_until",cycle.until.toString()).put("time_zone",cycle.zone).put("entries",arr)
    }

    /**
     * An object without a source key is treated as a week cycle, tagged kind cycle, and expanded
     * by AcademicRules.expand.
     */
    fun automation(obj: JSONObject, previousId: String? = null): Pair<JSONObject, List<Plan>> {
        if (!obj.has("source")) {
            val cycle = cycle(obj, previousId)
            return cycleJson(cycle).put("kind", "cycle") to AcademicRules.expand(cycle)
        }
        val program = ScheduleProgram(
            previousId ?: obj.optString("id").ifBlank { UUID.randomUUID().toString() },
            text(obj, "name"), LocalDate.parse(text(obj, "anchor_monday")),
            LocalDate.parse(text(obj, "valid_from")), LocalDate.parse(text(obj, "valid_until")),
            text(obj, "time_zone"), text(obj, "source")
        )
        // Validate the JSON string literal, then decode it by wrapping it in an array
        val script = ScheduleScript.parse(program.source) { literal ->
            StrictJson.validate(literal)
            // Wrapping the literal in brackets lets JSONArray decode its escapes after
            // StrictJson.validate has checked the raw text.
            JSONArray("[$literal]").getString(0)
        }
        // The stored record keeps the source text as given, not the parsed script.
        val normalized = JSONObject().put("kind", "script").put("id", program.id).put("name", program.name)
            .put("anchor_monday", program.anchor.toString()).put("valid_from", program.from.toString())
            .put("valid_until", program.until.toString()).put("time_zone", program.zone)
            .put("source", program.source)
        return normalized to ScheduleScript.expand(program, script)
    }
}
