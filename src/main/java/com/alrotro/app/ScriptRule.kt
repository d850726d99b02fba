/*
 * Holds one parsed script rule: predicate, time window, mode and label.
 */
package com.alrotro.app

import java.time.LocalDate
import java.time.LocalTime

data class ScriptRule(val matches: (LocalDate, Long) -> Boolean, val start: LocalTime, val end: LocalTime, val mode: Int, val label: String)
