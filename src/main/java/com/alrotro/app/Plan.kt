/*
 * Holds one scheduled interval: start and end as epoch milliseconds, a mode number, a label and an
 * on/off flag.
 */
package com.alrotro.app

data class Plan(
    val id: String,
    val start: Long,
    val end: Long,
    val mode: Int,
    val label: String,
    val enabled: Boolean = true,
)
