package com.callenia.meetnote

object PlaybackErrors {
    const val NON_FATAL = -38 // 非致命错误码

    /** what 与 extra 均不为 [NON_FATAL] 时视为致命错误 */
    fun isFatal(what: Int, extra: Int): Boolean = what != NON_FATAL && extra != NON_FATAL
}
