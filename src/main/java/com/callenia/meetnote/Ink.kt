/*
 * Defines the app's shared dark-theme palette as fixed Compose colors, referenced by name wherever
 * the UI draws backgrounds, text or accents.
 */
package com.callenia.meetnote

import androidx.compose.ui.graphics.Color

/**
 * Dark color palette used by the app UI.
 */
object Ink {
    val Bg = Color(0xFF0A0D13)
    val Panel = Color(0xFF121926)
    val Panel2 = Color(0xFF161E2C)
    val Panel3 = Color(0xFF1A2434)
    val Line = Color(0xFF232C3D)
    val Text = Color(0xFFE9EEF7)
    val Dim = Color(0xFF8B97AA)
    val Faint = Color(0xFF5D6B80)
    val Blue = Color(0xFF2F7BFF)
    val Red = Color(0xFFFF4757)
    val Green = Color(0xFF2BD67B)
}
