package com.callenia.meetnote

import kotlinx.coroutines.launch

class DeleteTodoAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val todo: Todo,
    private val error: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                Api.deleteTodo(todo.id)
                Refresh.bump()
            } catch (e: Exception) {
                error.value = e.message
            }
        }
    }
}
