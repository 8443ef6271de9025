package com.callenia.meetnote

/** 一条配置项 */
data class ConfigItem(
    val id: String,
    val kind: String,
    val name: String,
    val sort: Int,
)
