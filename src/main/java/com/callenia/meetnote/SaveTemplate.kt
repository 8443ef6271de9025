/*
 * Updates the template being edited, or creates one when none is being edited. It then reloads the
 * full list for the caller and shows a toast with the outcome.
 */
package com.callenia.meetnote

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun saveTemplate(
    name: String,
    prompt: String,
    onTemplatesChanged: (List<Template>) -> Unit,
    context: Context,
    editing: MutableState<Template?>,
    adding: MutableState<Boolean>,
) {
    try {
        val current = editing.value
        if (current != null) Api.updateTemplate(current.id, name, prompt)
        else Api.createTemplate(name, prompt)
        onTemplatesChanged(Api.templates())
        toast(context, "已保存")
    } catch (e: Exception) {
        toast(context, e.message ?: "保存失败")
    }
    // Both form states are cleared whether the save succeeded or failed, so a failed save still
    // closes the form.
    adding.value = false; editing.value = null
}
