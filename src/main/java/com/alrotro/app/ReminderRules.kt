/*
 * Validates daily reminder hours and, for the 24 hours before a deadline, decides which hourly
 * slot is due now and which comes next.
 */
package com.alrotro.app

import java.time.Instant
import java.time.ZoneId

object ReminderRules {
    /**
     * Requires 2–6 distinct hours in 8..18 and returns them sorted, for example [14, 9] becomes
     * [9, 14], while [9, 9] throws.
     */
    fun hours(values: List<Int>): List<Int> = values.takeIf { it.size in 2..6 && it.distinct().size == it.size && it.all { hour -> hour in 8..18 } }?.sorted() ?: throw IllegalArgumentException("请设置 2–6 个不同的白天整点（08–18 点）")

    fun decide(end: Long?, now: Long, zone: ZoneId, hours: List<Int>, deliveredThrough: Long): ReminderDecision {
        if (end == null || now >= end) return ReminderDecision(null, null)
        // With end at 10:00 on day D and hours [9, 14], the slots are D-1 14:00 and D 09:00. D-1
        // 09:00 falls before start, and D 14:00 is not before end.
        val start = end - 86_400_000
        val first = Instant.ofEpochMilli(start).atZone(zone).toLocalDate()
        val last = Instant.ofEpochMilli(end).atZone(zone).toLocalDate()
        val slots = mutableListOf<Long>()
        var date = first
        while (date <= last) {
            // Hours that fall into a daylight-saving gap have no valid offset and are skipped.
            for (hour in hours(hours)) date.atTime(hour, 0).let { local -> if (zone.rules.getValidOffsets(local).isNotEmpty()) local.atZone(zone).toInstant().toEpochMilli().takeIf { start <= it && it < end }?.let(slots::add) }
            date = date.plusDays(1)
        }
        // The latest passed slot is delivered only during local hours 8–18 and only if newer than
        // deliveredThrough. At 19:30 nothing is due.
        val due = slots.filter { it <= now }.maxOrNull()?.takeIf { Instant.ofEpochMilli(now).atZone(zone).hour in (8..18) && it > deliveredThrough }
        return ReminderDecision(due, slots.filter { it > now }.minOrNull())
    }
}
