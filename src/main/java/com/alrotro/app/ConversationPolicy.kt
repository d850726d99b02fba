/*
 * Builds the date note for the prompt: the Monday on or before today starts this week, so next
 * week runs from day 7 to day 13 after it.
 */
package com.alrotro.app

import java.time.DayOfWeek
import java.time.ZonedDateTime
import java.time.temporal.TemporalAdjusters

object ConversationPolicy {
    fun calendar(now: ZonedDateTime, turn: Int): String {
        val thisMonday = now.toLocalDate().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        return "当前时间：$now；今天：${now.toLocalDate()}；时区：${now.zone.id}。\n" +
            "本周/这周：$thisMonday 至 ${thisMonday.plusDays(6)}；下周：${thisMonday.plusWeeks(1)} 至 ${thisMonday.plusDays(13)}。\n当前需求第 $turn 轮。优先首轮给候选，通常 3 轮内完成，第 4 轮不得继续泛泛追问；信息不足就整理可核对的结果和具体缺口。"
    }
}
