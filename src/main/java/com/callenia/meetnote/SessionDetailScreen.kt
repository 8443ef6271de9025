/*
 * One session's detail, shown in place of the tabs: title, date and duration, the linked events
 * with a picker, a play/pause control over the session audio, and the sections 原文 (segments,
 * the one under the player's position highlighted, a tap plays from it), 纪要 (generate with a
 * template and a requirement) and 待办 (the session's to-dos, AI extraction). Delete asks first.
 */
package com.callenia.meetnote

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reloads the detail whenever reload is increased. The player, its polled position and the section
 * index are shared by the header, the player row and the segment list. Actions write their
 * failures into the error holder shown under the title.
 */
@Composable
fun SessionDetailScreen(sessionId: String, openMinutes: Boolean, templates: List<Template>, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is a counter: increasing it restarts the load effect below.
    val reload = remember { mutableStateOf(0) }
    // Section 0 is 原文, 1 is 纪要 and 2 is 待办. openMinutes makes the screen open on 纪要.
    val section = remember { mutableStateOf(if (openMinutes) 1 else 0) }
    val generating = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var detail by remember { mutableStateOf<SessionDetail?>(null) }
    // Keyed on the session id and the reload counter. A failed load sets the error but keeps the
    // last detail on screen.
    LaunchedEffect(sessionId, reload.value) {
        try { detail = Api.sessionDetail(sessionId); error.value = null } catch (e: Exception) { error.value = e.message }
    }

    // A new player is built only when the session id changes.
    val player = remember(sessionId) { AudioPlayer(context, Api.audioUrl(sessionId)) }
    val position = remember { mutableStateOf(0) }
    val playing = remember { mutableStateOf(false) }
    val playerError = remember { mutableStateOf<String?>(null) }
    // Runs again whenever the player is replaced, and disposes the old player's effect at that
    // point or when the screen leaves composition.
    DisposableEffect(player) {
        // Setting playing to false on error or completion also ends the polling loop below.
        player.onError = { playerError.value = it; playing.value = false }
        player.onCompletion = { playing.value = false }
        PlayerDisposable(player)
    }
    // 播放中轮询进度，用来高亮当前句
    LaunchedEffect(playing.value) {
        // Polls every 300 ms. When playing turns false, the effect is cancelled or its loop exits,
        // and position keeps its last value, so the highlight stays where playback stopped.
        while (playing.value) { position.value = player.positionMs(); delay(300) }
    }

    val d = detail
    // Rebuilt when the detail's template id changes. An empty or missing id falls back to the
    // default template from Prefs.
    val template = remember(d?.templateId) { mutableStateOf(d?.templateId?.ifEmpty { null } ?: Prefs.defaultTemplateId) }
    var requirement by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(horizontal = 14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Ink.text) }
            Text(d?.title ?: "", Modifier.weight(1f), color = Ink.text, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, "删除", tint = Ink.faint) }
        }
        error.value?.let { Text(it, color = Ink.red, fontSize = 12.sp) }
        // The rest needs the detail, so until it loads only the top bar and any error appear.
        if (d == null) return@Column
        // An unparseable creation time is shown as the raw text.
        val at = TimeUtil.parseAt(d.createdAt)?.let { TimeUtil.date(it) + " " + TimeUtil.time(it) } ?: d.createdAt
        Text("$at · 时长 ${durationText(d.durationSec)} · ${d.segments.size} 段", color = Ink.dim, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Linked event titles are joined with 、, and 无 shows when there are none.
            Text("日程：" + d.events.joinToString("、") { it.title }.ifEmpty { "无" }, Modifier.weight(1f), color = Ink.dim, fontSize = 12.sp)
            TextButton(onClick = { picking = true }) { Text("关联日程", color = Ink.blue, fontSize = 12.sp) }
        }
        // The player row appears only when the session has audio.
        if (d.hasAudio) Row(verticalAlignment = Alignment.CenterVertically) {
            // The play/pause state is flipped after the player call, and the previous player error
            // is cleared on play.
            IconButton(onClick = {
                if (playing.value) player.pause() else { player.play(); playerError.value = null }
                playing.value = !playing.value
            }) {
                Icon(if (playing.value) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (playing.value) "暂停" else "播放", tint = Ink.blue)
            }
            // The position is in milliseconds, while durationText takes seconds, hence the
            // division by 1000.0.
            Text("${durationText(position.value / 1000.0)} / ${durationText(d.durationSec)}", color = Ink.dim, fontSize = 12.sp)
            playerError.value?.let { Text("  $it", color = Ink.red, fontSize = 11.sp) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            listOf("原文", "纪要", "待办").forEachIndexed { i, label -> ChoiceChip(label, section.value == i) { section.value = i } }
        }
        Spacer(Modifier.height(8.dp))
        if (section.value == 0) {
            if (d.segments.isEmpty()) Text("还没有转写内容", color = Ink.dim, fontSize = 13.sp)
            // 当前句：起点不晚于播放位置的最后一句（未播放过时不高亮）
            val active = if (playing.value || position.value > 0) d.segments.indexOfLast { it.beginMs in 0..position.value } else -1
            LazyColumn(Modifier.weight(1f)) {
                items(d.segments.size, contentType = ItemContentType(DefaultContentType, d.segments)) {
                    DetailSegmentItem(d, active, player, position, playing, playerError)(this, it)
                }
            }
            // Returns early so that the 纪要 and 待办 column is not composed on the 原文 tab.
            return@Column
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (section.value == 1) {
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Picking a template only changes the local choice. It is sent with the next
                    // generate request.
                    templates.forEach { t -> ChoiceChip(t.name, template.value == t.id) { template.value = t.id } }
                }
                OutlinedTextField(requirement, { requirement = it }, Modifier.fillMaxWidth(), label = { Text("补充要求（可选）") }, colors = fieldColors())
                // The MutableState holders themselves are passed, not their values, so the call
                // can update the generating flag, section, reload counter and error on this
                // screen.
                Button(
                    onClick = { scope.launch { generateMinutesAndReload(sessionId, template.value, requirement, generating, section, reload, error) } },
                    enabled = !generating.value, colors = ButtonDefaults.buttonColors(containerColor = Ink.blue)
                ) { Text(if (generating.value) "生成中…" else if (d.minutes == null) "生成纪要" else "重新生成") }
                // Replaces the 'T' in the timestamp with a space for display.
                d.minutesAt?.let { Text("生成于 " + it.replace('T', ' '), color = Ink.faint, fontSize = 11.sp) }
                Text(d.minutes ?: "还没有纪要", color = if (d.minutes == null) Ink.dim else Ink.text, fontSize = 13.sp, lineHeight = 21.sp)
            } else {
                Button(
                    onClick = {
                        scope.launch {
                            // A successful extraction reloads this detail and also bumps Refresh
                            // so the other screens reload. A failure only sets the error text.
                            try { Api.generateTodos(sessionId); reload.value++; Refresh.bump() } catch (e: Exception) { error.value = e.message }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Ink.blue)
                ) { Text("AI 抽取待办") }
                // A ✓ marks done to-dos, and the owner is added in parentheses when set.
                if (d.todos.isEmpty()) Text("这场会议还没有待办", color = Ink.dim, fontSize = 13.sp)
                d.todos.forEach {
                    Text((if (it.done) "✓ " else "• ") + it.text + (if (it.owner.isBlank()) "" else "（${it.owner}）"), color = Ink.text, fontSize = 13.sp, lineHeight = 20.sp)
                }
            }
        }
    }

    // The callback bumps Refresh before leaving, so the list the user returns to reloads. Failures
    // go to the error holder.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        title = { Text("删除这条记录？") },
        text = { Text("录音、转写、纪要和它的待办都会删掉，不能恢复。") },
        confirmButton = {
            TextButton(onClick = {
                confirmDelete = false
                scope.launch { deleteSessionAndBack(sessionId, { Refresh.bump(); onBack() }, error) }
            }) { Text("删除", color = Ink.red) }
        },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
        containerColor = Ink.panel, titleContentColor = Ink.text, textContentColor = Ink.dim,
    )
    // Requires a loaded detail, because the linked state and the new id list are both built from
    // d.
    if (picking && d != null) {
        // Remembered inside the if, so the list is dropped when the dialog closes and fetched
        // again the next time it opens.
        var events by remember { mutableStateOf<List<EventItem>>(emptyList()) }
        AlertDialog(
            onDismissRequest = { picking = false },
            title = { Text("关联日程") },
            text = {
                // Loaded from the dialog's own content, so the list cannot arrive before it is shown.
                LaunchedEffect(Unit) { try { events = Api.listEvents() } catch (e: Exception) { error.value = e.message } }
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // An empty list means no events exist, or the load is still running, or it
                    // failed.
                    if (events.isEmpty()) Text("还没有日程", color = Ink.dim)
                    // 点一行即关联或取消关联，服务器回的关联列表直接更新页面
                    events.forEach { e ->
                        val linked = d.events.any { it.id == e.id }
                        // Each tap sends the full new list of linked ids: the current ids without
                        // this event when it is linked, or with it added when it is not.
                        Row(Modifier.fillMaxWidth().clickable {
                            val ids = d.events.map { it.id }.let { if (linked) it - e.id else it + e.id }
                            scope.launch {
                                // The server's returned list replaces the detail's events, which
                                // updates the checkboxes and the header line. A failure sets the
                                // error and leaves the links as they were.
                                try { detail = d.copy(events = Api.setSessionEvents(sessionId, ids)) } catch (ex: Exception) { error.value = ex.message }
                            }
                        }, verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox only displays the state, because it has no change
                            // handler and the row's click does the toggling.
                            Checkbox(linked, null)
                            // Replaces the 'T' in the start timestamp with a space for display.
                            Text(e.title + "  " + e.startAt.replace('T', ' '), color = Ink.text, fontSize = 13.sp)
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { picking = false }) { Text("完成") } },
            containerColor = Ink.panel, titleContentColor = Ink.text,
        )
    }
}
