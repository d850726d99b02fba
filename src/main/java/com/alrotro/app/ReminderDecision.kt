/*
 * Holds the slot to deliver now and the next upcoming slot, each nullable.
 */
package com.alrotro.app

data class ReminderDecision(val deliverSlot: Long?, val nextSlot: Long?)
