/*
 * The record tab: the permissions a recording needs, startRecording (remembers title and template,
 * asks for the screen-capture consent when internal audio is chosen, else starts RecordService),
 * and RecordScreen, which shows RecorderState live and offers the controls.
 */
package com.callenia.meetnote

import android.Manifest
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.meetnote.RecorderState.Status
import java.util.Locale

fun requiredPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
    else arrayOf(Manifest.permission.RECORD_AUDIO)

fun startRecording(
    context: Context,
    projectionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    tab: MutableState<Int>,
    templateId: MutableState<String>,
    captureInternal: MutableState<Boolean>,
    pendingEventId: MutableState<String>,
    title: MutableState<String>,
    eventId: String,
) {
    tab.value = 0
    Prefs.recTitle = title.value
    Prefs.defaultTemplateId = templateId.value
    pendingEventId.value = eventId
    // 内录需先取得录屏授权，授权结果（MeetNoteApp）再启动服务
    if (captureInternal.value) {
        projectionLauncher.launch(context.getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent())
    } else {
        RecordService.start(context, eventId)
    }
}

fun statusLabel(s: Status): String = when (s) {
    Status.IDLE -> "未在录音"
    Status.CONNECTING -> "正在连接…"
    Status.RECORDING -> "录音中"
    Status.PAUSED -> "已暂停"
    Status.STOPPING -> "正在结束…"
    Status.ERROR -> "出错了"
}

@Composable
fun RecordScreen(
    title: String,
    onTitleChange: (String) -> Unit,
    hasMicPermission: Boolean,
    templates: List<Template>,
    selectedTemplateId: String,
    onTemplateChange: (String) -> Unit,
    captureInternal: Boolean,
    onCaptureChange: (Boolean) -> Unit,
    onRequestPermission: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onNavigate: (String, Boolean) -> Unit,
    pendingEventTitle: String,
    onNavigateTodos: () -> Unit,
    onNavigateSchedule: () -> Unit,
) {
    val status by RecorderState.status.collectAsState()
    val seconds by RecorderState.durationSec.collectAsState()
    val level by RecorderState.amplitude.collectAsState()
    val partial by RecorderState.partial.collectAsState()
    val segments by RecorderState.segments.collectAsState()
    val sessionId by RecorderState.sessionId.collectAsState()
    val message by RecorderState.message.collectAsState()
    val reconnecting by RecorderState.reconnecting.collectAsState()
    val idle = status == Status.IDLE || status == Status.ERROR
    // 快速录音的日程标题只随意图来一次：录音期间记住它
    var eventTitle by remember { mutableStateOf("") }
    if (pendingEventTitle.isNotEmpty()) eventTitle = pendingEventTitle
    var collapsed by remember { mutableStateOf(Prefs.workbenchCollapsed) }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp)) {
        if (eventTitle.isNotEmpty() && !idle) {
            Text("为日程「$eventTitle」录音", color = Ink.blue, fontSize = 13.sp)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(statusLabel(status), color = if (status == Status.RECORDING) Ink.red else Ink.dim, fontSize = 13.sp,
                modifier = Modifier.weight(1f))
            Text(String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60), color = Ink.text,
                fontSize = 28.sp, fontFamily = FontFamily.Monospace)
        }
        LinearProgressIndicator(progress = { if (idle) 0f else level }, color = Ink.green, trackColor = Ink.line,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
        if (reconnecting) Text("连接中断，正在重连…", color = Ink.red, fontSize = 12.sp)
        else message?.let { Text(it, color = Ink.red, fontSize = 12.sp) }

        if (idle) {
            OutlinedTextField(title, onTitleChange, label = { Text("标题（可空）") }, singleLine = true,
                colors = fieldColors(), modifier = Modifier.fillMaxWidth())
            Text("纪要模板", color = Ink.dim, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp, bottom = 6.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (t in templates) ChoiceChip(t.name, t.id == selectedTemplateId) { onTemplateChange(t.id) }
            }
            Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("同时录制手机内声音", color = Ink.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Switch(captureInternal, onCaptureChange)
            }
            if (!hasMicPermission) {
                Button(onRequestPermission, Modifier.fillMaxWidth()) { Text("授予麦克风权限") }
            } else {
                Button({ eventTitle = ""; onStart() }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Ink.red)) { Text("开始录音") }
            }
            // 刚结束的录音
            if (status == Status.IDLE && sessionId != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("刚才的录音", color = Ink.dim, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    TextButton({ onNavigate(sessionId!!, false) }) { Text("查看原文", color = Ink.blue) }
                    TextButton({ onNavigate(sessionId!!, true) }) { Text("查看纪要", color = Ink.blue) }
                }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (status == Status.PAUSED) OutlinedButton(onResume, Modifier.weight(1f)) { Text("继续", color = Ink.text) }
                else OutlinedButton(onPause, Modifier.weight(1f), enabled = status == Status.RECORDING) { Text("暂停", color = Ink.text) }
                Button(onStop, Modifier.weight(1f), enabled = status != Status.STOPPING,
                    colors = ButtonDefaults.buttonColors(containerColor = Ink.red)) { Text("结束") }
            }
        }
        if (partial.isNotEmpty()) Text(partial, color = Ink.dim, fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
        for (seg in segments) {
            Row(Modifier.padding(top = 6.dp)) {
                Text(stamp(seg.beginMs), color = Ink.faint, fontSize = 10.5.sp, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.width(42.dp))
                Text(seg.text, color = Ink.text2, fontSize = 13.sp)
            }
        }

        // 工作台：去待办、日程
        Row(Modifier.fillMaxWidth().padding(top = 16.dp).background(Ink.panel, RoundedCornerShape(12.dp))
            .clickable { collapsed = !collapsed; Prefs.workbenchCollapsed = collapsed }.padding(12.dp)) {
            Text("工作台", color = Ink.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Text(if (collapsed) "展开" else "收起", color = Ink.faint, fontSize = 12.sp)
        }
        if (!collapsed) {
            Row {
                TextButton(onNavigateTodos) { Text("待办", color = Ink.blue) }
                TextButton(onNavigateSchedule) { Text("日程", color = Ink.blue) }
            }
        }
    }
}
