/*
 * Small UI helpers shared by the screens: the toast, the dark text-field and navigation-item
 * colours, and the [mm:ss] stamp of a transcript segment.
 */
package com.callenia.meetnote

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat
import java.util.Locale

/** Shows on the main thread, whichever thread the caller's coroutine resumed on. */
fun toast(context: Context, message: String) {
    ContextCompat.getMainExecutor(context).execute { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
}

@Composable
fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Ink.text,
    unfocusedTextColor = Ink.text,
    focusedBorderColor = Ink.blue,
    unfocusedBorderColor = Ink.line,
    focusedLabelColor = Ink.blue,
    unfocusedLabelColor = Ink.dim,
    cursorColor = Ink.blue,
)

@Composable
fun navColors() = NavigationBarItemDefaults.colors(
    selectedIconColor = Ink.blue,
    selectedTextColor = Ink.blue,
    indicatorColor = Ink.panel3,
    unselectedIconColor = Ink.faint,
    unselectedTextColor = Ink.faint,
)

/** 片段起点的 [mm:ss]，例如 65000 → "[01:05]"；没有起点（-1）时为空。 */
fun stamp(beginMs: Long): String {
    if (beginMs < 0) return ""
    val sec = beginMs / 1000
    return String.format(Locale.CHINA, "[%02d:%02d]", sec / 60, sec % 60)
}
