/*
 * Adapts a per-item key function to lookup by index, which must lie within items.
 */
package com.callenia.meetnote

class ItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
