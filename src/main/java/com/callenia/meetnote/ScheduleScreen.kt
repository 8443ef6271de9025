package com.callenia.meetnote

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Placeholder: the schedule issue fills it.
@Composable
fun ScheduleScreen(onNavigate: (String) -> Unit) { Text("日程", color = Ink.text) }
