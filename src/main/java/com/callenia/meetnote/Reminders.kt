package com.callenia.meetnote

import android.content.Context
import android.content.Intent

// Placeholder: the reminders issue fills it.
object Reminders {
    fun canScheduleExact(context: Context): Boolean = true
    fun notify(context: Context, intent: Intent) {}
}
