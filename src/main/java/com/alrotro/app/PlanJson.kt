/*
 * Converts plans to and from JSON, with ISO-8601 instants and mode names in place of numbers.
 * candidate() also validates an incoming batch against the current plans. It checks the envelope
 * fields, parses each interval with read(), then either appends the batch (add) or swaps out
 * everything overlapping a scope (replace). The merged list is passed to PlanRules.validate, whose
 * result is returned.
 */
package com.alrotro.app

import java.time.Instant
import java.time.ZoneId
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

object PlanJson {
    /**
     * Rejects numbers or other types for the key; a missing key already fails inside
     * JSONObject.get.
     */
    private fun JSONObject.string(key: String) = this[key] as? String ?: throw IllegalArgumentException("$key 必须是字符串")
    fun mode(value: String) = when (value) {
        "silent" -> 0
        "vibrate" -> 1
        "ring" -> 2
        else -> throw IllegalArgumentException("未知铃声模式")
    }

    /**
     * Inverse of mode(); a number outside 0..2 throws ArrayIndexOutOfBoundsException.
     */
    fun name(mode: Int) = arrayOf("silent", "vibrate", "ring")[mode]

    fun read(o: JSONObject) : Plan {
        // Checked explicitly because getBoolean would also accept the strings "true" and "false".
        if (o.has("enabled") && o.get("enabled") !is Boolean) {
            throw IllegalArgumentException("enabled 必须是布尔值")
        }
        return Plan(
            if (o.has("id")) o.string("id") else UUID.randomUUID().toString(),
            PlanRules.instant(o.string("start")),
            PlanRules.instant(o.string("end")),
            mode(o.string("mode")),
            o.string("label").trim(),
            if (o.has("enabled")) o.getBoolean("enabled") else true,
        )
    }

    fun write(p: Plan) = JSONObject()
        .put("id", p.id)
        .put("start", Instant.ofEpochMilli(p.start).toString())
        .put("end", Instant.ofEpochMilli(p.end).toString())
        .put("mode", name(p.mode))
        .put("label", p.label)
        .put("enabled", p.enabled)

    fun array(plans: List<Plan>) = JSONArray().apply { plans.forEach { put(write(it) ) } }

    fun candidate(o: JSONObject, current: List<Plan>): List<Plan> {
        // Compared by equality with the integer 1, so a string "1" or the double 1.0 is rejected.
        if (o.opt("schema_version") != 1) throw IllegalArgumentException("不支持的 schema_version")
        if (o.getString("status") != "plan_ready") throw IllegalArgumentException("此响应未生成可执行计划")
        // Parsed only to reject an invalid zone id; the zone itself is not used.
        ZoneId.of(o.getString("time_zone"))
        val a = o.getJSONArray("intervals")
        if (a.length() > 2000) throw IllegalArgumentException("记录过多")
        val incoming = (0 until a.length()).map { read(a.getJSONObject(it)) }
        return when (val operation = o.getString("operation")) {
            "replace" -> {
                val scope = o.getJSONObject("scope")
                val start = PlanRules.instant(scope.getString("start"))
                val end = PlanRules.instant(scope.getString("end"))
                // The limit is 366 days, i.e. 31,622,400,000 ms; an empty or reversed scope is
                // also rejected.
                if (start >= end || end - start > 366L * 24L * 60L * 60L * 1_000L) {
                    throw IllegalArgumentException("替换范围无效")
                }
                if (incoming.any { it.start < start || it.end > end }) {
                    throw IllegalArgumentException("计划超出替换范围")
                }
                // Overlap is half-open: with scope 10:00–12:00, a plan of 12:00–13:00 is not
                // overlapped and survives.
                val overlapped = current.filter { it.start < end && it.end > start }
                // An existing plan crossing either scope edge would be cut in half, so the whole
                // replacement is refused.
                if (overlapped.any { it.start < start || it.end > end }) {
                    throw IllegalArgumentException("替换范围切断已有时间段，请先编辑该时间段")
                }
                // With scope 10:00–12:00, an existing 10:30–11:00 is dropped and the incoming
                // plans take its place.
                PlanRules.validate(current.filter { !(it.start < end && it.end > start) } + incoming)
            }
            "add" -> PlanRules.validate(current + incoming)
            else -> throw IllegalArgumentException("JSON 仅支持 add / replace；编辑删除请使用计划表")
        }
    }
}
