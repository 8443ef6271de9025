package com.callenia.meetnote

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar

private val PRIORITY_LABELS = listOf("无", "低", "中", "高")

/** 新建 / 编辑待办。时间用官方日期 + 24 小时时间选择器（可清除）；还可设提醒。 */
@Composable
fun TodoEditDialog(
    todo: Todo?,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (TodoDraft) -> Unit,
) {
    var text by remember(todo?.id) { mutableStateOf(todo?.text ?: "") }
    var owner by remember(todo?.id) { mutableStateOf(todo?.owner ?: "") }
    var customer by remember(todo?.id) { mutableStateOf(todo?.customer ?: "") }
    // A priority of 0 selects the first chip. A stored value outside 0..3 matches no chip until
    // the user picks one.
    var priority by remember(todo?.id) { mutableStateOf(todo?.priority ?: 0) }
    // When nothing is set, -1 is used. A chip is highlighted only if some REMIND_OPTIONS value
    // equals this number.
    var remind by remember(todo?.id) { mutableStateOf(todo?.remindMin ?: -1) }
    // 编辑器内的截止时间（毫秒 / Calendar 时间戳，可为 null=无）
    var dueMs by remember(todo?.id) { mutableStateOf(TimeUtil.parseAt(todo?.dueAt ?: "")) }
    var showDate by remember { mutableStateOf(false) }
    var showTime by remember { mutableStateOf(false) }

    // 快捷日期：今天起第 days 天，保留已选的时分（默认 9:00）
    fun quickDay(days: Int) {
        // The date is built with Calendar.add on today's start, so month and year boundaries roll
        // over correctly.
        val cal = Calendar.getInstance().apply {
            timeInMillis = TimeUtil.todayStart()
            add(Calendar.DAY_OF_YEAR, days)
        }
        // Keeps the hour and minute already chosen, falling back to 9:00. For example, with dueMs
        // at 14:30 and days = 1, the result is tomorrow at 14:30. With no dueMs it is tomorrow at
        // 9:00.
        val hh = dueMs?.let { TimeUtil.hourOf(it) } ?: 9
        val mm = dueMs?.let { TimeUtil.minuteOf(it) } ?: 0
        dueMs = TimeUtil.withTime(cal.timeInMillis, hh, mm)
    }

    val panel2 = Ink.panel2
    val textColor = Ink.text
    val dim = Ink.dim

    // Sends the current field values exactly as typed. The button is disabled while saving, and
    // also when the content is empty or only whitespace.
    val confirmButton: @Composable () -> Unit = {
        TextButton(
            onClick = { onSave(TodoDraft(text, owner, dueMs, priority, remind, customer)) },
            enabled = !saving && text.isNotBlank(),
        ) { Text(if (saving) "保存中…" else "保存") }
    }
    // Only this Cancel button is disabled while saving. The dialog's own onDismissRequest still
    // calls onDismiss.
    val dismissButton: @Composable () -> Unit = {
        TextButton(onClick = onDismiss, enabled = !saving) { Text("取消") }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (todo == null) "新建待办" else "编辑待办") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = it },
                    label = { Text("内容 *") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = false,
                    maxLines = 5,
                    minLines = 2,
                    shape = RoundedCornerShape(12.dp),
                    colors = fieldColors(),
                )
                Spacer(Modifier.height(8.dp))
                // Both fields take weight 1f, so owner and customer split the row evenly.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = owner,
                        onValueChange = { owner = it },
                        label = { Text("负责人") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors(),
                    )
                    OutlinedTextField(
                        value = customer,
                        onValueChange = { customer = it },
                        label = { Text("客户") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = fieldColors(),
                    )
                }

                Spacer(Modifier.height(10.dp))
                Text("截止时间", fontSize = 10.5.sp, color = Ink.faint)
                Spacer(Modifier.height(5.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Opens the date pop-up. The label shows the chosen day, or "无截止日期" when dueMs
                    // is null.
                    Button(
                        onClick = { showDate = true },
                        modifier = Modifier.weight(1f).height(42.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Ink.panel3),
                    ) {
                        Text(
                            dueMs?.let { TimeUtil.shortDate(it) } ?: "无截止日期",
                            fontSize = 13.sp,
                            maxLines = 1,
                        )
                    }
                    // Disabled while there is no deadline, so a time can only be picked after a
                    // date exists.
                    Button(
                        onClick = { showTime = true },
                        modifier = Modifier.weight(1f).height(42.dp),
                        enabled = dueMs != null,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Ink.panel3,
                            disabledContainerColor = Ink.panel,
                        ),
                    ) {
                        Text(
                            dueMs?.let { TimeUtil.timeOfDay(it) } ?: "无时间",
                            fontSize = 13.sp,
                            maxLines = 1,
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // These chips pass false as their selected state, so they never appear
                    // selected. They only set dueMs.
                    ChoiceChip("今天", false) { quickDay(0) }
                    ChoiceChip("明天", false) { quickDay(1) }
                    // Calendar.DAY_OF_WEEK counts Sunday as 1 and Monday as 2. On Wednesday (4)
                    // the offset is (2-4+7)%7 = 5. On Sunday it is 8%7 = 1. On Monday it is 0,
                    // which is replaced by 7, so the chip always lands on a future Monday and
                    // never on today.
                    ChoiceChip("下周一", false) {
                        val today = TimeUtil.todayStart()
                        val cal = Calendar.getInstance().apply { timeInMillis = today }
                        val dow = cal.get(Calendar.DAY_OF_WEEK)
                        val offset = (2 - dow + 7) % 7
                        quickDay(if (offset == 0) 7 else offset)
                    }
                    // Setting null also disables the time button and returns both labels to their
                    // "none" texts.
                    ChoiceChip("清除时间", false) { dueMs = null }
                }

                Spacer(Modifier.height(10.dp))
                Text("优先级（只做标记，排序仍按时间）", fontSize = 10.5.sp, color = Ink.faint)
                Spacer(Modifier.height(5.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Level 2 uses an amber accent, level 3 red, and levels 0 and 1 blue.
                    listOf(0, 1, 2, 3).forEach { level ->
                        val accent = when (level) {
                            2 -> Color(0xFFFFB020)
                            3 -> Ink.red
                            else -> Ink.blue
                        }
                        ChoiceChip(PRIORITY_LABELS[level], priority == level, accent) { priority = level }
                    }
                }

                Spacer(Modifier.height(10.dp))
                Text("提醒", fontSize = 10.5.sp, color = Ink.faint)
                Spacer(Modifier.height(5.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each entry is destructured as a (value, label) pair. Tapping a chip stores
                    // its value in remind.
                    REMIND_OPTIONS.forEach { (v, lbl) ->
                        ChoiceChip(lbl, remind == v) { remind = v }
                    }
                }

                if (todo != null && todo.sessionTitle.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "来自录音：${todo.sessionTitle}",
                        fontSize = 10.5.sp,
                        color = Ink.faint,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        },
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        containerColor = panel2,
        titleContentColor = textColor,
        textContentColor = dim,
    )

    // 官方日期选择器（弹层；选完回到编辑表单）
    if (showDate) {
        // Preselects the current deadline, or the start of today when there is none.
        val initial = dueMs ?: TimeUtil.todayStart()
        // This state is remembered inside the if block, so it is discarded when the pop-up closes.
        // Each opening starts again from the current dueMs.
        val dateState = rememberDatePickerState(initialSelectedDateMillis = initial)
        DatePickerDialog(
            onDismissRequest = { showDate = false },
            confirmButton = {
                TextButton(onClick = {
                    val picked = dateState.selectedDateMillis
                    if (picked != null) {
                        // Carries over the existing hour and minute, falling back to 9:00. A
                        // deadline at 14:30 moved to another day stays at 14:30.
                        val hh = dueMs?.let { TimeUtil.hourOf(it) } ?: 9
                        val mm = dueMs?.let { TimeUtil.minuteOf(it) } ?: 0
                        dueMs = TimeUtil.withTime(picked, hh, mm)
                    }
                    showDate = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showDate = false }) { Text("取消") } },
        ) { DatePicker(state = dateState, title = null, headline = null, showModeToggle = false) }
    }

    // 官方 24 小时时间选择器（弹层）
    if (showTime) {
        // Seeds the clock with the deadline's hour and minute, or the current time if dueMs is
        // null.
        val base = dueMs ?: System.currentTimeMillis()
        val timeState = rememberTimePickerState(
            initialHour = TimeUtil.hourOf(base),
            initialMinute = TimeUtil.minuteOf(base),
            is24Hour = true,
        )
        AlertDialog(
            onDismissRequest = { showTime = false },
            confirmButton = {
                TextButton(onClick = {
                    val day = dueMs ?: TimeUtil.todayStart()
                    dueMs = TimeUtil.withTime(day, timeState.hour, timeState.minute)
                    showTime = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showTime = false }) { Text("取消") } },
            text = { Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { TimePicker(state = timeState) } },
            containerColor = Ink.panel2,
            titleContentColor = Ink.text,
        )
    }
}
