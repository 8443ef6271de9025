/*
 * Tests the settings tab, opened directly through EXTRA_TAB 4, against the in-process server
 * created with key k1, with Prefs.apiKey set to match. Each test acts through labelled fields and
 * content descriptions, then checks the server's store, Prefs or the toast shadow.
 */
package com.callenia.meetnote

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val stub = StubRule("k1")
    private val app = appRule(mainIntent().putExtra(MainActivity.EXTRA_TAB, 4))

    @get:Rule
    val rules = chain(stub, app)

    /**
     * An editable node's text includes both its label and its current value, so a field can be
     * found by either. Later the template and config-item fields are found by the value being
     * replaced.
     */
    private fun field(label: String) = app.onNode(hasSetTextAction() and hasText(label))

    /** Confirms the open dialog and waits for it to close. */
    private fun confirm() {
        app.onNodeWithText("完成").performClick()
        // The dialog counts as closed once no node reads 完成.
        app.waitUntil(10_000) { app.onAllNodes(hasText("完成")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun leavingWhileConfigItemsLoadShowsNoToast() {
        // Config items answer 500 ms late, and the tab switches leave settings before that answer
        // arrives. The one-second sleep lets it land, and no toast may follow.
        stub.slow("/api/config-items", 500)
        for (tab in listOf("录制", "设置", "录制")) { app.onNode(hasText(tab) and isSelectable()).performClick(); app.waitForIdle() }
        Thread.sleep(1_000); app.waitForIdle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun testConnectionShowsUserAndModelsOrTheError() {
        app.onNodeWithText("测试连接").performClick()
        app.waitForText("已连接 · 用户 本机用户", substring = true)
        app.onNodeWithText("识别 stub-asr", substring = true).assertExists()
        app.onNodeWithText("当前用户：本机用户").assertExists()
        // A successful check also stores the user name it received.
        assertEquals("本机用户", Prefs.userName)

        field("API Key").performTextReplacement("wrong")
        app.onNodeWithText("测试连接").performClick()
        app.waitForText("API Key 无效")
        // A rejected key is still kept in Prefs.
        assertEquals("wrong", Prefs.apiKey)

        field("服务器地址").performTextReplacement("http://127.0.0.1:1")
        app.onNodeWithText("测试连接").performClick()
        app.waitForText("连不上服务器", substring = true)
    }

    @Test
    fun templatesAreAddedEditedAndDeleted() {
        app.waitForText("通用纪要")
        app.onNodeWithContentDescription("新增模板").performClick()
        field("模板名称").performTextInput("周会")
        field("整理要求").performTextInput("列出决定")
        confirm()
        app.onNodeWithText("列出决定").assertExists()
        // The new template is appended after the existing default.
        assertEquals(listOf("通用纪要", "周会"), stub.store.templates.values.map { it.name })

        // Index 1 is the new template's edit button. Its name field is then found by its current
        // value.
        app.onAllNodesWithContentDescription("编辑模板")[1].performScrollTo().performClick()
        field("周会").performTextReplacement("周会纪要")
        confirm()
        app.onNodeWithText("周会纪要").assertExists()
        // The record screen offers it, and picking it makes it the default.
        app.onNode(hasText("录制") and isSelectable()).performClick()
        app.onNodeWithText("周会纪要").performScrollTo().performClick()
        // Picking the template on the record screen stores the id of the most recently added
        // template as the default.
        assertEquals(stub.store.templates.values.last().id, Prefs.defaultTemplateId)
        app.onNode(hasText("设置") and isSelectable()).performClick()

        app.onAllNodesWithContentDescription("删除模板")[1].performScrollTo().performClick()
        // The template must disappear from both the server's store and the screen.
        app.waitUntil(10_000) { stub.store.templates.size == 1 }
        app.waitUntil(10_000) { app.onAllNodes(hasText("周会纪要")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun configItemsAreAddedRenamedAndDeleted() {
        // The first 新增 button adds an item of kind org.
        app.onAllNodesWithContentDescription("新增")[0].performScrollTo().performClick()
        field("名称").performTextInput("研发部")
        confirm()
        app.waitForText("研发部")
        assertEquals("org", stub.store.configItems.values.single().kind)

        app.onNodeWithContentDescription("改名").performScrollTo().performClick()
        field("研发部").performTextReplacement("研发中心")
        confirm()
        app.waitForText("研发中心")
        assertEquals("研发中心", stub.store.configItems.values.single().name)

        app.onNodeWithContentDescription("删除").performScrollTo().performClick()
        app.waitUntil(10_000) { stub.store.configItems.isEmpty() }
        app.waitForText("还没有配置，点「新增」加一个")
    }
}
