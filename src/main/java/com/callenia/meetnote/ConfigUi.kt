/*
 * Shows one kind of configuration as an editable list and runs its create, rename and delete
 * calls. The caller owns the item list. This code never changes that list itself: after each
 * successful Api call it calls onChanged so the caller can reload. A header button and each row's
 * edit button set local state, and that state opens a single shared NameDialog. The dialog's
 * confirm starts a coroutine that calls Api and then closes the dialog. Errors go to a toast,
 * which shows the exception message or a fixed fallback text.
 */
package com.callenia.meetnote

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

// ── Config sections ──────────────────────────────────────────────────────

@Composable
fun ConfigSection(
    title: String,
    hint: String,
    kind: String,
    items: List<ConfigItem>,
    onChanged: () -> Unit,
) {
    val ctx: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Two flags drive the one dialog: adding means create a new item, and a non-null renaming
    // holds the item whose name is being edited.
    var adding by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<ConfigItem?>(null) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(3.dp))
            Text(hint, color = Ink.dim, fontSize = 11.sp)
        }
        TextButton(onClick = { adding = true }) {
            Icon(Icons.Filled.Add, contentDescription = "新增", tint = Ink.blue)
        }
    }
    Spacer(Modifier.height(8.dp))
    // The empty hint replaces no rows. The loop below just runs zero times.
    if (items.isEmpty()) {
        Text("还没有配置，点「新增」加一个", color = Ink.faint, fontSize = 12.sp)
    }
    // Each row's click lambdas capture their own loop item, so a tap edits or deletes the item
    // shown in that row.
    for (it in items) {
        Row(
            Modifier.fillMaxWidth()
                .padding(vertical = 4.dp)
                .background(Ink.panel, RoundedCornerShape(12.dp))
                .border(1.dp, Ink.line, RoundedCornerShape(12.dp))
                .padding(start = 12.dp, end = 2.dp, top = 5.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                it.name,
                color = Ink.text,
                fontSize = 13.5.sp,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { renaming = it }, modifier = Modifier.size(34.dp)) {
                Icon(Icons.Filled.Edit, contentDescription = "改名", tint = Ink.faint, modifier = Modifier.size(16.dp))
            }
            // Delete runs at once, with no confirm step.
            IconButton(
                onClick = {
                    scope.launch {
                        try {
                            // onChanged runs only when the delete returns without throwing. On
                            // failure the list is left as it was and only a toast appears.
                            Api.deleteConfigItem(it.id)
                            onChanged()
                        } catch (e: Exception) {
                            toast(ctx, e.message ?: "删除失败")
                        }
                    }
                },
                modifier = Modifier.size(34.dp),
            ) {
                Icon(Icons.Filled.Delete, contentDescription = "删除", tint = Ink.faint, modifier = Modifier.size(17.dp))
            }
        }
    }

    // The dialog stays composed while either flag is set. With renaming null the title is "新增"
    // plus the section title and the text starts empty. With an item set, the title is "改名" and
    // the text starts as that item's name.
    if (adding || renaming != null) {
        NameDialog(
            title = if (renaming == null) "新增$title" else "改名",
            initial = renaming?.name ?: "",
            onDismiss = { adding = false; renaming = null },
            onConfirm = { name ->
                // The item being renamed is read when the dialog is confirmed
                val target = renaming
                scope.launch {
                    try {
                        // A null target means create under this section's kind. Otherwise the item
                        // is updated by its id, and kind is not sent.
                        if (target == null) Api.createConfigItem(kind, name)
                        else Api.updateConfigItem(target.id, name)
                        onChanged()
                    } catch (e: Exception) {
                        toast(ctx, e.message ?: "保存失败")
                    }
                    // The flags are cleared only after the request finishes, whether it worked or
                    // failed. So the dialog stays open while the call is in flight and closes
                    // after an error too.
                    adding = false; renaming = null
                }
            },
        )
    }
}

/**
 * Asks for one name in a dialog. The confirm button passes the name trimmed of spaces, and tapping
 * outside or tapping "取消" both call onDismiss.
 */
@Composable
private fun NameDialog(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The remember has no key, so initial is read only when the dialog enters composition. Closing
    // the dialog drops it, so each opening starts again from the current initial.
    var name by remember { mutableStateOf(initial) }
    // Confirm is enabled only while the text has a non-space character. Input such as " Q3 " is
    // sent as "Q3", so onConfirm never receives a blank name.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("名称") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = fieldColors(),
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            Button(
                onClick = { onConfirm(name.trim()) },
                enabled = name.isNotBlank(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Ink.blue,
                    disabledContainerColor = Color(0xFF1E3358),
                ),
            ) { Text("完成") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        containerColor = Ink.panel2,
        titleContentColor = Ink.text,
        textContentColor = Ink.dim,
    )
}
