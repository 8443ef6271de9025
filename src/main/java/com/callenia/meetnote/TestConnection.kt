/*
 * Fetches the server config, saves its user name and writes either a status text or the error
 * message into result. testing stays true for the whole call.
 */
package com.callenia.meetnote

import androidx.compose.runtime.MutableState

internal suspend fun testConnection(
    testing: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    result: MutableState<String?>,
) {
    testing.value = true
    try {
        val c = Api.config()
        failed.value = false
        Prefs.userName = c.user
        result.value = buildString {
            append("已连接 · 用户 ${c.user}")
            append("\n识别 ${c.asrModel} · 纪要 ${c.llmModel}")
            // This extra line is added only when the config reports speech recognition as not
            // ready.
            if (!c.asrReady) append("\n服务端还没配置 DASHSCOPE_API_KEY")
        }
    } catch (e: Exception) {
        failed.value = true
        result.value = e.message
    }
    testing.value = false
}
