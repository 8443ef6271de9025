/*
 * Draws five bottom-bar items that share one MutableState<Int> as the selected tab index. Each
 * item is highlighted when the state equals its fixed index, 0 through 4, and a click writes that
 * index back. The caller reads the same state to choose which screen to show. Any value outside
 * 0–4 leaves no item highlighted.
 */
package com.callenia.meetnote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Subscriptions
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.navBarItems(tab: MutableState<Int>) {
    NavigationBarItem(
        selected = tab.value == 0,
        onClick = remember(tab) { { tab.value = 0 } },
        icon = { Icon(Icons.Filled.Mic, null) },
        label = { Text("录制") }, colors = navColors()
    )
    NavigationBarItem(
        selected = tab.value == 1,
        onClick = remember(tab) { { tab.value = 1 } },
        icon = { Icon(Icons.Filled.Folder, null) },
        label = { Text("档案盒") }, colors = navColors()
    )
    NavigationBarItem(
        selected = tab.value == 2,
        onClick = remember(tab) { { tab.value = 2 } },
        icon = { Icon(Icons.Filled.Subscriptions, null) },
        label = { Text("话题") }, colors = navColors()
    )
    NavigationBarItem(
        selected = tab.value == 3,
        onClick = remember(tab) { { tab.value = 3 } },
        icon = { Icon(Icons.Filled.Palette, null) },
        label = { Text("模板") }, colors = navColors()
    )
    // Index 4 is the last one. Adding a tab needs a new index here and a matching branch wherever
    // the caller reads tab.
    NavigationBarItem(
        selected = tab.value == 4,
        onClick = remember(tab) { { tab.value = 4 } },
        icon = { Icon(Icons.Filled.Settings, null) },
        label = { Text("设置") }, colors = navColors()
    )
}
