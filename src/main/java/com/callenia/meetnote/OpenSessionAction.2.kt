/*
 * Callable that opens one session by passing its id to onOpen.
 */
package com.callenia.meetnote

class OpenSessionAction(private val onOpen: (String) -> Unit, private val session: SessionSummary) : () -> Unit {
    override fun invoke() = onOpen(session.id)
}
