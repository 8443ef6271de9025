/*
 * Runs minutes generation for a session while the generating flag is up; on success it bumps
 * reload and clears error, and on failure it stores the exception message.
 */
package com.callenia.meetnote

import androidx.compose.runtime.MutableState

// 生成会议纪要，成功后触发重新加载
suspend fun generateMinutesAndReload(sessionId: String, templateId: String, requirement: String, generating: MutableState<Boolean>, section: MutableState<Int>, reload: MutableState<Int>, error: MutableState<String?>) {
    generating.value = true; section.value = 1   // 切到“纪要”页看进度
    try { Api.generateMinutes(sessionId, templateId, requirement); reload.value++; error.value = null }
    catch (e: Exception) { error.value = e.message }
    // Reached on both paths, since the catch keeps the exception.
    generating.value = false
}
