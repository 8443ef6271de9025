/*
 * Draws one to-do row that can be swiped away, with a priority stripe, a round completion toggle,
 * the task text, a line of metadata tags, and edit and delete buttons. The row handles no state
 * itself: every action goes back to the caller through the onToggle, onOpen, onEdit and onDelete
 * callbacks, and only the swipe position is remembered locally.
 */
package com.callenia.meetnote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PRIORITY_LABELS = listOf("无", "低", "中", "高")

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
