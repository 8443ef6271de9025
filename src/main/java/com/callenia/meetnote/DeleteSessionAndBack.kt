/*
 * Deletes a session and calls onBack only on success; a failure stores its message.
 */
package com.callenia.meetnote

import androidx.compose.runtime.MutableState

// 删除会话：删除成功后才返回
suspend fun deleteSessionAndBack(sessionId: String, onBack: () -> Unit, error: MutableState<String?>) {
    try { Api.deleteSession(sessionId); onBack() }
    catch (e: Exception) { error.value = e.message }
}
