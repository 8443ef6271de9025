package com.callenia.meetnote

/** 一段转写：起止毫秒与文本。 */
data class Segment(val beginMs: Long, val endMs: Long, val text: String)
