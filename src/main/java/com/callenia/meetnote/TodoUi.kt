/*
 * Builds the small pieces of the to-do screen: a selectable chip, a color for each priority, a
 * label for where a to-do came from, and the grouping of to-dos by due date. groupTodos reads the
 * clock once, puts each item into one bucket, sorts the dated buckets and returns only the
 * non-empty groups in a fixed order. All colors come from Ink.
 */
package com.callenia.meetnote

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 优先级标签：0 无 / 1 低 / 2 中 / 3 高 */
private val PRIORITY_LABELS = listOf("无", "低", "中", "高")

/** 提醒选项：(提前分钟, 标签)。-1 = 不提醒，0 = 准时 */
private val REMIND_OPTIONS = listOf(
    -1 to "不提醒",
    0 to "准时",
    15 to "提前 15 分钟",
    60 to "提前 1 小时"
)

/** 可选中的小标签按钮 */
@Composable
fun ChoiceChip(
    text: String,
    selected: Boolean,
    accent: Color = Ink.blue,
    onClick: () -> Unit
) {
    // When selected, the chip fills with the accent at 14% alpha and draws an accent border.
    // Otherwise it uses the panel fill and a line-colored border. Padding comes after clickable,
    // so the padded area also takes taps.
    Box(
        modifier = Modifier
            .height(28.dp)
            .background(
                if (selected) accent.copy(alpha = 0.14f) else Ink.panel,
                RoundedCornerShape(9.dp)
            )
            .border(1.dp, if (selected) accent else Ink.line, RoundedCornerShape(9.dp))
            .clickable { onClick() }
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text,
            color = if (selected) Ink.text else Ink.dim,
            fontSize = 11.5.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal
        )
    }
}

/** 优先级圆点颜色；无优先级为透明 */
private fun priorityColor(p: Int): Color = when (p) {
    3 -> Ink.red
    2 -> Color(0xFFFFB020)
    1 -> Color(0xFF3A6E5A)
    else -> Color.Transparent
}

/**
 * The "ai" source is checked first, so an AI to-do that also has a sessionId is still labeled as
 * AI.
 */
private fun sourceLabel(t: Todo): String = when {
    t.source == "ai" -> "AI 生成"
    t.sessionId.isNotEmpty() -> "录音"
    else -> "手动"
}

/** 待办分组：纯计算，逾期 / 今天 / 明天 / 以后 / 无截止 / 已完成 */
private fun groupTodos(items: List<Todo>, showDone: Boolean): List<TodoGroup> {
    val now = System.currentTimeMillis()
    val todayStart = TimeUtil.todayStart()
    // A day is 86,400,000 ms, so the today, tomorrow and later boundaries are fixed 24-hour steps
    // from todayStart.
    val tomorrowStart = todayStart + TimeUtil.DAY_MS
    val afterTomorrowStart = tomorrowStart + TimeUtil.DAY_MS
    val overdue = mutableListOf<Todo>()
    val today = mutableListOf<Todo>()
    val tomorrow = mutableListOf<Todo>()
    val later = mutableListOf<Todo>()
    val noDue = mutableListOf<Todo>()
    val done = mutableListOf<Todo>()
    // Done items are set aside before their due time is parsed, so a completed past-due to-do
    // never shows as overdue.
    items.forEach { t ->
        if (t.done) {
            done.add(t); return@forEach
        }
        val due = TimeUtil.parseAt(t.dueAt)
        when {
            due == null -> noDue.add(t)
            // A due time earlier today falls through to today even if it has passed. For example,
            // 09:00 checked at 15:00 is today, while 23:00 yesterday is overdue.
            due < now && due < todayStart -> overdue.add(t) // 已过截止时间且不是今天的才算逾期
            due < tomorrowStart -> today.add(t)
            due < afterTomorrowStart -> tomorrow.add(t)
            else -> later.add(t)
        }
    }
    // 各组内按截止时间升序
    val byDueAsc = compareBy<Todo> { TimeUtil.parseAt(it.dueAt) ?: Long.MAX_VALUE }
    // Only the overdue group passes true as the third argument.
    val out = mutableListOf<TodoGroup>()
    if (overdue.isNotEmpty()) out.add(TodoGroup("逾期", overdue.sortedWith(byDueAsc), true))
    if (today.isNotEmpty()) out.add(TodoGroup("今天", today.sortedWith(byDueAsc)))
    if (tomorrow.isNotEmpty()) out.add(TodoGroup("明天", tomorrow.sortedWith(byDueAsc)))
    if (later.isNotEmpty()) out.add(TodoGroup("以后", later.sortedWith(byDueAsc)))
    if (noDue.isNotEmpty()) out.add(TodoGroup("没有截止时间", noDue)) // 保持原顺序
    // When showDone is false, completed items are left out of the result entirely.
    if (showDone && done.isNotEmpty()) out.add(TodoGroup("已完成", done))
    return out
}

// State accessors for the Todos screen and the callbacks that use them.
private fun readTick(tick: State<Int>): Int = tick.value

private fun readTodos(todos: MutableState<List<Todo>>): List<Todo> = todos.value
private fun writeTodos(todos: MutableState<List<Todo>>, v: List<Todo>) { todos.value = v }

private fun readLoading(loading: MutableState<Boolean>): Boolean = loading.value
private fun writeLoading(loading: MutableState<Boolean>, v: Boolean) { loading.value = v }

private fun readError(error: MutableState<String?>): String? = error.value
/**
 * Internal, unlike most neighbouring accessors, so other code in the module can write an error
 * message into this state.
 */
internal fun writeError(error: MutableState<String?>, v: String?) { error.value = v }

private fun readRange(range: MutableState<Int>): Int = range.value
private fun writeRange(range: MutableState<Int>, v: Int) { range.value = v }

private fun readOwnerFilter(ownerFilter: MutableState<String>): String = ownerFilter.value
private fun writeOwnerFilter(ownerFilter: MutableState<String>, v: String) { ownerFilter.value = v }

private fun readShowDone(showDone: MutableState<Boolean>): Boolean = showDone.value

private fun writeShowDone(showDone: MutableState<Boolean>, v: Boolean) {
    showDone.value = v
}

internal fun readEditing(editing: MutableState<Todo?>): Todo? = editing.value
internal fun writeEditing(editing: MutableState<Todo?>, v: Todo?) { editing.value = v }

private fun readCreating(creating: MutableState<Boolean>): Boolean = creating.value

internal fun writeCreating(creating: MutableState<Boolean>, v: Boolean) {
    creating.value = v
}

private fun readSaving(saving: MutableState<Boolean>): Boolean = saving.value

internal fun writeSaving(saving: MutableState<Boolean>, v: Boolean) {
    saving.value = v
}

/**
 * Takes the new value first and the state second, the reverse of writeRange's order; for example,
 * rangeSetter(7, range) leaves range.value at 7.
 */
private val rangeSetter = { v: Int, range: MutableState<Int> -> writeRange(range, v) }

private val ownerFilterSetter =
    { v: String, ownerFilter: MutableState<String> -> writeOwnerFilter(ownerFilter, v) }

// Marks the screen as saving and stores the draft in the background.
private fun onSave(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    context: Context,
    editing: MutableState<Todo?>,
    creating: MutableState<Boolean>,
    error: MutableState<String?>,
    draft: TodoDraft
) {
    // Set on the calling thread before launching, so saving is already true when onSave returns,
    // even if the coroutine has not started yet.
    writeSaving(saving, true)
    // The save is tied to this scope's lifetime, so cancelling the scope cancels the save.
    scope.launch {
        SaveTodoAction(draft, context, editing, creating, error, saving)()
    }
}

/*
 * Sets a to-do's due date to today plus some days while keeping its clock time, through per-field
 * aliases that read and write a Compose MutableState's value.
 */
// State accessors for the to-do edit dialog's fields, and a helper that moves the due date by whole days.
// 快捷按钮：今天 + offset 天，保留原有的时分（没有截止时间时默认 9:00）
private fun quickDay(dueMs: MutableState<Long?>, offsetDays: Int) {
    val now = dueMs.dueMs ?: TimeUtil.withTime(TimeUtil.todayStart(), 9, 0)
    val h = TimeUtil.hourOf(now)
    val m = TimeUtil.minuteOf(now)
    // Counts from today's start, not the old due date, so offset 1 on a due time of 14:30 three
    // days ahead gives tomorrow 14:30; the Long constant keeps the multiplication in Long.
    dueMs.dueMs = TimeUtil.withTime(TimeUtil.todayStart() + offsetDays * TimeUtil.DAY_MS, h, m)
}

private var MutableState<String>.text: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.owner: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.customer: String
    get() = value
    set(v) { value = v }
private var MutableState<Int>.priority: Int
    get() = value
    set(v) { value = v }
private var MutableState<Int>.remind: Int
    get() = value
    set(v) { value = v }
/**
 * A null value means no due time, which quickDay replaces with 9:00.
 */
private var MutableState<Long?>.dueMs: Long?
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.showDate: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.showTime: Boolean
    get() = value
    set(v) { value = v }

/*
 * Draws one to-do row that can be swiped away, with a priority stripe, a round completion toggle,
 * the task text, a line of metadata tags, and edit and delete buttons. The row handles no state
 * itself: every action goes back to the caller through the onToggle, onOpen, onEdit and onDelete
 * callbacks, and only the swipe position is remembered locally.
 */
// ===================== 任务清单（手机风格：可勾选、可编辑）=====================

@Composable
private fun TodoRow(todo: Todo, onToggle: () -> Unit, onOpen: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit) {
    // 仅允许从右向左滑动删除
    val swipe = rememberSwipeToDismissBoxState(confirmValueChange = {
        if (it == SwipeToDismissBoxValue.EndToStart) { onDelete(); true } else false
    })
    SwipeToDismissBox(state = swipe, enableDismissFromStartToEnd = false,
        backgroundContent = {
            Box(Modifier.fillMaxSize().background(Ink.red.copy(alpha = 0.15f)), contentAlignment = Alignment.CenterEnd) {
                Text("删除", color = Ink.red, modifier = Modifier.padding(end = 18.dp))
            }
        }) {
        Row(
            Modifier.fillMaxWidth().background(Ink.panel, RoundedCornerShape(14.dp))
                .border(1.dp, Ink.line, RoundedCornerShape(14.dp))
                .clickable { onOpen() }
                .padding(start = 0.dp, end = 4.dp, top = 11.dp, bottom = 11.dp),
            verticalAlignment = Alignment.Top
        ) {
            // 左侧优先级色条
            Box(Modifier.width(3.dp).height(40.dp).background(priorityColor(todo.priority)))
            Spacer(Modifier.width(9.dp))
            Box(
                modifier = Modifier.padding(top = 1.dp).size(20.dp).background(
                    if (todo.done) Color(0x1F2BD67B) else Color.Transparent, CircleShape
                ).border(1.5.dp, if (todo.done) Ink.green else Color(0xFF4A586E), CircleShape)
                    .clickable { onToggle() },
                contentAlignment = Alignment.Center
            ) {
                if (todo.done) Icon(Icons.Filled.Check, "已完成", tint = Ink.green, modifier = Modifier.size(13.dp))
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Completed tasks are dimmed and struck through, so their done state shows even
                // without the check circle.
                Text(todo.text, fontSize = 13.5.sp, lineHeight = 20.sp, color = if (todo.done) Color(0xFF6B7A90) else Ink.text,
                    textDecoration = if (todo.done) TextDecoration.LineThrough else null)
                Spacer(Modifier.height(5.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // due is compared with System.currentTimeMillis, so it is an epoch-millisecond
                    // value, or null when dueAt does not parse. The label appears if either the
                    // parsed time or the free-text due exists. It turns red only for unfinished
                    // tasks whose parsed time has passed. For example, a free-text due with no
                    // parsable dueAt is never shown as overdue.
                    val due = TimeUtil.parseAt(todo.dueAt)
                    if (due != null || todo.due.isNotBlank()) {
                        val overdue = !todo.done && due != null && due < System.currentTimeMillis()
                        Text(TimeUtil.dueLabel(todo.dueAt, todo.due), fontSize = 10.5.sp,
                            color = if (overdue) Color(0xFFFF6B78) else Color(0xFF93A0B4))
                    }
                    if (todo.owner.isNotBlank()) Text(todo.owner, fontSize = 10.5.sp, color = Color(0xFF93A0B4))
                    if (todo.customer.isNotBlank()) Text(todo.customer, fontSize = 10.5.sp, color = Ink.faint)
                    // The tag colour is picked by matching the label text itself, so it depends on
                    // the exact strings sourceLabel returns. Any other label falls back to
                    // Ink.dim.
                    Text(sourceLabel(todo), fontSize = 9.5.sp, color = when (sourceLabel(todo)) {
                        "AI 生成" -> Color(0xFF5BE0A0); "录音" -> Color(0xFF7FB0FF); else -> Ink.dim
                    })
                    if (todo.priority > 0) Text(PRIORITY_LABELS[todo.priority], fontSize = 9.5.sp, color = priorityColor(todo.priority))
                    // The alarm tag needs both a non-negative remindMin and a non-blank dueAt, so
                    // a negative remindMin marks a task with no reminder.
                    if (todo.remindMin >= 0 && todo.dueAt.isNotBlank()) Text("闹钟", fontSize = 9.5.sp, color = Color(0xFFFFC55C))
                }
            }
            IconButton(onClick = onEdit, modifier = Modifier.size(34.dp)) { Icon(Icons.Filled.Edit, "编辑", tint = Ink.faint) }
            // Calls the same onDelete as the swipe gesture, with no confirmation step in between.
            IconButton(onClick = onDelete, modifier = Modifier.size(34.dp)) { Icon(Icons.Filled.Delete, "删除", tint = Ink.faint) }
        }
    }
}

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

    // Sends the current field values exactly as typed. The button is disabled while saving, and
    // also when the content is empty or only whitespace.
    val confirmButton: @Composable () -> Unit = {
        TextButton(
            onClick = { onSave(TodoDraft(text, owner, dueMs?.let { TimeUtil.at(it) } ?: "", priority, remind, customer)) },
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
                            dueMs?.let { TimeUtil.monthDay(it) } ?: "无截止日期",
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
                            dueMs?.let { TimeUtil.time(it) } ?: "无时间",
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
        containerColor = Ink.panel2,
        titleContentColor = Ink.text,
        textContentColor = Ink.dim,
    )

    // 官方日期选择器（弹层；选完回到编辑表单）
    if (showDate) {
        // Preselects the current deadline, or the start of today when there is none. Each opening
        // starts again from the current dueMs.
        DateDialog(dueMs ?: TimeUtil.todayStart(), onDismiss = { showDate = false }) { day ->
            // Carries over the existing hour and minute, falling back to 9:00. A deadline at 14:30
            // moved to another day stays at 14:30.
            val hh = dueMs?.let { TimeUtil.hourOf(it) } ?: 9
            val mm = dueMs?.let { TimeUtil.minuteOf(it) } ?: 0
            dueMs = TimeUtil.withTime(day, hh, mm)
        }
    }

    // 官方 24 小时时间选择器（弹层）
    if (showTime) {
        // Seeds the clock with the deadline's hour and minute, or the current time if dueMs is
        // null.
        TimeDialog(dueMs ?: System.currentTimeMillis(), onDismiss = { showTime = false }) { h, m ->
            dueMs = TimeUtil.withTime(dueMs ?: TimeUtil.todayStart(), h, m)
        }
    }
}

@Composable
fun TodosScreen(onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Used only as the LaunchedEffect key below, so each new tick value cancels any running load
     * and fetches the list again.
     */
    val tick by Refresh.tick.collectAsState()
    var todos by remember { mutableStateOf<List<Todo>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    var rangeIndex by rememberSaveable { mutableStateOf(2) }       // 0 今日,1 本周,2 全部
    var ownerFilter by rememberSaveable { mutableStateOf<String?>(null) }
    var showDone by rememberSaveable { mutableStateOf(false) }
    val editing = remember { mutableStateOf<Todo?>(null) }
    val creating = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }

    // 拉全量待办，到日待办由前端按范围过滤。
    LaunchedEffect(tick) {
        loading = true
        // A successful load clears any earlier error, including one set by a failed swipe or save,
        // and only then can the list be shown again.
        try { todos = Api.listTodos("all"); error.value = null; Reminders.scheduleTodos(context, todos) } catch (e: Exception) { error.value = e.message }
        loading = false
    }

    /**
     * Builds the owner chip row from the loaded data. Blank owners are left out because the
     * separate 未指派 chip covers them, and sorting keeps the chip order stable between reloads.
     */
    val owners = remember(todos) {
        todos.map { it.owner }.filter { it.isNotBlank() }.distinct().sorted()
    }
    val baseFiltered = remember(todos, rangeIndex, ownerFilter, showDone) {
        val start = TimeUtil.todayStart()
        val end = when (rangeIndex) {
            0 -> start + TimeUtil.DAY_MS; 1 -> start + 7 * TimeUtil.DAY_MS; else -> Long.MAX_VALUE
        }
        todos.filter { td ->
            val rangeOk = when (rangeIndex) {
                0, 1 -> TimeUtil.parseAt(td.dueAt)?.let { it in start until end } == true
                else -> true
            }
            val ownerOk = ownerFilter == null || td.owner == ownerFilter
            val doneOk = showDone || !td.done
            rangeOk && ownerOk && doneOk
        }
    }
    /**
     * Groups are rebuilt from the filtered list, so each group's count in its header reflects the
     * active filters.
     */
    val groups = remember(baseFiltered, showDone) { groupTodos(baseFiltered, showDone) }

    val notDone = todos.count { !it.done }
    val today = todos.count { td ->
        val d = TimeUtil.parseAt(td.dueAt)
        d != null && TimeUtil.startOfDay(d) == TimeUtil.todayStart() && !td.done
    }

    Box(Modifier.fillMaxSize()) {
      Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("待办", fontSize = 21.sp, fontWeight = FontWeight.Bold, color = Ink.text)
                Spacer(Modifier.height(5.dp))
                Text("$notDone 项未完成 · $today 项今天到期", fontSize = 11.5.sp, color = Ink.dim)
            }
            IconButton(onClick = { Refresh.bump() }) { Icon(Icons.Filled.Refresh, null, tint = Ink.text2, modifier = Modifier.size(19.dp)) }
        }
        Spacer(Modifier.height(8.dp))

        // 时间范围 + 显示已完成
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            listOf("今日", "本周", "全部").forEachIndexed { i, label ->
                ChoiceChip(text = label, selected = rangeIndex == i, onClick = { rangeIndex = i })
            }
            ChoiceChip(text = "含已完成", selected = showDone, onClick = { showDone = !showDone })
        }
        Spacer(Modifier.height(7.dp))

        // 责任人 chip 条
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            ChoiceChip(text = "全部负责人", selected = ownerFilter == null, onClick = { ownerFilter = null })
            ChoiceChip(text = "未指派", selected = ownerFilter == "", onClick = { ownerFilter = "" })
            owners.forEach { owner -> ChoiceChip(text = owner, selected = ownerFilter == owner, onClick = { ownerFilter = owner }) }
        }

        when {
            // The branches are checked in order, so an error message replaces the list even when
            // data is loaded. The empty-state hint shows only when loading has finished without an
            // error.
            loading && todos.isEmpty() -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Ink.blue) }
            error.value != null -> Box(Modifier.fillMaxWidth().padding(20.dp)) { Text(error.value!!, color = Ink.red, fontSize = 12.5.sp) }
            groups.isEmpty() -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                Text("这里还没有待办\n可以点右下角「新建待办」，或在记录详情里让 AI 抽出来", color = Ink.dim, fontSize = 13.sp, lineHeight = 21.sp, textAlign = TextAlign.Center)
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 12.dp, bottom = 76.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                groups.forEach { group ->
                    item(key = "head:${group.title}") { TodoGroupHeader(group) }
                    items(group.items, key = { it.id }) { todo ->
                        TodoRow(todo, ToggleDoneAction(scope, todo, error), OpenSessionAction(todo, onNavigate), EditTodoAction(todo, editing), DeleteTodoAction(scope, todo, error))
                    }
                }
            }
        }
      }

        Row(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 18.dp, bottom = 14.dp)
                .height(44.dp)
                .background(Brush.linearGradient(listOf(Color(0xFF4C8DFF), Color(0xFF2163E8))), RoundedCornerShape(22.dp))
                .clickable { creating.value = true }
                .padding(start = 13.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Add, null, tint = Color.White, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("新建待办", fontSize = 12.5.sp, color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }

    /**
     * The dialog is composed only while one of these flags is set, so its remembered field state
     * starts fresh each time it opens.
     */
    if (creating.value || editing.value != null) {
        TodoEditDialog(
            todo = editing.value,
            saving = saving.value,
            onDismiss = {
                if (!saving.value) {
                    // Both flags are cleared because either one alone keeps the dialog open.
                    creating.value = false
                    editing.value = null
                }
            },
            // The dialog closes only on success, so a failure leaves the user's input in place
            // and shows the message in the screen's error slot.
            onSave = { draft -> onSave(scope, saving, context, editing, creating, error, draft) },
        )
    }
}

// ────────────────────────────────────────────────────────────────────────
// 按到期日分组
// ────────────────────────────────────────────────────────────────────────

@Composable private fun TodoGroupHeader(group: TodoGroup) {
    // The overdue group is marked in red.
    val accent = if (group.danger) Ink.red else Ink.blue
    Row(
        Modifier.padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Box(Modifier.size(6.dp).clip(RoundedCornerShape(3.dp)).background(accent))
        Text(group.title, color = accent, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
        Text(group.items.size.toString(), color = Ink.sub, fontSize = 10.5.sp)
    }
}
