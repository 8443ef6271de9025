/*
 * Global counter; each bump changes tick so its collectors can reload.
 */
package com.callenia.meetnote

import kotlinx.coroutines.flow.MutableStateFlow

/** 全局数据版本号（每次 bump 加一） */
object Refresh {
    val tick = MutableStateFlow(0)
    fun bump() { tick.value = tick.value + 1 }
}
