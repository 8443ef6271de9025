@file:JvmName("TodoUiKt")

package com.callenia.meetnote

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors for the Todos screen and the callbacks that use them.
private fun readTick(tick: State<Int>): Int = tick.value

private fun readTodos(todos: MutableState<List<Todo>>): List<Todo> = todos.value
private fun writeTodos(todos: MutableState<List<Todo>>, v: List<Todo>) { todos.value = v }

private fun readLoading(loading: MutableState<Boolean>): Boolean = loading.value
private fun writeLoading(loading: MutableState<Boolean>, v: Boolean) { loading.value = v }

private fun readError(error: MutableState<String>): String = error.value
/**
 * Internal, unlike most neighbouring accessors, so other code in the module can write an error
 * message into this state.
 */
internal fun writeError(error: MutableState<String>, v: String) { error.value = v }

private fun readRange(range: MutableState<Int>): Int = range.value
private fun writeRange(range: MutableState<Int>, v: Int) { range.value = v }

private fun readOwnerFilter(ownerFilter: MutableState<String>): String = ownerFilter.value
private fun writeOwnerFilter(ownerFilter: MutableState<String>, v: String) { ownerFilter.value = v }

private fun readShowDone(showDone: MutableState<Boolean>): Boolean = showDone.value

private fun writeShowDone(showDone: MutableState<Boolean>, v: Boolean) {
    showDone.value = v
}

internal fun readEditing(editing: MutableState<Todo?>): Todo? = editing.value
internal fun writeEditing(editing: MutableState<Todo?>, v: Todo?) { editing.value = v }

private fun readCreating(creating: MutableState<Boolean>): Boolean = creating.value

internal fun writeCreating(creating: MutableState<Boolean>, v: Boolean) {
    creating.value = v
}

private fun readSaving(saving: MutableState<Boolean>): Boolean = saving.value

internal fun writeSaving(saving: MutableState<Boolean>, v: Boolean) {
    saving.value = v
}

/**
 * Takes the new value first and the state second, the reverse of writeRange's order; for example,
 * rangeSetter(7, range) leaves range.value at 7.
 */
private val rangeSetter = { v: Int, range: MutableState<Int> -> writeRange(range, v) }

private val ownerFilterSetter =
    { v: String, ownerFilter: MutableState<String> -> writeOwnerFilter(ownerFilter, v) }

// Marks the screen as saving and stores the draft in the background.
private fun onSave(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    context: Context,
    editing: MutableState<Todo?>,
    creating: MutableState<Boolean>,
    error: MutableState<String>,
    draft: TodoDraft
) {
    // Set on the calling thread before launching, so saving is already true when onSave returns,
    // even if the coroutine has not started yet.
    writeSaving(saving, true)
    // The save is tied to this scope's lifetime, so cancelling the scope cancels the save.
    scope.launch {
        saveTodoBody(draft, context, editing, creating, error, saving)
    }
}
