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
    val bg = Color(0xFF0A0D13)
    val panel = Color(0xFF121926)
    val panel2 = Color(0xFF161E2C)
    val panel3 = Color(0xFF1A2434)
    val line = Color(0xFF232C3D)
    val text = Color(0xFFE9EEF7)
    val dim = Color(0xFF8B97AA)
    val faint = Color(0xFF5D6B80)
    val blue = Color(0xFF2F7BFF)
    val red = Color(0xFFFF4757)
    val green = Color(0xFF2BD67B)
    val text2 = Color(0xFFC3CEE0)
    val sub = Color(0xFF6F7C92)
}
