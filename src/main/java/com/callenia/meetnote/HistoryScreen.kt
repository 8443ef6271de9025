package com.callenia.meetnote

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Placeholder: the history issue fills it.
@Composable
fun HistoryScreen(onNavigate: (String) -> Unit) { Text("档案盒", color = Ink.text) }
