package com.callenia.meetnote

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Placeholder: the settings issue fills it.
@Composable
fun SettingsScreen(templates: List<Template>, onTemplatesChanged: (List<Template>) -> Unit) { Text("设置", color = Ink.text) }
