/*
 * Drives the schedule screen through Compose semantics under Robolectric, against the in-process
 * server that StubRule starts. Each test then checks the screen, that server's store, or the
 * Android shadows for alarms, notifications and started activities. The chained rules bring the
 * server up and point Prefs at it before the activity launches, so the first load already reaches
 * it. Dates are built from today's start plus whole days, so the expected labels and stored dates
 * hold on whatever day the tests run.
 */
package com.callenia.meetnote

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val stub = StubRule()
    private val app = appRule()

    /**
     * Only this chain is a rule. stub is the outer rule, so its before() runs first and its
     * after() runs last, around the activity's whole life.
     */
    @get:Rule
    val rules = chain(stub, app)

    private fun tab(label: String) = app.onNode(hasText(label) and isSelectable()).performClick()
    private fun seen(text: String) = app.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun tap(text: String) = app.onNodeWithText(text).performClick()
    /** Taps a control in the editor's scrolling form. */
    private fun chip(text: String) = app.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * day(k) gives the on-screen full-day label and date(k) the stored date string for the day k
     * days after today. For k = 7, both name the same weekday next week.
     */
    private fun day(k: Int) = TimeUtil.fullDay(TimeUtil.todayStart() + k * TimeUtil.DAY_MS)
    private fun date(k: Int) = TimeUtil.date(TimeUtil.todayStart() + k * TimeUtil.DAY_MS)
    /**
     * Picks the i-th node with that content description in semantics order, so index 0 is the
     * topmost shown occurrence.
     */
    private fun button(desc: String, i: Int) = app.onAllNodesWithContentDescription(desc)[i].performClick()

    /** Edits the i-th shown occurrence's title and answers the scope question. */
    private fun retitle(i: Int, title: String, scope: String) {
        button("编辑", i)
        app.waitForText("编辑日程")
        app.onAllNodes(hasSetTextAction())[0].performTextReplacement(title)
        // Saving an occurrence of a repeating event asks for a scope before it applies, so the
        // scope button is tapped right after save.
        tap("保存"); tap(scope)
        app.waitForText(title)
    }

    @Test
    fun weeklyEventCreatedThenEditedAndDeletedByScope() {
        stub.store.addConfigItem("org", "甲公司")
        tab("模板")
        app.waitForText("没有日程", substring = true)
        tap("新建日程")
        app.waitForText("甲公司")
        app.onAllNodes(hasSetTextAction())[0].performTextInput("周会")
        // Picks the org chip, the weekly repeat and the until-date option. Confirming the picker
        // as it opens leaves an until date 28 days ahead, as asserted below.
        chip("甲公司"); chip("每周"); chip("截止日期")
        tap("确定"); tap("保存")
        app.waitForText("周会")
        // single() also proves that exactly one event was stored. e is the store's own object, so
        // later assertions see the server's later writes to it.
        val e = stub.store.events.values.single()
        assertEquals(date(28) to "甲公司", e.repeatUntil to e.org)
        val list = app.onNode(hasScrollToNodeAction())
        // Scrolling to k = 0, 7, 14, 21 and 28 fails if any weekly occurrence is missing, so the
        // until day itself is proven to be included. Scrolling back to the top makes the
        // index-based buttons below count from today.
        for (k in 0..28 step 7) list.performScrollToNode(hasText(day(k)))
        list.performScrollToIndex(0)

        // Changing only the day-7 occurrence adds its date to the series' exceptions and stores it
        // as a separate event, so the store then holds two.
        retitle(1, "周会改", "仅此次")
        assertEquals(listOf(date(7)), e.exceptions)
        assertEquals(2, stub.store.events.size)
        retitle(0, "周会全", "全部")
        // Changing the whole series retitles it while its start stays at today 09:00. The
        // split-off occurrence keeps its own title.
        assertEquals("周会全" to TimeUtil.at(TimeUtil.withTime(TimeUtil.todayStart(), 9, 0)), e.title to e.startAt)
        assertTrue(seen("周会改"))

        button("删除", 0); tap("仅此次")
        app.waitUntil { !seen(day(0)) }
        // Deleting only today's occurrence appends today's date after the earlier exception, and
        // the series itself stays.
        assertEquals(listOf(date(7), date(0)), e.exceptions)
    }

    @Test
    fun linkedRecordingOpensAndErrorsShow() {
        val s = stub.store.addSession("客户会", "")
        stub.store.addEvent(JSONObject().put("title", "评审").put("start_at", TimeUtil.at(TimeUtil.todayStart() + 3_600_000)))
        tab("模板")
        app.waitForText("评审")
        app.onNodeWithContentDescription("关联录音").performClick()
        app.waitForText("客户会", substring = true)
        // The picker names each session with its month-day, which is today's because the session
        // was just created.
        tap("客户会 · " + TimeUtil.monthDay(System.currentTimeMillis())); tap("保存")
        app.waitForText("🎙 客户会")
        tap("🎙 客户会")
        app.waitUntil { !seen("新建日程") && (seen(s.id) || seen("客户会")) }

        tab("录制"); tab("模板")
        // Nothing listens on port 1 of the loopback address, so the reload that Refresh.bump
        // starts fails and the error text appears.
        Prefs.serverUrl = "http://127.0.0.1:1"
        Refresh.bump()
        app.waitForText("连不上服务器", substring = true)
    }

    @Test
    fun loadsCutShortByNewerOnesLeaveTheListShown() {
        // Config items answer slowly, so each refresh cuts the load before it short in its last calls.
        stub.slow("/api/config-items")
        stub.store.addEvent(JSONObject().put("title", "评审").put("start_at", TimeUtil.at(TimeUtil.todayStart() + 3_600_000)))
        tab("模板")
        app.waitForText("评审")
        // The two bumps, with an idle between them, start a second load while the first is still
        // waiting on the delayed config items. The sleep outlasts both delays before the list is
        // checked.
        Refresh.bump(); app.waitForIdle(); Refresh.bump()
        Thread.sleep(1_500); app.waitForIdle()
        assertTrue(seen("评审"))
    }

    @Test
    fun remindersFireOnceWithTheirActions() {
        val ctx = app.activity
        val now = System.currentTimeMillis()
        val todo = stub.store.addTodo("交报告", "", TimeUtil.at(now + 7_200_000), 0, 30, "", "", "manual")
        stub.store.addTodo("无提醒", "", TimeUtil.at(now + 7_200_000), 0, -1, "", "", "manual")
        val ev = stub.store.addEvent(JSONObject().put("title", "例会").put("start_at", TimeUtil.at(now + 10_800_000)).put("remind_min", 10))
        tab("话题"); app.waitForText("交报告")
        tab("模板"); app.waitForText("例会")
        val am = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        app.waitUntil { am.scheduledAlarms.size == 2 }
        val at = listOf(todo.dueAt to 30, ev.startAt to 10).map { (v, m) -> TimeUtil.parseAt(v)!! - m * 60_000 }
        assertEquals(at.toSet(), am.scheduledAlarms.map { it.triggerAtTime }.toSet())

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Sends every scheduled alarm's PendingIntent, then idles the main looper so whatever they
        // start runs before the checks.
        val fire = { am.scheduledAlarms.forEach { it.operation!!.send() }; shadowOf(Looper.getMainLooper()).idle() }
        fire()
        assertEquals(2, nm.activeNotifications.size)
        fun shown(title: String): Notification = nm.activeNotifications.map { it.notification }
            .first { it.extras.getString(Notification.EXTRA_TITLE) == title }
        val t = shown("待办提醒")
        val r = shown("日程提醒")
        assertEquals(2 to 3, listOf(t, r).map { shadowOf(it.contentIntent).savedIntent.getIntExtra("tab", 0) }.let { it[0] to it[1] })
        val rec = shadowOf(r.actions[0].actionIntent).savedIntent
        assertEquals(listOf(true, ev.id, "例会"), listOf(rec.getBooleanExtra("quick_record", false), rec.getStringExtra("event_id"), rec.getStringExtra("event_title")))

        assertEquals("完成", t.actions[0].title)
        t.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        app.waitUntil(5_000) { todo.done && nm.activeNotifications.size == 1 }
        // Each reminder fires once.
        nm.cancelAll(); fire()
        assertEquals(0, nm.activeNotifications.size)
    }

    @Test
    fun exactAlarmStateRecheckedOnResume() {
        app.onNode(hasText("设置") and isSelectable()).performClick()
        app.waitForText("未开启")
        tap("去开启")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app.activity).nextStartedActivity.action)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // After the shadow grants exact alarms, passing through STARTED back to RESUMED runs
        // onResume, where the state is read again.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        app.waitForText("已开启")
    }
}
