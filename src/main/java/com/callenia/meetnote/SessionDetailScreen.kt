package com.callenia.meetnote

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Placeholder: the session detail issue fills it.
@Composable
fun SessionDetailScreen(sessionId: String, openMinutes: Boolean, templates: List<Template>, onBack: () -> Unit) { Text(sessionId, color = Ink.text) }
