/*
 * Effect result that releases the audio player when disposed.
 */
package com.callenia.meetnote

import androidx.compose.runtime.DisposableEffectResult

class PlayerDisposable(private val player: AudioPlayer) : DisposableEffectResult {
    override fun dispose() { player.release() }
}
