/*
 * Immutable value pairing an id and name with three dates, zone and source.
 */
package com.alrotro.app

import java.time.LocalDate

data class ScheduleProgram(
    val id: String,
    val name: String,
    val anchor: LocalDate,
    val from: LocalDate,
    val until: LocalDate,
    val zone: String,
    val source: String
)
