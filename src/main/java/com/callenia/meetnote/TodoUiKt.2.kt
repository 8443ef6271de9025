/*
 * Sets a to-do's due date to today plus some days while keeping its clock time, through per-field
 * aliases that read and write a Compose MutableState's value.
 */
package com.callenia.meetnote

import androidx.compose.runtime.MutableState

// State accessors for the to-do edit dialog's fields, and a helper that moves the due date by whole days.
// 快捷按钮：今天 + offset 天，保留原有的时分（没有截止时间时默认 9:00）
private fun quickDay(dueMs: MutableState<Long?>, offsetDays: Int) {
    val now = dueMs.dueMs ?: TimeUtil.withTime(TimeUtil.todayStart(), 9, 0)
    val h = TimeUtil.hourOf(now)
    val m = TimeUtil.minuteOf(now)
    // Counts from today's start, not the old due date, so offset 1 on a due time of 14:30 three
    // days ahead gives tomorrow 14:30; the Long constant keeps the multiplication in Long.
    dueMs.dueMs = TimeUtil.withTime(TimeUtil.todayStart() + offsetDays * 86_400_000L, h, m)
}

private var MutableState<String>.text: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.owner: String
    get() = value
    set(v) { value = v }
private var MutableState<String>.customer: String
    get() = value
    set(v) { value = v }
private var MutableState<Int>.priority: Int
    get() = value
    set(v) { value = v }
private var MutableState<Int>.remind: Int
    get() = value
    set(v) { value = v }
/**
 * A null value means no due time, which quickDay replaces with 9:00.
 */
private var MutableState<Long?>.dueMs: Long?
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.showDate: Boolean
    get() = value
    set(v) { value = v }
private var MutableState<Boolean>.showTime: Boolean
    get() = value
    set(v) { value = v }
