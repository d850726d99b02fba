/*
 * A named, zoned list of periods.
 */
package com.alrotro.app

data class PeriodTable(
    val name: String,
    val zone: String,
    val periods: List<Period>
)
