/*
 * One day's instance of an event; key joins event id and dateKey.
 */
package com.callenia.meetnote

/** 某一天（dateKey）的一次日程实例；key 形如 id@dateKey。 */
data class Occurrence(val event: EventItem, val startMs: Long, val endMs: Long, val dateKey: String) {
    val key: String get() = "${event.id}@$dateKey"
}
