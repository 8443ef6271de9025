/*
 * Identifies a recording by id, title and creation time for event links.
 */
package com.callenia.meetnote

data class LinkedRecording(
    val id: String,
    val title: String,
    val createdAt: String,
)
