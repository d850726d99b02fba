/*
 * Validates period tables and week cycles, and turns a cycle into dated plans. expand checks the
 * cycle's fields, then walks each day of its validity range. It uses week to tell odd from even
 * weeks counted from the anchor Monday, and emits one plan per matching entry, in epoch
 * milliseconds for the cycle's zone.
 */
package com.alrotro.app

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

object AcademicRules {
    fun table(table: PeriodTable): PeriodTable {
        if (table.name.isBlank() || table.name.length > 80) throw IllegalArgumentException("课时表名称需为 1–80 字")
        // Called only for its effect: an unknown or malformed zone ID throws.
        ZoneId.of(table.zone)
        if (table.periods.size !in 1..32) throw IllegalArgumentException("课时表需包含 1–32 节课")
        if (table.periods.map{it.number}.distinct().size != table.periods.size) throw IllegalArgumentException("课节编号重复")
        if (table.periods.any{it.number !in 1..32 || it.start >= it.end}) throw IllegalArgumentException("课节编号或起止时间无效")
        // Adjacent periods may touch, so one can end exactly when the next starts. Only a strict
        // overlap after sorting by start is rejected.
        if (table.periods.sortedBy{it.start}.zipWithNext().any{it.first.end > it.second.start}) throw IllegalArgumentException("课时表中的上下课时间重叠")
        // The returned copy is ordered by period number, whatever order the input used.
        return table.copy(periods=table.periods.sortedBy{it.number})
    }
    fun week(anchor: LocalDate, date: LocalDate): Long {
        if (anchor.dayOfWeek != DayOfWeek.MONDAY || date < anchor) throw IllegalArgumentException("第 1 周起点必须是周一，且不能晚于生效日期")
        // Counts whole weeks from the anchor to the Monday on or before date, plus one. Example: a
        // date ten days after the anchor maps back to the Monday seven days after it, giving 1 + 1
        // = 2, an even week.
        return ChronoUnit.WEEKS.between(anchor,date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))+1
    }
    fun expand(cycle: WeekCycle): List<Plan> {
        if (!Regex("[a-zA-Z0-9_-]{1,40}").matches(cycle.id)) throw IllegalArgumentException("周期 ID 无效")
        if (cycle.name.isBlank() || cycle.name.length > 80) throw IllegalArgumentException("请填写周期名称")
        if (cycle.anchor.dayOfWeek != DayOfWeek.MONDAY || cycle.from < cycle.anchor) throw IllegalArgumentException("请准确填写第 1 周的周一")
        // The one-year cap is measured from the anchor, not from the valid_from date.
        if (cycle.until < cycle.from || ChronoUnit.DAYS.between(cycle.anchor,cycle.until)>366) throw IllegalArgumentException("学期范围无效或超过一年")
        if (cycle.entries.size !in 1..100) throw IllegalArgumentException("周期规则需为 1–100 条")
        val zone=ZoneId.of(cycle.zone)
        for (e in cycle.entries) {
            if (e.weekday !in 1..7||e.weeks !in setOf("all","odd","even")) throw IllegalArgumentException("星期或单双周类型无效")
            if (e.start>=e.end||e.mode !in 0..2||e.label.isBlank()||e.label.length>120) throw IllegalArgumentException("周期课程时间、名称或模式无效（暂不支持跨日规则）")
        }
        val out=mutableListOf<Plan>(); var d=cycle.from
        while(!d.isAfter(cycle.until)){
            val odd=week(cycle.anchor,d)%2L==1L
            cycle.entries.forEachIndexed{i,e-> if(e.weekday==d.dayOfWeek.value&&(e.weeks=="all"||e.weeks==if(odd)"odd"else"even")){
                val s=d.atTime(e.start);val t=d.atTime(e.end)
                // One valid offset means an unambiguous local time. Zero means a gap and two means
                // an overlap at a DST change, and either aborts the whole expansion.
                if(zone.rules.getValidOffsets(s).size!=1||zone.rules.getValidOffsets(t).size!=1) throw IllegalArgumentException("$d 存在夏令时歧义，请缩小范围并手动安排该日")
                // The ID joins the cycle id, the date without dashes and the entry index, so each
                // entry yields at most one plan per day.
                out+=Plan("cycle_${cycle.id}_${d.toString().replace("-","")}_${i}",s.atZone(zone).toInstant().toEpochMilli(),t.atZone(zone).toInstant().toEpochMilli(),e.mode,e.label)
            }}
            d=d.plusDays(1)
        }
        if(out.isEmpty()) throw IllegalArgumentException("此日期范围没有匹配的单双周课程")
        return PlanRules.validate(out)
    }
}
