/*
 * Holds the in-process recording state as separate StateFlows, each readable and writable from
 * anywhere in the process.
 */
package com.callenia.meetnote

import kotlinx.coroutines.flow.MutableStateFlow

/** 进程内录音状态源 */
object RecorderState {
    enum class Status { IDLE, CONNECTING, RECORDING, PAUSED, STOPPING, ERROR }
    val status = MutableStateFlow(Status.IDLE)
    val segments = MutableStateFlow<List<Segment>>(emptyList())
    val partial = MutableStateFlow("")
    val sessionId = MutableStateFlow<String?>(null)
    val message = MutableStateFlow<String?>(null)
    val durationSec = MutableStateFlow(0)
    val reconnecting = MutableStateFlow(false)
    /** 当前声音振幅 */
    val amplitude = MutableStateFlow(0f)

    /**
     * Clears per-recording data but leaves status and sessionId untouched, so callers set those
     * separately.
     */
    fun reset() {
        segments.value = emptyList()
        partial.value = ""
        message.value = null
        durationSec.value = 0
        reconnecting.value = false
        amplitude.value = 0f
    }
}
