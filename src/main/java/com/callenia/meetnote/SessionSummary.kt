/*
 * Lighter session record that keeps a segment count and a minutes flag instead of their contents.
 */
package com.callenia.meetnote

data class SessionSummary(
    val id: String,
    val title: String,
    val createdAt: String,
    val durationSec: Double,
    val status: String,
    val segmentCount: Int,
    val hasMinutes: Boolean
)
