package com.callenia.meetnote

/** 日程草稿 */
data class EventDraft(
    val title: String,
    val startAt: String,
    val endAt: String,
    val allDay: Boolean = false,
    val org: String = "",
    val location: String = "",
    val customer: String = "",
    val remindMin: Int = 0,
    val repeatRule: String = "none",
    val repeatUntil: String = "",
    val note: String = "",
)
