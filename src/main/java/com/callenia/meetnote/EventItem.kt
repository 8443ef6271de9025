/*
 * Holds one calendar event as strings, a flag, a reminder count, exception entries and the
 * recordings linked to it.
 */
package com.callenia.meetnote

data class EventItem(
    val id: String,
    val title: String,
    val startAt: String,
    val endAt: String,
    val allDay: Boolean,
    val org: String,
    val location: String,
    val customer: String,
    val remindMin: Int,
    val repeatRule: String,
    val repeatUntil: String,
    val note: String,
    val exceptions: List<String>,
    /** Recordings linked to this event. */
    val recordings: List<LinkedRecording>,
)
