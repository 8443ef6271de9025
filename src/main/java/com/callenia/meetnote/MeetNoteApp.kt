/*
 * The app's root: holds the states MeetNoteAppContent takes, the bottom bar, the permission and
 * screen-capture launchers, the start tab and quick-record requests from MainActivity, and the
 * session detail shown in place of the tab while detailId is set.
 */
package com.callenia.meetnote

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

@Composable
fun MeetNoteApp(
    quickRecord: Boolean,
    onQuickDone: () -> Unit,
    startTab: Int,
    onStartTabDone: () -> Unit,
    recordEventId: String,
    recordEventTitle: String,
) {
    val context = LocalContext.current
    val tab = remember { mutableStateOf(0) }
    val title = remember { mutableStateOf("") }
    val templateId = remember { mutableStateOf(Prefs.defaultTemplateId) }
    val captureInternal = remember { mutableStateOf(Prefs.captureInternal) }
    val templates = remember { mutableStateOf<List<Template>>(emptyList()) }
    val detailId = remember { mutableStateOf("") }
    val detailOpenMinutes = remember { mutableStateOf(false) }
    val pendingEventId = remember { mutableStateOf("") }
    val micGranted = remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    // The screen-capture consent's answer starts the recording; a refusal records the mic alone.
    val projectionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        RecordService.start(context, pendingEventId.value, r.data.takeIf { r.resultCode == Activity.RESULT_OK })
    }
    // A quick record that waits for the mic permission: its event id, or null when none waits.
    val quickEventId = remember { mutableStateOf<String?>(null) }
    // The quick record's event title, kept for the record screen while that recording is for an event.
    val eventTitle = remember { mutableStateOf("") }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        micGranted.value = res[Manifest.permission.RECORD_AUDIO] ?: micGranted.value
        quickEventId.value?.let { if (micGranted.value) startRecording(context, projectionLauncher, tab, templateId, captureInternal, pendingEventId, title, it) }
        quickEventId.value = null
    }

    LaunchedEffect(Unit) {
        templates.value = try { Api.templates() } catch (_: Exception) { emptyList() }
    }
    LaunchedEffect(startTab) {
        if (startTab != 0) {
            tab.value = startTab
            onStartTabDone()
        }
    }
    LaunchedEffect(quickRecord) {
        if (quickRecord) {
            eventTitle.value = recordEventTitle
            if (micGranted.value) {
                startRecording(context, projectionLauncher, tab, templateId, captureInternal, pendingEventId, title, recordEventId)
            } else {
                tab.value = 0
                quickEventId.value = recordEventId
                launcher.launch(requiredPermissions())
            }
            onQuickDone()
        }
    }
    // A tab picked in the bottom bar closes an open session detail.
    LaunchedEffect(tab.value) { detailId.value = "" }
    BackHandler(enabled = detailId.value.isNotEmpty()) { detailId.value = "" }

    Scaffold(containerColor = Ink.bg, bottomBar = { navBarContent(tab) }) { padding ->
        if (detailId.value.isNotEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding)) {
                SessionDetailScreen(
                    sessionId = detailId.value,
                    openMinutes = detailOpenMinutes.value,
                    templates = templates.value,
                    onBack = { detailId.value = "" },
                )
            }
        } else {
            MeetNoteAppContent(
                padding, title, templateId, captureInternal, launcher, context, tab, projectionLauncher,
                detailOpenMinutes, detailId, if (pendingEventId.value.isNotEmpty()) eventTitle.value else "", micGranted, templates, pendingEventId,
            )
        }
    }
}
