package com.callenia.meetnote

import kotlinx.coroutines.launch

class ToggleDoneAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val todo: Todo,
    private val error: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                Api.setTodoDone(todo.id, !todo.done)
                Refresh.bump()
            } catch (e: Exception) {
                error.value = e.message
            }
        }
    }
}
