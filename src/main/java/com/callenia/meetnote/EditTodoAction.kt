package com.callenia.meetnote

class EditTodoAction(
    private val todo: Todo,
    private val editing: androidx.compose.runtime.MutableState<Todo?>
) : () -> Unit {
    override fun invoke() {
        editing.value = todo
    }
}
