/*
 * Tests the recording home-screen widgets with no activity rule. StubRule alone sets Prefs,
 * widgets are placed through the AppWidgetManager shadow, and their views are read back. One test
 * sets each recording state in Prefs and sends a refresh. The other follows a tap through the
 * microphone permission to starting and stopping RecordService.
 */
package com.callenia.meetnote

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule
    val stub = StubRule()
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val mgr = shadowOf(AppWidgetManager.getInstance(ctx))

    @Test
    fun eachStateShowsOnThePlacedWidgets() {
        val big = mgr.createWidget(RecordWidget::class.java, R.layout.widget_record)
        val small = mgr.createWidget(RecordWidgetSmall::class.java, R.layout.widget_record_small)
        Prefs.recTitle = "周会"
        // 125 seconds shows as 02:05 in the paused label.
        Prefs.recFrozenSec = 125
        for ((state, text, icon) in listOf(
            Triple("recording", "周会", R.drawable.ic_stop), Triple("paused", "已暂停 · 02:05", R.drawable.ic_mic),
            Triple("connecting", "正在连接…", R.drawable.ic_stop), Triple("idle", "点一下开始录音", R.drawable.ic_mic),
        )) {
            Prefs.recState = state
            // The refresh is sent only to the wide provider, yet the placed big and small widgets
            // are expected to change as well.
            ctx.sendBroadcast(Intent(ctx, RecordWidgetWide::class.java).setAction(Widgets.ACTION_REFRESH))
            shadowOf(Looper.getMainLooper()).idle()
            // The state is passed as the failure message, so a failed check names the state.
            assertEquals(state, text, mgr.getViewFor(big).findViewById<TextView>(R.id.widget_state)!!.text.toString())
            for (id in listOf(big, small)) {
                val d = mgr.getViewFor(id).findViewById<ImageView>(R.id.widget_icon)!!.drawable
                assertEquals(state, icon, shadowOf(d).createdFromResId)
            }
        }
    }

    @Test
    fun tapStartsOrStopsRecordingOrOpensTheAppForThePermission() {
        val view = mgr.getViewFor(mgr.createWidget(RecordWidget::class.java, R.layout.widget_record))
        fun tap() { view.performClick(); shadowOf(Looper.getMainLooper()).idle() }
        tap()
        // Without the microphone permission, a tap opens the app with quick_record set.
        val quick = shadowOf(ctx).nextStartedActivity
        assertTrue(quick.getBooleanExtra("quick_record", false))
        // MainActivity asks for the mic first: a refusal starts nothing; a grant records, for the event if one is named.
        for ((intent, grant) in listOf(quick to false, Intent(quick).putExtra("event_id", "e1") to true)) {
            ActivityScenario.launch<MainActivity>(intent).use { sc ->
                shadowOf(Looper.getMainLooper()).idle()
                sc.onActivity { a ->
                    val req = shadowOf(a).lastRequestedPermission
                    assertTrue(Manifest.permission.RECORD_AUDIO in req.requestedPermissions)
                    if (grant) shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
                    // 0 and -1 are the values of PERMISSION_GRANTED and PERMISSION_DENIED.
                    a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { if (grant) 0 else -1 })
                }
            }
        }
        val rec = shadowOf(ctx).nextStartedService
        // Only the granted launch starts the service, with start and the event id. The refusal
        // starts nothing, so no second service start is queued.
        assertEquals("start" to "e1", rec.action to rec.getStringExtra("event_id"))
        assertNull(shadowOf(ctx).nextStartedService)
        // With the permission now held, a tap starts RecordService directly.
        tap()
        val start = shadowOf(ctx).nextStartedService
        assertEquals(RecordService::class.java.name to "start", start.component?.className to start.action)
        Prefs.recState = "recording"
        // While Prefs says recording, a tap asks the service to stop.
        tap()
        assertEquals("stop", shadowOf(ctx).nextStartedService.action)
    }
}
