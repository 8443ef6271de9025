/*
 * Small UI helpers shared by the screens: the toast, the dark text-field and navigation-item
 * colours, the date and time pickers of the editors, and the [mm:ss] stamp of a transcript segment.
 */
package com.callenia.meetnote

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import java.util.Locale
import java.util.TimeZone

/** Shows on the main thread, whichever thread the caller's coroutine resumed on. */
fun toast(context: Context, message: String) {
    ContextCompat.getMainExecutor(context).execute { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
}

@Composable
fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Ink.text,
    unfocusedTextColor = Ink.text,
    focusedBorderColor = Ink.blue,
    unfocusedBorderColor = Ink.line,
    focusedLabelColor = Ink.blue,
    unfocusedLabelColor = Ink.dim,
    cursorColor = Ink.blue,
)

@Composable
fun navColors() = NavigationBarItemDefaults.colors(
    selectedIconColor = Ink.blue,
    selectedTextColor = Ink.blue,
    indicatorColor = Ink.panel3,
    unselectedIconColor = Ink.faint,
    unselectedTextColor = Ink.faint,
)

/**
 * 官方日期选择器，从 [day] 那天开始；确定时把选中那天的本地零点交给 [onPick]，再关闭。
 * DatePicker counts days in UTC: shift between local and UTC midnight both ways.
 */
@Composable
fun DateDialog(day: Long, onDismiss: () -> Unit, onPick: (Long) -> Unit) {
    val state = rememberDatePickerState(initialSelectedDateMillis = day + TimeZone.getDefault().getOffset(day))
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { p -> onPick(p - TimeZone.getDefault().getOffset(p)) }
                onDismiss()
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    ) { DatePicker(state = state, title = null, headline = null, showModeToggle = false) }
}

/** 官方 24 小时时间选择器，从 [at] 的时分开始；确定时把时、分交给 [onPick]，再关闭。 */
@Composable
fun TimeDialog(at: Long, onDismiss: () -> Unit, onPick: (hour: Int, minute: Int) -> Unit) {
    val state = rememberTimePickerState(initialHour = TimeUtil.hourOf(at), initialMinute = TimeUtil.minuteOf(at), is24Hour = true)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onPick(state.hour, state.minute); onDismiss() }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        text = { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { TimePicker(state = state) } },
        containerColor = Ink.panel2,
        titleContentColor = Ink.text,
    )
}

/** 片段起点的 [mm:ss]，例如 65000 → "[01:05]"；没有起点（-1）时为空。 */
fun stamp(beginMs: Long): String {
    if (beginMs < 0) return ""
    val sec = beginMs / 1000
    return String.format(Locale.CHINA, "[%02d:%02d]", sec / 60, sec % 60)
}
