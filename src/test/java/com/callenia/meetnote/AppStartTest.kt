/*
 * Robolectric tests that start the main activity against the stub server and check the bottom
 * navigation: all five tabs appear, and a new intent's tab extra selects that tab.
 */
package com.callenia.meetnote

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val stub = StubRule()
    private val app = appRule()

    @get:Rule
    val rules = chain(stub, app)

    @Test
    fun mainActivityShowsTheFiveTabs() {
        // Each label must match a selectable node, so the same word appearing elsewhere as plain
        // text does not satisfy the check.
        for (label in listOf("录制", "档案盒", "话题", "模板", "设置")) {
            app.onNode(hasText(label) and isSelectable()).assertIsDisplayed()
        }
    }

    @Test
    fun tabExtraOfANewIntentOpensThatTab() {
        // Index 4 is the fifth label, 设置; the settings screen's 测试连接 button proves that screen is
        // the one shown.
        app.newIntent(mainIntent().putExtra(MainActivity.EXTRA_TAB, 4))
        app.onNodeWithText("测试连接").assertIsDisplayed()
        app.onNode(hasText("设置") and isSelectable()).assertIsSelected()
    }
}
