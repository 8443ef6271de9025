package com.callenia.meetnote

class SaveTodoAction(
    private val draft: TodoDraft,
    private val context: android.content.Context,
    private val editing: androidx.compose.runtime.MutableState<Todo?>,
    private val creating: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val saving: androidx.compose.runtime.MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            // Read once, so the choice of branch and the id passed to updateTodo come from the
            // same value.
            val current = editing.value
            if (current == null) {
                Api.createTodo(
                    text = draft.text,
                    owner = draft.owner,
                    dueAt = draft.dueAt,
                    priority = draft.priority,
                    remindMin = draft.remindMin,
                    customer = draft.customer
                )
            } else {
                Api.updateTodo(
                    todoId = current.id,
                    text = draft.text,
                    owner = draft.owner,
                    dueAt = draft.dueAt,
                    priority = draft.priority,
                    remindMin = draft.remindMin,
                    customer = draft.customer
                )
            }
            creating.value = false
            editing.value = null
            error.value = null
            Refresh.bump()
        } catch (e: Exception) {
            error.value = e.message
            // Falls back to a fixed message when the exception carries none.
            toast(context, e.message ?: "保存失败")
        }
        saving.value = false
    }
}
