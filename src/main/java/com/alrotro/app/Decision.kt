/*
 * Holds an optional target, a run state and a reason text.
 */
package com.alrotro.app

data class Decision(val target: Int?, val state: RunState, val reason: String)
