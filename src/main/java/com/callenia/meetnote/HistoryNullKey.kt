/*
 * Single-argument function that ignores its input and always returns null.
 */
package com.callenia.meetnote

import kotlin.jvm.internal.Lambda

object HistoryNullKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
