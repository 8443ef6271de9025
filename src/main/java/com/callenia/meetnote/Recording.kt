package com.callenia.meetnote

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Placeholder declarations: the recording issue fills them.
fun requiredPermissions(): Array<String> = arrayOf(android.Manifest.permission.RECORD_AUDIO)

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
    RecordService.start(context, eventId)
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
    androidx.compose.material3.Text("录制", color = Ink.text)
}
