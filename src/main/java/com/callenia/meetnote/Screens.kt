package com.callenia.meetnote

import android.content.Context
import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Placeholder declarations: the history, detail, schedule, settings and reminder issues fill them.
@Composable
fun HistoryScreen(onNavigate: (String) -> Unit) { Text("档案盒", color = Ink.text) }

@Composable
fun SessionDetailScreen(sessionId: String, openMinutes: Boolean, templates: List<Template>, onBack: () -> Unit) { Text(sessionId, color = Ink.text) }

@Composable
fun ScheduleScreen(onNavigate: (String) -> Unit) { Text("日程", color = Ink.text) }

@Composable
fun SettingsScreen(templates: List<Template>, onTemplatesChanged: (List<Template>) -> Unit) { Text("设置", color = Ink.text) }

object Reminders {
    fun canScheduleExact(context: Context): Boolean = true
    fun notify(context: Context, intent: Intent) {}
}
