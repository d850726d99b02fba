/*
 * Unit tests for the pure rule objects, run without the app: ringer decisions, plan validation and
 * lookup, reminder slots, schedule scripts, week cycles and period tables, and the strict JSON
 * check. Plans use plain millisecond numbers, while date-based rules are built in the
 * Asia/Shanghai zone. Each test chains rule outputs, for example feeding one decision's state into
 * the next, so the order of calls matters.
 */
package com.alrotro.app

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Builds plans with 0 and the id as the fourth and fifth arguments, so tests set only the id,
     * times and enabled flag.
     */
    private fun plan(id: String, start: Long, end: Long, enabled: Boolean = true) = Plan(id, start, end, 0, id, enabled)

    @Test
    fun modeRulesApplyRespectAndRestore() {
        // The arguments are the run state, the active plan or null, the current ringer, the
        // restore setting and the manual setting; with the ringer at 1, plan a gets target 0.
        val first = ModeRules.decide(RunState(), plan("a", 0, 10), 1, "previous", "respect")
        assertEquals(0, first.target)
        assertEquals(RunState(true, 1, 0, false, "a"), first.state)
        // The user switched to ring during the plan.
        val respected = ModeRules.decide(first.state, plan("a", 0, 10), 2, "previous", "respect")
        // Under respect, a ringer of 2 that differs from the applied 0 gives no target and marks
        // the state suppressed, while priority applies 0 again.
        assertNull(respected.target)
        assertTrue(respected.state.suppressed)
        assertEquals(0, ModeRules.decide(first.state, plan("a", 0, 10), 2, "previous", "priority").target)
        // Under next, suppression lasts while plan a stays active, but a different plan b gets
        // target 0.
        assertNull(ModeRules.decide(respected.state, plan("a", 0, 10), 2, "previous", "next").target)
        assertEquals(0, ModeRules.decide(respected.state, plan("b", 10, 20), 2, "previous", "next").target)
        assertNull(ModeRules.decide(respected.state, null, 2, "previous", "next").target)
        // When no plan is active, previous restores 1, ring gives 2 and keep gives no target.
        assertEquals(1, ModeRules.decide(first.state, null, 0, "previous", "respect").target)
        assertEquals(2, ModeRules.decide(first.state, null, 0, "ring", "respect").target)
        assertNull(ModeRules.decide(first.state, null, 0, "keep", "respect").target)
        // A suppressed state restores nothing when the plan ends and returns to the empty
        // RunState.
        assertNull(ModeRules.decide(respected.state, null, 2, "ring", "respect").target)
        assertEquals(RunState(), ModeRules.decide(respected.state, null, 2, "ring", "respect").state)
    }

    @Test
    fun planRulesCheckOverlapsBoundariesAndChains() {
        // validate returns plans sorted by start; an overlap of one unit and duplicate ids throw,
        // while a disabled plan is left out of the overlap check.
        assertEquals(listOf("a", "b"), PlanRules.validate(listOf(plan("b", 10, 20), plan("a", 0, 10))).map { it.id })
        assertThrows(IllegalArgumentException::class.java) { PlanRules.validate(listOf(plan("a", 0, 11), plan("b", 10, 20))) }
        PlanRules.validate(listOf(plan("a", 0, 11), plan("b", 10, 20, enabled = false)))
        assertThrows(IllegalArgumentException::class.java) { PlanRules.validate(listOf(plan("a", 0, 10), plan("a", 20, 30))) }
        // A time without an offset is refused; with one it becomes epoch milliseconds.
        assertThrows(IllegalArgumentException::class.java) { PlanRules.instant("2026-03-02T08:00:00") }
        assertEquals(1772409600000L, PlanRules.instant("2026-03-02T08:00:00+08:00"))
        val plans = listOf(plan("a", 0, 10), plan("b", 10, 20), plan("c", 25, 30), plan("off", 30, 40, enabled = false))
        // At 10, where a ends and b starts, b is the active one.
        assertEquals(plan("b", 10, 20), PlanRules.active(plans, 10))
        assertEquals(25L, PlanRules.next(plans, 20))
        // The disabled plan starting at 30 is not counted, so after 30 there is no next start.
        assertNull(PlanRules.next(plans, 30))
        // a ends exactly where b starts, so they are connected; the gap from 20 to 25 separates b
        // from c.
        assertTrue(PlanRules.connected(plans, "a", "b"))
        assertFalse(PlanRules.connected(plans, "a", "c"))
    }

    @Test
    fun reminderRulesPickTheLatestDueDaytimeSlot() {
        // Hours come back sorted; one hour, a duplicate, 7 and 19 are all refused.
        assertEquals(listOf(9, 15), ReminderRules.hours(listOf(15, 9)))
        listOf(listOf(9), listOf(9, 9), listOf(7, 9), listOf(9, 19)).forEach { hours ->
            assertThrows(IllegalArgumentException::class.java) { ReminderRules.hours(hours) }
        }
        val zone = ZoneId.of("Asia/Shanghai")
        // Builds epoch milliseconds for the given day of the test month in the Shanghai zone.
        fun at(day: Int, hour: Int, minute: Int = 0) = ZonedDateTime.of(2026, 3, day, hour, minute, 0, 0, zone).toInstant().toEpochMilli()
        val end = at(3, 12)
        // The last argument is the slot already delivered; at 10:30 with the end at 12:00, the 9
        // and 10 slots are due and the latest, 10, is delivered, while 14 lies after the end, so
        // there is no next slot.
        val decision = ReminderRules.decide(end, at(3, 10, 30), zone, listOf(9, 10, 14), 0)
        assertEquals(at(3, 10), decision.deliverSlot)
        assertNull(decision.nextSlot)
        // Once the 10 slot is recorded as delivered, nothing is delivered again.
        assertNull(ReminderRules.decide(end, at(3, 10, 30), zone, listOf(9, 10, 14), at(3, 10)).deliverSlot)
        // In the evening of the day before, that day's slots are not delivered, and the next slot
        // is 09:00 on the day of the end.
        val night = ReminderRules.decide(end, at(2, 20), zone, listOf(9, 14), 0)
        assertNull(night.deliverSlot)
        assertEquals(at(3, 9), night.nextSlot)
        // At the end itself there is neither a slot to deliver nor a next one.
        assertEquals(ReminderDecision(null, null), ReminderRules.decide(end, end, zone, listOf(9, 14), 0))
    }

    @Test
    fun scheduleScriptConditionsAndErrors() {
        // parse takes a literal decoder; this one strips the surrounding quotes.
        val decode = { literal: String -> literal.removeSurrounding("\"") }
        // The comment and blank lines are skipped, and the matches below show and binding tighter
        // than or: the rule holds for Mondays in odd weeks or on the listed date.
        val rule = ScheduleScript.parse("# 注释\n\nwhen weekday == 1 and week % 2 == 1 or date == \"2026-03-05\" -> vibrate(\"08:00\", \"09:00\", \"课\")", decode).single()
        assertEquals(1, rule.mode)
        // matches takes a date and its week number; the Monday in week 1 matches, the Monday in
        // week 2 does not.
        assertTrue(rule.matches(LocalDate.of(2026, 3, 2), 1))
        assertFalse(rule.matches(LocalDate.of(2026, 3, 9), 2))
        assertTrue(rule.matches(LocalDate.of(2026, 3, 5), 2))
        assertEquals(LocalTime.of(8, 0), rule.start)
        fun error(source: String) = assertThrows(IllegalArgumentException::class.java) { ScheduleScript.parse(source, decode) }.message
        // The error counts rules rather than lines, so the third line is reported as rule 2.
        assertEquals("脚本第 2 条语法错误", error("when always -> ring(\"08:00\", \"09:00\", \"a\")\n# x\nwhen always ring(\"10:00\", \"11:00\", \"b\")"))
        // An end before the start is refused, so a rule cannot run past midnight.
        assertEquals("脚本时段或名称无效", error("when always -> ring(\"23:00\", \"01:00\", \"夜\")"))
        assertEquals("取模数须为 1–366", error("when week % 0 == 0 -> ring(\"08:00\", \"09:00\", \"a\")"))
        val program = ScheduleProgram("p", "程序", LocalDate.of(2026, 3, 2), LocalDate.of(2026, 3, 2), LocalDate.of(2026, 3, 15), "Asia/Shanghai", "")
        // Ids are cycle, program id, yyyyMMdd and rule index; over the range, only the week-1
        // Monday and the listed date match.
        assertEquals(listOf("cycle_p_20260302_0", "cycle_p_20260305_0"), ScheduleScript.expand(program, listOf(rule)).map { it.id })
    }

    @Test
    fun academicRulesNumberWeeksAndCheckTables() {
        val monday = LocalDate.of(2026, 3, 2)
        // The anchor Monday starts week 1, which lasts through six days later; nine days later is
        // week 2, and an anchor that is not a Monday throws.
        assertEquals(1L, AcademicRules.week(monday, monday.plusDays(6)))
        assertEquals(2L, AcademicRules.week(monday, monday.plusDays(9)))
        assertThrows(IllegalArgumentException::class.java) { AcademicRules.week(monday.plusDays(1), monday.plusDays(3)) }
        val entries = listOf(WeekEntry(1, "even", LocalTime.of(8, 0), LocalTime.of(9, 0), 0, "单"), WeekEntry(3, "all", LocalTime.of(8, 0), LocalTime.of(9, 0), 1, "每"))
        // Over 14 days, the even-week Monday entry yields only day +7, while the every-week
        // Wednesday entry yields days +2 and +9; ids end in the entry's index and come out in date
        // order.
        val plans = AcademicRules.expand(WeekCycle("c", "课", monday, monday, monday.plusDays(13), "Asia/Shanghai", entries))
        assertEquals(listOf("cycle_c_20260304_1", "cycle_c_20260309_0", "cycle_c_20260311_1"), plans.map { it.id })
        fun table(vararg periods: Period) = PeriodTable("作息", "Asia/Shanghai", periods.toList())
        // Periods are sorted by number; touching periods pass, while a one-minute overlap or a
        // repeated number throws.
        val touching = AcademicRules.table(table(Period(2, LocalTime.of(9, 0), LocalTime.of(10, 0)), Period(1, LocalTime.of(8, 0), LocalTime.of(9, 0))))
        assertEquals(listOf(1, 2), touching.periods.map { it.number })
        assertThrows(IllegalArgumentException::class.java) { AcademicRules.table(table(Period(1, LocalTime.of(8, 0), LocalTime.of(9, 1)), Period(2, LocalTime.of(9, 0), LocalTime.of(10, 0)))) }
        assertThrows(IllegalArgumentException::class.java) { AcademicRules.table(table(Period(1, LocalTime.of(8, 0), LocalTime.of(9, 0)), Period(1, LocalTime.of(9, 0), LocalTime.of(10, 0)))) }
    }

    @Test
    fun strictJsonRejectsWhatOrgJsonWouldAccept() {
        // Surrounding whitespace, exponents, unicode escapes and empty objects are accepted.
        StrictJson.validate(""" {"a": [1, -2.5e3, true, null, "\u4e2d\n"], "b": {}} """)
        // Refused are a duplicate key, trailing text, a leading zero, single quotes, a raw tab in
        // a string, an unknown escape, a misspelled literal, nesting 34 deep and empty text.
        listOf("""{"a":1,"a":2}""", """{"a":1} x""", """{"a":01}""", """{'a':1}""", "{\"a\":\"\t\"}", """{"a":"\x"}""", """{"a":nul}""", "[".repeat(34) + "]".repeat(34), "")
            .forEach { text -> assertThrows(text, IllegalArgumentException::class.java) { StrictJson.validate(text) } }
    }
}
