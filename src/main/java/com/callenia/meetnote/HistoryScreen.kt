/*
 * The 档案盒 tab: the server's sessions, newest first, under one header per day of created_at.
 * A tap on a row opens that session's detail through onNavigate; Refresh.tick reloads the list.
 */
package com.callenia.meetnote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** 时长，例如 65.0 → "1:05" */
fun durationText(sec: Double): String = String.format(Locale.CHINA, "%d:%02d", sec.toInt() / 60, sec.toInt() % 60)

@Composable
fun HistoryScreen(onNavigate: (String) -> Unit) {
    val tick by Refresh.tick.collectAsState()
    // null until the first load answers
    var sessions by remember { mutableStateOf<List<SessionSummary>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(tick) {
        try { sessions = Api.listSessions().sortedByDescending { it.createdAt }; error = null } catch (e: Exception) { error = e.message }
    }
    // 按天分组：日期串 yyyy-MM-dd 作组头，后面跟当天的记录
    val rows = remember(sessions) {
        sessions.orEmpty().groupBy { it.createdAt.take(10) }.flatMap { (day, list) -> listOf<Any>(day) + list }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("档案盒", Modifier.weight(1f), fontSize = 21.sp, fontWeight = FontWeight.Bold, color = Ink.text)
            IconButton(onClick = { Refresh.bump() }) { Icon(Icons.Filled.Refresh, "刷新", tint = Ink.text2, modifier = Modifier.size(19.dp)) }
        }
        when {
            error != null -> Text(error!!, Modifier.padding(20.dp), color = Ink.red, fontSize = 12.5.sp)
            sessions == null -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(40.dp), color = Ink.blue)
            rows.isEmpty() -> Text("还没有录音\n在「录制」页开始第一场会议", Modifier.padding(40.dp), color = Ink.dim, fontSize = 13.sp, lineHeight = 21.sp)
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(rows.size, key = ItemKey({ (it as? SessionSummary)?.id ?: it!! }, rows), contentType = ItemContentType(HistoryContentType, rows)) { i ->
                    when (val r = rows[i]) {
                        is SessionSummary -> SessionRow(r, OpenSessionAction(onNavigate, r))
                        else -> HistoryDayHeader(r as String)(this)
                    }
                }
            }
        }
    }
}

@Composable
private fun SessionRow(s: SessionSummary, onOpen: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Ink.panel, RoundedCornerShape(12.dp)).clickable(onClick = onOpen)
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Text(s.title, color = Ink.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        val time = TimeUtil.parseAt(s.createdAt)?.let(TimeUtil::time) ?: ""
        Text(
            "$time · ${durationText(s.durationSec)} · ${s.segmentCount} 段 · ${if (s.hasMinutes) "有纪要" else "无纪要"}",
            color = Ink.dim, fontSize = 11.5.sp
        )
    }
}
