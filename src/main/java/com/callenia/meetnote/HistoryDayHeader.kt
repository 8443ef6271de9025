/*
 * Renders a date group header in the history list, showing dayLabel(day) as small grey text with
 * little bottom padding so it sits close to the entries below.
 */
package com.callenia.meetnote

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 日期分组头
class HistoryDayHeader(private val day: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The top padding is larger than the bottom, which separates this group from the
        // previous day's entries.
        Text(
            TimeUtil.parseAt(day)?.let(TimeUtil::dayLabel) ?: day,
            Modifier.padding(start = 2.dp, top = 10.dp, bottom = 2.dp),
            color = Ink.sub, fontSize = 11.5.sp
        )
    }
}
