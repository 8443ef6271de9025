/*
 * Rechecks on each resume whether exact alarms can be scheduled, so a permission changed outside
 * the app shows up when the user returns.
 */
package com.callenia.meetnote

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

internal class ExactAlarmObserver(
    private val context: Context,
    private val exactOk: MutableState<Boolean>,
) : DefaultLifecycleObserver {
    override fun onResume(owner: LifecycleOwner) {
        exactOk.value = Reminders.canScheduleExact(context)
    }
}
