/*
 * Immutable value holding a weekday number, start and end times, weeks, mode and label.
 */
package com.alrotro.app

import java.time.LocalTime

data class WeekEntry(
    val weekday: Int,
    val weeks: String,
    val start: LocalTime,
    val end: LocalTime,
    val mode: Int,
    val label: String
)
