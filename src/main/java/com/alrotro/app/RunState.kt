/*
 * Immutable value with five defaulted fields; copy() derives changed states.
 */
package com.alrotro.app

data class RunState(
    val session: Boolean = false,
    val before: Int = 2,
    val expected: Int? = null,
    val suppressed: Boolean = false,
    val activeId: String? = null
)
