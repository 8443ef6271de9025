package com.callenia.meetnote

/**
 * Only events has a default, an empty list, so callers may leave it out.
 */
data class SessionDetail(
    val id: String,
    val title: String,
    val createdAt: String,
    val durationSec: Double,
    val status: String,
    val templateId: String,
    val segments: List<Segment>,
    val transcript: String,
    val minutes: String?,
    val minutesAt: String?,
    val todos: List<Todo>,
    val hasAudio: Boolean,
    val events: List<LinkedEvent> = emptyList()
)
