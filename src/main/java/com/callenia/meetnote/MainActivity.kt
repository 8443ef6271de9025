/*
 * Turns quick-record and tab extras from launch and new intents into Compose state that is passed
 * to MeetNoteApp. consume writes the fields that setContent reads, so each new intent recomposes
 * the UI. The app's done callbacks reset those fields to their defaults, so each request acts only
 * once.
 */
package com.callenia.meetnote

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {

    // Compose-observed so the UI reacts to intents arriving via onNewIntent
    // as well as the initial launch intent
    private var quickRecord by mutableStateOf(false)
    private var startTab by mutableStateOf(0)
    private var recordEventId by mutableStateOf("")
    private var recordEventTitle by mutableStateOf("")

    companion object {
        const val EXTRA_QUICK_RECORD = "quick_record"
        const val EXTRA_TAB = "tab"
        const val EXTRA_EVENT_ID = "event_id"
        const val EXTRA_EVENT_TITLE = "event_title"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        consume(intent)
        setContent {
            MeetNoteApp(
                quickRecord = quickRecord,
                onQuickDone = {
                    quickRecord = false
                    recordEventId = ""
                    recordEventTitle = ""
                },
                startTab = startTab,
                onStartTabDone = { startTab = 0 },
                recordEventId = recordEventId,
                recordEventTitle = recordEventTitle,
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updating the stored intent keeps getIntent in line with the one just consumed.
        setIntent(intent)
        consume(intent)
    }

    private fun consume(intent: Intent?) {
        if (intent == null) return
        if (intent.getBooleanExtra(EXTRA_QUICK_RECORD, false)) {
            quickRecord = true
            recordEventId = intent.getStringExtra(EXTRA_EVENT_ID) ?: ""
            recordEventTitle = intent.getStringExtra(EXTRA_EVENT_TITLE) ?: ""
            // Removing the flag means that consuming this same intent object again does not
            // restart a quick recording.
            intent.removeExtra(EXTRA_QUICK_RECORD)
        }
        // A tab extra of 0 cannot be told apart from a missing one. For example, tab=2 sets
        // startTab to 2, but tab=0 leaves the current value.
        val t = intent.getIntExtra(EXTRA_TAB, 0)
        if (t != 0) {
            startTab = t
            intent.removeExtra(EXTRA_TAB)
        }
    }
}
