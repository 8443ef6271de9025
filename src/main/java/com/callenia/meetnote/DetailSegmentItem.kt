/*
 * Renders one transcript segment of a session detail as a row: a timestamp column plus the
 * sentence, highlighted when its index equals activeIndex. Tapping the row seeks the shared
 * AudioPlayer to the segment start and writes position, playing and error into state owned by the
 * caller.
 */
package com.callenia.meetnote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 会议详情原文：点 [mm:ss] 跳转并播放该句；播放到的句子高亮。
class DetailSegmentItem(private val current: SessionDetail, private val activeIndex: Int, private val player: AudioPlayer, private val position: MutableState<Int>, private val playing: MutableState<Boolean>, private val playerError: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within current.segments, or the lookup throws.
        val seg = current.segments[index]
        // Only the row whose index matches activeIndex is highlighted; e.g. activeIndex 3
        // recolors only row 3's background and both texts.
        val active = index == activeIndex
        Row(
            Modifier.fillMaxWidth().background(if (active) Color(0x142F7BFF) else Color.Transparent, RoundedCornerShape(8.dp))
                .clickable(enabled = current.hasAudio && seg.beginMs >= 0) {
                    player.play(seg.beginMs.toInt())
                    // After the seek, shared state is set to match: position to the segment
                    // start, playing on, and any earlier player error cleared.
                    position.value = seg.beginMs.toInt()
                    playing.value = true
                    playerError.value = null
                }
                .padding(horizontal = 6.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top
        ) {
            // The fixed 42dp stamp column keeps the sentence text aligned across rows; stamp
            // formats beginMs.
            Text(
                stamp(seg.beginMs),
                Modifier.width(42.dp).padding(top = 1.dp),
                color = if (active) Ink.blue else Ink.faint,
                fontSize = 10.5.sp, fontFamily = FontFamily.Monospace
            )
            // weight(1f) gives the text the rest of the row width, so long sentences wrap.
            Text(
                seg.text, Modifier.weight(1f),
                color = if (active) Ink.text else Ink.text2,
                fontSize = 13.sp, lineHeight = 20.sp
            )
        }
    }
}
