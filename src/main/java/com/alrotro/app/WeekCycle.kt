/*
 * Immutable named, zoned date range with an anchor date and weekly entries.
 */
package com.alrotro.app

import java.time.LocalDate

data class WeekCycle(
    val id: String,
    val name: String,
    val anchor: LocalDate,
    val from: LocalDate,
    val until: LocalDate,
    val zone: String,
    val entries: List<WeekEntry>
)
