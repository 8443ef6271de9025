package com.callenia.meetnote

import androidx.compose.ui.test.*
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class TodoTest {
    private val stub = StubRule()
    private val app = appRule()
    private val tz = TimeZone.getDefault()

    @get:Rule
    val rules = chain(stub, app)

    @After
    fun restoreZone() = TimeZone.setDefault(tz)

    private fun open() {
        app.onNode(hasText("话题") and isSelectable()).performClick()
        app.waitForText("新建待办")
    }

    /**
     * Matches only clickable nodes, so a label that also appears as plain text is not picked. sub
     * turns on substring matching.
     */
    private fun click(text: String, sub: Boolean = false) = app.onNode(hasText(text, sub) and hasClickAction()).performClick()

    private fun field(label: String) = app.onNode(hasSetTextAction() and hasText(label))

    /**
     * Returns the given texts that are on screen, in the order they were given.
     */
    private fun shown(vararg texts: String) = texts.filter { app.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }

    /** Top of the first node with the text (a header comes before a row's date tag). */
    private fun top(text: String) = app.onAllNodes(hasText(text)).onFirst().fetchSemanticsNode().boundsInRoot.top

    private fun row(text: String) = app.onNode(hasText(text) and hasClickAction())

    @Test
    fun createEditToggleAndDelete() {
        // West of UTC, a picked day (UTC midnight) is the day before in local time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        stub.store.addTodo("滑掉我", "", "", 0, -1, "", "", "manual")
        open()
        click("新建待办")
        field("内容 *").performTextInput("写周报")
        field("负责人").performTextInput("小王")
        field("客户").performTextInput("华东")
        // The date picker's Today choice replaces the 明天 chip. In New York the picked day must
        // still come out as today, as the stored due time shows.
        click("明天")
        click("月", true)
        click("Today", true)
        click("确定")
        // The time field is found by its colon. Picking hour 14 and minute 30 gives today at
        // 14:30.
        click(":", true)
        app.onNodeWithContentDescription("14 hours").performClick()
        app.onNodeWithContentDescription("Select minutes", true).performClick()
        app.onNodeWithContentDescription("30 minutes").performClick()
        click("确定")
        for (c in listOf("高", "提前 15 分钟")) app.onNodeWithText(c).performScrollTo().performClick()
        click("保存")
        app.waitForText("闹钟")
        val due = TimeUtil.at(TimeUtil.withTime(TimeUtil.todayStart(), 14, 30))
        val t = stub.store.todos.values.first { it.text == "写周报" }
        // 高 is stored as priority 3, and the 15-minute chip as remindMin 15.
        assertEquals(listOf(due, 3, 15, "小王", "华东"), listOf(t.dueAt, t.priority, t.remindMin, t.owner, t.customer))
        row("写周报").assert(hasText("今天 14:30") and hasText("高") and hasText("闹钟") and hasText("小王"))
        // Today's header sits above the row, and the row sits above the no-due-date header.
        assert(top("今天") < top("写周报") && top("写周报") < top("没有截止时间"))
        // Two items are open: this one and the seeded 滑掉我, which has no due date.
        app.onNodeWithText("2 项未完成 · 1 项今天到期").assertExists()

        row("写周报").onChildren().filter(hasContentDescription("编辑")).onFirst().performClick()
        field("写周报").performTextReplacement("写月报")
        click("保存")
        app.waitUntil { shown("写周报").isEmpty() }
        assertEquals("写月报", t.text)

        // The row's first child toggles done. Done items drop out of the list until 含已完成 is
        // picked.
        row("写月报").onChildren().onFirst().performClick()
        app.waitUntil { t.done && shown("写月报").isEmpty() }
        click("含已完成")
        assert(top("已完成") < top("写月报"))

        row("写月报").onChildren().filter(hasContentDescription("删除")).onFirst().performClick()
        app.waitUntil { shown("写月报").isEmpty() }
        // A left swipe deletes the remaining item, after which the empty message shows.
        row("滑掉我").performTouchInput { swipeLeft() }
        app.waitUntil { stub.store.todos.isEmpty() }
        app.waitForText("这里还没有待办", true)
    }

    @Test
    fun groupsFiltersAndLinkedSession() {
        val day = TimeUtil.DAY_MS
        val t0 = TimeUtil.todayStart()
        val s = stub.store
        val session = s.addSession("周会", "")
        fun add(text: String, due: Long?, owner: String = "", sid: String = "") =
            s.addTodo(text, owner, due?.let { TimeUtil.at(it) } ?: "", 0, -1, "", sid, "manual")
        // One minute before today's start is already overdue. Because 办完 is done, six items are
        // open and only 今晨 is due today.
        add("昨晚", t0 - 60_000, "甲")
        add("今晨", t0)
        add("明晨", t0 + day, "乙")
        add("后天", t0 + 2 * day, "甲")
        add("下周", t0 + 7 * day)
        add("无期", null, sid = session.id)
        add("办完", t0 - day).done = true
        open()
        app.waitForText("无期")
        app.onNodeWithText("6 项未完成 · 1 项今天到期").assertExists()
        val order = listOf("逾期", "昨晚", "今天", "今晨", "明天", "明晨", "以后", "后天", "下周", "没有截止时间", "无期")
        // Sorting by screen position must reproduce this list, so each header comes before its
        // rows.
        assertEquals(order, order.sortedBy { top(it) })
        val all = arrayOf("昨晚", "今晨", "明晨", "后天", "下周", "无期", "办完")
        assertEquals(all.toList() - "办完", shown(*all))
        click("今日")
        assertEquals(listOf("今晨"), shown(*all))
        click("本周")
        // 本周 is expected to keep today and the next two days, but to drop both the overdue item
        // and the one a week ahead.
        assertEquals(listOf("今晨", "明晨", "后天"), shown(*all))
        click("全部")
        click("未指派")
        // 未指派 keeps only the items whose owner is empty.
        assertEquals(listOf("今晨", "下周", "无期"), shown(*all))
        click("甲")
        assertEquals(listOf("昨晚", "后天"), shown(*all))
        click("含已完成")
        click("全部负责人")
        assertEquals(all.toList(), shown(*all))
        assert(top("已完成") < top("办完"))
        // Tapping the item linked to a session opens that session.
        row("无期").performClick()
        app.waitForText("原文")
    }

    @Test
    fun blankTextAndServerError() {
        open()
        click("新建待办")
        // Save stays disabled for empty and whitespace-only text. After the server shuts down, a
        // failed save shows the error, keeps the form filled and enables save again.
        app.onNodeWithText("保存").assertIsNotEnabled()
        field("内容 *").performTextInput("   ")
        app.onNodeWithText("保存").assertIsNotEnabled()
        field("内容 *").performTextReplacement("留着我")
        stub.server.shutdown()
        click("保存")
        app.waitForText("连不上服务器", true)
        field("留着我").assertExists()
        app.onNodeWithText("保存").assertIsEnabled()
    }
}
