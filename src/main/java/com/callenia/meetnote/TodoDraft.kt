package com.callenia.meetnote

/** 待办草稿。 */
data class TodoDraft(
    val text: String,
    val owner: String,
    val dueAt: String,
    val priority: Int,
    val remindMin: Int,
    val customer: String
)
