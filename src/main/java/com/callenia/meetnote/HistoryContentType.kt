/*
 * Single-argument function that ignores its input and always returns null.
 */
package com.callenia.meetnote

object HistoryContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
