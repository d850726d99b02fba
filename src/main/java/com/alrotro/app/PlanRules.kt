/*
 * Turns timestamps that carry a UTC offset into epoch milliseconds and checks plan lists before
 * they are stored. It also answers time queries over a plan list: which plan covers a moment, when
 * the next boundary falls, and whether plans chain without gaps.
 */
package com.alrotro.app

import java.time.OffsetDateTime

object PlanRules {
    fun instant(text: String): Long {
        try {
            // Text without Z or a ±hh:mm offset is rejected before parsing, and any failure is
            // rethrown as IllegalArgumentException with the cause attached.
            require(Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}(:\d{2}(\.\d{1,9})?)?(Z|[+-]\d{2}:\d{2})""").matches(text)) { "时间必须包含 UTC 偏移量" }
            return OffsetDateTime.parse(text).toInstant().toEpochMilli()
        } catch (e: Exception) { throw IllegalArgumentException("无效时间或缺少 UTC 偏移：$text", e) }
    }

    fun validate(plans: List<Plan>): List<Plan> {
        if (plans.size > 2000) throw IllegalArgumentException("最多保存 2000 个时间段")
        if (plans.map { it.id }.distinct().size != plans.size) throw IllegalArgumentException("计划 ID 重复")
        if (plans.map { Triple(it.start, it.end, it.mode) }.distinct().size != plans.size) throw IllegalArgumentException("存在重复时间段")
        for (plan in plans) {
            if (!Regex("[a-zA-Z0-9_-]{1,80}").matches(plan.id)) throw IllegalArgumentException("无效计划 ID")
            if (plan.start >= plan.end || plan.end - plan.start > 31_622_400_000L) throw IllegalArgumentException("时间范围无效或超过一年")
            if (plan.mode !in 0..2) throw IllegalArgumentException("无效铃声模式")
            if (plan.label.isBlank() || plan.label.length > 120) throw IllegalArgumentException("名称不能为空或超过 120 字")
        }
        // After sorting by start, only neighbouring enabled plans are compared, and touching
        // ranges pass: [0,10) then [10,20) is accepted, while [0,11) then [10,20) conflicts.
        // Disabled plans may overlap anything.
        val sorted = plans.sortedBy { it.start }
        sorted.filter { it.enabled }.zipWithNext().forEach { (a, b) ->
            if (a.end > b.start) throw IllegalArgumentException("时间冲突：${a.label} / ${b.label}")
        }
        return sorted
    }

    fun active(plans: List<Plan>, now: Long): Plan? =
        plans.firstOrNull { it.enabled && it.start <= now && now < it.end }

    /**
     * Gives the earliest enabled start or end strictly after now. With [10,20) and [30,40) at
     * now=20 it returns 30, and it returns null when no boundary remains.
     */
    fun next(plans: List<Plan>, now: Long): Long? =
        plans.filter { it.enabled }.flatMap { listOf(it.start, it.end) }.filter { it > now }.minOrNull()

    /**
     * An unknown from id counts as connected, an unknown to id does not, and a target starting at
     * or before a's end is connected at once.
     */
    fun connected(plans: List<Plan>, from: String, to: String): Boolean {
        val a = plans.firstOrNull { it.id == from } ?: return true
        val b = plans.firstOrNull { it.id == to } ?: return false
        if (b.start <= a.end) return true
        var edge = a.end
        // Walks enabled plans that start at or after a's end and extends the covered edge. If a
        // ends at 10, then [10,15) and [15,25) reach the target, but a plan starting at 12 leaves
        // a gap and yields false.
        plans.filter { it.enabled && it.start >= a.end }.sortedBy { it.start }.forEach {
            if (it.start > edge) return false
            edge = maxOf(edge, it.end)
            if (it.id == to) return true
        }
        return false
    }
}
