/*
 * A numbered time slot with a start and an end time of day.
 */
package com.alrotro.app

import java.time.LocalTime

data class Period(
    val number: Int,
    val start: LocalTime,
    val end: LocalTime
)
