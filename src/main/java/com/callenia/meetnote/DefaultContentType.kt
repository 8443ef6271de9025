/*
 * Content-type function that returns null for every item.
 */
package com.callenia.meetnote

object DefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
