/*
 * Turns a line-based script into date rules and expands them into `Plan` objects for a date range.
 * `parse` reads each line of the form `when <condition> ->
 * ring|vibrate|silent("HH:mm","HH:mm","label")`. It compiles the condition into a predicate over
 * the date and academic week. `expand` walks the range one day at a time and gets the week from
 * `AcademicRules`. It emits one plan per matching rule, timed in the program's zone, and passes
 * the list to `PlanRules.validate`. Both methods throw `IllegalArgumentException` on bad input or
 * when a limit is exceeded.
 */
package com.alrotro.app

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

object ScheduleScript {
    /**
     * This matches a double-quoted literal whose body may contain backslash escapes; it is not
     * unescaped here.
     */
    private val quoted = "\"(?:[^\"\\\\]|\\\\.)*\""
    /**
     * The lazy condition group ends at the first " -> " that is followed by a valid command and
     * three quoted arguments.
     */
    private val statement = Regex("when (.+?) -> (ring|vibrate|silent)\\(\\s*($quoted)\\s*,\\s*($quoted)\\s*,\\s*($quoted)\\s*\\)")
    /**
     * For example, "week % 2 == 0" tests for even academic weeks; the modulo part is optional.
     */
    private val numberTest = Regex("(week|weekday|month|day)(?: % ([0-9]+))? (==|!=|>=|<=|>|<) ([0-9]+)")
    private val dateTest = Regex("date (==|!=|>=|<=|>|<) \"([0-9]{4}-[0-9]{2}-[0-9]{2})\"")

    /**
     * The regexes admit only six operators, so the `else` branch is "<".
     */
    private fun compare(a: Long, op: String, b: Long) = when (op) { "==" -> a == b; "!=" -> a != b; ">" -> a > b; "<=" -> a <= b; ">=" -> a >= b; else -> a < b }
    private fun condition(text: String): (LocalDate, Long) -> Boolean {
        if (text == "always") return { _, _ -> true }
        // " or " binds looser than " and ", and there are no parentheses. So "weekday == 1 and
        // week > 2 or day == 15" becomes [[weekday==1, week>2], [day==15]].
        val alternatives = text.split(" or ").map { clause ->
            clause.split(" and ").map { item ->
                val numberMatch = numberTest.matchEntire(item); val dateMatch = dateTest.matchEntire(item)
                when {
                    numberMatch != null -> {
                        val target = numberMatch.groupValues[1]; val modulo = numberMatch.groupValues[2].ifEmpty { null }?.toLong()
                        // A lower bound of 1 keeps `value % it` from dividing by zero.
                        require(modulo == null || modulo in 1..366) { "取模数须为 1–366" }
                        val operator = numberMatch.groupValues[3]; val expected = numberMatch.groupValues[4].toLong();
                        { date: LocalDate, week: Long -> val value = when (target) { "week" -> week; "weekday" -> date.dayOfWeek.value.toLong(); "month" -> date.monthValue.toLong(); else -> date.dayOfMonth.toLong() }; compare(modulo?.let { value % it } ?: value, operator, expected) }
                    }
                    // Dates are compared as epoch days, so `<` means strictly earlier.
                    dateMatch != null -> { val operator = dateMatch.groupValues[1]; val expected = LocalDate.parse(dateMatch.groupValues[2]).toEpochDay(); { date: LocalDate, _: Long -> compare(date.toEpochDay(), operator, expected) } }
                    else -> throw IllegalArgumentException("不支持的脚本条件：$item")
                }
            }
        }
        // The limit counts tests across all alternatives combined.
        require(alternatives.sumOf { it.size } <= 20) { "每条规则最多 20 个条件" }
        return { date, week -> alternatives.any { clause -> clause.all { it(date, week) } } }
    }

    /**
     * `decode` receives each quoted group with its surrounding quotes and must return the plain
     * text.
     */
    fun parse(source: String, decode: (String) -> String): List<ScriptRule> {
        require(source.length in 1..20_000) { "脚本长度需为 1–20000 字符" }
        // Blank and `#` lines are dropped, so the rule numbers in error messages count only the
        // kept lines.
        val lines = source.lines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }
        require(lines.size in 1..100) { "脚本需包含 1–100 条规则" }
        return lines.mapIndexed { index, line ->
            val found = statement.matchEntire(line) ?: throw IllegalArgumentException("脚本第 ${index + 1} 条语法错误")
            val whenPart = found.groupValues[1]; val command = found.groupValues[2]
            val startText = decode(found.groupValues[3]); val endText = decode(found.groupValues[4])
            // The format check runs before parsing, so "7:30" is rejected rather than parsed.
            require(Regex("[0-9]{2}:[0-9]{2}").matches(startText) && Regex("[0-9]{2}:[0-9]{2}").matches(endText)) { "脚本时间必须为 HH:mm" }
            val start = LocalTime.parse(startText); val end = LocalTime.parse(endText)
            val label = decode(found.groupValues[5])
            // Because `start < end` is required, a window cannot cross midnight.
            require(start < end && start.second == 0 && end.second == 0 && label.isNotBlank() && label.length <= 120) { "脚本时段或名称无效" }
            // The mode is 2 for ring, 1 for vibrate and 0 for silent.
            ScriptRule(condition(whenPart), start, end, when (command) { "ring" -> 2; "vibrate" -> 1; else -> 0 }, label)
        }
    }

    fun expand(program: ScheduleProgram, rules: List<ScriptRule>): List<Plan> {
        require(Regex("[a-zA-Z0-9_-]{1,40}").matches(program.id) && program.name.isNotBlank() && program.name.length <= 80) { "脚本名称或 ID 无效" }
        // The span is measured from `anchor`, not `from`, so the anchor counts toward the 366-day
        // cap.
        require(program.from >= program.anchor && program.until >= program.from && ChronoUnit.DAYS.between(program.anchor, program.until) <= 366) { "脚本日期范围无效或超过一年" }
        AcademicRules.week(program.anchor, program.from)
        val zone = ZoneId.of(program.zone)
        val generated = mutableListOf<Plan>()
        var date = program.from
        while (!date.isAfter(program.until)) {
            val week = AcademicRules.week(program.anchor, date)
            rules.forEachIndexed { index, rule ->
                if (rule.matches(date, week)) {
                    val start = date.atTime(rule.start); val end = date.atTime(rule.end)
                    // Zero valid offsets means a gap and two means an overlap; both cases are
                    // rejected.
                    require(zone.rules.getValidOffsets(start).size == 1 && zone.rules.getValidOffsets(end).size == 1) { "$date 存在夏令时歧义" }
                    // IDs take the form `cycle_<id>_<yyyymmdd>_<rule index>`, which is unique per
                    // day and rule.
                    generated += Plan("cycle_${program.id}_${date.toString().replace("-", "")}_$index", start.atZone(zone).toInstant().toEpochMilli(), end.atZone(zone).toInstant().toEpochMilli(), rule.mode, rule.label)
                    // The cap is checked after each addition, so expansion stops as soon as the
                    // 2001st plan is added.
                    require(generated.size <= 2_000) { "脚本生成的计划超过 2000 条" }
                }
            }
            date = date.plusDays(1)
        }
        // An empty result counts as an error, not as an empty schedule.
        require(generated.isNotEmpty()) { "脚本在此日期范围没有生成计划" }
        return PlanRules.validate(generated)
    }
}
