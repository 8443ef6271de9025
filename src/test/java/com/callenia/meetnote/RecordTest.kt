/*
 * Robolectric tests of recording: starting, pausing, resuming and ending from the record tab, and
 * a quick recording for an event started by intent extras. The mic rule grants the permission and
 * feeds a generated tone before the app starts. Each service intent the app sends is run by hand
 * through deliver, and after each test the service must stop itself.
 */
package com.callenia.meetnote

import android.Manifest
import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class RecordTest {
    private val stub = StubRule()
    private val app = appRule()

    /** Mic granted before the app starts; the mic hears a 440 Hz tone, ten times faster than real time. */
    private val mic = object : ExternalResource() {
        override fun before() {
            shadowOf(ctx()).grantPermissions(Manifest.permission.RECORD_AUDIO)
            ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
                // Sample counter kept across reads, so the tone continues smoothly from one read
                // to the next.
                var t = 0
                override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                    // A 10 ms pause per read paces the data the recorder receives.
                    Thread.sleep(10)
                    // 440 Hz at 16000 samples per second with amplitude 8000, well inside the
                    // Short range.
                    for (i in 0 until n) a[off + i] = (8000 * sin(2 * PI * 440 * t++ / 16000)).toInt().toShort()
                    return n
                }
            })
        }
    }

    @get:Rule
    val rules = chain(stub, RuleChain.outerRule(mic).around(app))

    private fun ctx() = ApplicationProvider.getApplicationContext<Application>()
    private var svc: ServiceController<RecordService>? = null

    /** Runs the service intent the app just sent, as the system would. */
    private fun deliver() {
        val i = shadowOf(ctx()).nextStartedService
        // The first delivery builds and creates the service; later ones reuse the same controller,
        // running startCommand with each new intent.
        svc = (svc ?: Robolectric.buildService(RecordService::class.java, i).create()).withIntent(i).startCommand(0, 0)
    }

    /** The recording service has stopped, so none of its work runs into the next test. */
    @After
    fun serviceStopped() {
        // Waits up to 10 s for the service to stop itself.
        svc?.let { s -> app.waitUntil(10_000) { shadowOf(s.get()).isStoppedBySelf } }
    }

    @Test
    fun recordPauseResumeStopThenTheSessionIsOnTheServer() {
        app.waitForText("通用纪要")
        app.onNodeWithText("通用纪要").performClick()
        app.onNode(hasSetTextAction()).performTextInput("周会")
        // Each state-changing button sends a service intent that only runs once it is delivered.
        app.onNodeWithText("开始录音").performClick(); deliver()
        app.waitForText("平均音量", substring = true)
        app.onNodeWithText("暂停").performClick(); deliver()
        assertEquals("paused", Prefs.recState)
        val s = stub.store.sessions.values.single()
        // The server side reaches the paused status asynchronously, so the test waits for it.
        app.waitUntil { s.status == "paused" }
        val before = s.audio.size()
        app.onNodeWithText("继续").performClick(); deliver()
        assertEquals("recording", Prefs.recState)
        // The audio on the server must grow after resuming, showing the upload goes on.
        app.waitUntil { s.audio.size() > before }
        app.onNodeWithText("结束").performClick(); deliver()
        app.waitForText("查看原文")
        assertEquals("idle", Prefs.recState)
        // The title is the typed text, t1 is the stub's id for the chosen 通用纪要 template, and done
        // is the final status.
        assertEquals(listOf("周会", "t1", "done"), listOf(s.title, s.templateId, s.status))
        assertTrue(s.segments.isNotEmpty())
    }

    @Test
    fun quickRecordForAnEventStartsAtOnceAndLinksTheSession() {
        val ev = stub.store.addEvent(JSONObject().put("title", "周例会").put("start_at", "2025-01-06T10:00:00")).id
        // Flips the record tab's only toggleable control; the consent request below follows from
        // it.
        app.onNode(isToggleable()).performClick()
        // Leaves the record tab, so it is the intent, not the current screen, that has to start
        // the recording.
        app.onNode(hasText("设置") and isSelectable()).performClick()
        app.newIntent(mainIntent().putExtra("quick_record", true).putExtra("event_id", ev).putExtra("event_title", "周例会"))
        // Internal audio asks the capture consent first; a refusal records the mic alone, still for the event.
        app.waitForIdle()
        // The capture consent request is the next activity started for a result.
        val consent = shadowOf(app.activity).nextStartedActivityForResult
        // Refusing it with RESULT_CANCELED still lets the recording start, with the mic alone.
        shadowOf(app.activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        deliver()
        app.waitUntil(10_000) { RecorderState.status.value == RecorderState.Status.RECORDING }
        app.waitForText("为日程「周例会」录音")
        app.onNodeWithText("结束").performClick(); deliver()
        app.waitUntil(10_000) { stub.store.links.isNotEmpty() }
        // The recorded link pairs the event with the session that was recorded.
        assertEquals(listOf(ev to RecorderState.sessionId.value), stub.store.links)
    }
}
