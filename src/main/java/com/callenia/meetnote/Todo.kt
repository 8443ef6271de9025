/*
 * Immutable to-do record linked by sessionId. The trailing fields have defaults, so callers can
 * pass only the first seven.
 */
package com.callenia.meetnote

data class Todo(
    val id: String,
    val sessionId: String,
    val text: String,
    val owner: String,
    val due: String,
    val done: Boolean,
    val createdAt: String,
    val sessionTitle: String = "",
    val dueAt: String = "",
    val priority: Int = 0,
    val remindMin: Int = -1,
    val source: String = "",
    val customer: String = ""
)
