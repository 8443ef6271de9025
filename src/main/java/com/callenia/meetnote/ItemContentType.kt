/*
 * Adapts a per-item content-type function to lookup by index over items; an out-of-range index
 * throws.
 */
package com.callenia.meetnote

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
