/*
 * Puts the items in a NavigationBar with a fixed container colour and no tonal elevation, passing
 * the tab state straight through.
 */
package com.callenia.meetnote

import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun navBarContent(tab: MutableState<Int>) {
    NavigationBar(containerColor = Color(0xFF0C1017), tonalElevation = 0.dp) {
        navBarItems(tab)
    }
}
