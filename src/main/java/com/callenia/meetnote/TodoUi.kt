/*
 * Builds the small pieces of the to-do screen: a selectable chip, a color for each priority, a
 * label for where a to-do came from, and the grouping of to-dos by due date. groupTodos reads the
 * clock once, puts each item into one bucket, sorts the dated buckets and returns only the
 * non-empty groups in a fixed order. All colors come from Ink.
 */
package com.callenia.meetnote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    val tomorrowStart = todayStart + 86400000L
    val afterTomorrowStart = tomorrowStart + 86400000L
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
