/*
 * Carries an event's identity, timing, organization and location as a compact summary.
 */
package com.callenia.meetnote

data class LinkedEvent(
    val id: String,
    val title: String,
    val startAt: String,
    val endAt: String,
    val allDay: Boolean,
    val org: String,
    val location: String,
)
