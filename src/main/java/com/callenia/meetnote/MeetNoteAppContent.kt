/*
 * Fills the scaffold's padded area with one screen chosen by the tab index held in shared state.
 * Each screen gets values read from hoisted MutableState objects plus callbacks that write back
 * into them, so selection, navigation and settings changes all flow through those states.
 * Navigation callbacks only set the detail id and minutes flag; this function never reads them
 * itself.
 */
package com.callenia.meetnote

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Scaffold body of the main app: shows the screen of the selected tab.
@Composable
internal fun MeetNoteAppContent(
    padding: PaddingValues,
    title: MutableState<String>,
    templateId: MutableState<String>,
    captureInternal: MutableState<Boolean>,
    launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    tab: MutableState<Int>,
    projectionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    detailOpenMinutes: MutableState<Boolean>,
    detailId: MutableState<String>,
    recordEventTitle: String,
    micGranted: MutableState<Boolean>,
    templates: MutableState<List<Template>>,
    pendingEventId: MutableState<String>,
) {
    // The scaffold padding is applied here so every tab's screen sits inside the same bounds.
    Box(Modifier
        .fillMaxSize()
        .padding(padding)) {
        // Tabs 0 to 3 have explicit screens; any other value, such as 4, falls through to
        // settings.
        when (tab.value) {
            0 -> RecordScreen(
                title = title.value, onTitleChange = { title.value = it }, hasMicPermission = micGranted.value,
                templates = templates.value, selectedTemplateId = templateId.value,
                onTemplateChange = { templateId.value = it; Prefs.defaultTemplateId = it },
                captureInternal = captureInternal.value,
                onCaptureChange = { captureInternal.value = it; Prefs.captureInternal = it },
                onRequestPermission = { launcher.launch(requiredPermissions()) },
                onStart = { startRecording(context, projectionLauncher, tab, templateId, captureInternal, pendingEventId, title, "") },
                onStop = { RecordService.stop(context) },
                onPause = { RecordService.pause(context) },
                onResume = { RecordService.resume(context) },
                onNavigate = { id, openMin -> detailOpenMinutes.value = openMin; detailId.value = id },
                pendingEventTitle = recordEventTitle,
                onNavigateTodos = { tab.value = 2 },
                onNavigateSchedule = { tab.value = 3 },
            )
            // List screens always open details with the minutes flag cleared, whereas the record
            // screen passes its own flag.
            1 -> HistoryScreen(onNavigate = { id -> detailOpenMinutes.value = false; detailId.value = id })
            2 -> TodosScreen(onNavigate = { id -> detailOpenMinutes.value = false; detailId.value = id })
            3 -> ScheduleScreen(onNavigate = { id -> detailOpenMinutes.value = false; detailId.value = id })
            else -> SettingsScreen(templates.value) { templates.value = it }
        }
    }
}
