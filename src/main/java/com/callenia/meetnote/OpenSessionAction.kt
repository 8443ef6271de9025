package com.callenia.meetnote

    class OpenSessionAction(
        private val todo: Todo,
        private val onOpen: (String) -> Unit
    ) : () -> Unit {
        override fun invoke() {
            if (todo.sessionId.isNotEmpty()) onOpen(todo.sessionId)
        }
    }
