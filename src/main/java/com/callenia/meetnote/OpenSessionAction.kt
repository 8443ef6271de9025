/*
 * Callable that opens one session by passing its id to onOpen: a history row's session, or the
 * session a to-do came from (a to-do with no session opens nothing).
 */
package com.callenia.meetnote

class OpenSessionAction(private val onOpen: (String) -> Unit, private val sessionId: String) : () -> Unit {
    constructor(onOpen: (String) -> Unit, session: SessionSummary) : this(onOpen, session.id)
    constructor(todo: Todo, onOpen: (String) -> Unit) : this(onOpen, todo.sessionId)

    override fun invoke() {
        if (sessionId.isNotEmpty()) onOpen(sessionId)
    }
}
