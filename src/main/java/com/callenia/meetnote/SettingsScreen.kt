/*
 * Settings tab: the server address and API key (saved to Prefs) with a connection test, the
 * minutes templates (add, edit, delete; the caller's list is replaced after each change), and one
 * ConfigSection per kind of config item that the schedule editor offers; the exact-alarm state row.
 */
package com.callenia.meetnote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 日程编辑器可选的配置项类别：(kind, 标题, 提示) */
private val CONFIG_KINDS = listOf(
    Triple("org", "组织", "日程里可选的组织 / 部门"),
    Triple("location", "地点", "日程里可选的会议地点"),
    Triple("customer", "客户", "日程和待办里的客户"),
)

/**
 * Holds its own editing copies of the server address and key, seeded from Prefs once when first
 * composed; they reach Prefs only through Save or Test. The template list is the caller's; after a
 * delete or a save the whole list is fetched again and handed to onTemplatesChanged, never patched
 * locally.
 */
@Composable
fun SettingsScreen(templates: List<Template>, onTemplatesChanged: (List<Template>) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember reads Prefs only on first composition, so a later change to Prefs made elsewhere
    // does not refresh this field while the screen stays composed.
    val server = remember { mutableStateOf(Prefs.serverUrl) }
    val key = remember { mutableStateOf(Prefs.apiKey) }
    // These three state holders are handed to testConnection. The screen reads them: testing
    // disables the test button and swaps its label, failed picks red or green, and a null result
    // hides the message line.
    val testing = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<String?>(null) }
    // adding and editing both open TemplateDialog. editing non-null means that template is being
    // edited; adding true with editing null means a new one.
    val adding = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf<Template?>(null) }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(12.dp))
        Text("设置", fontSize = 21.sp, fontWeight = FontWeight.Bold, color = Ink.text)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(server.value, { server.value = it }, Modifier.fillMaxWidth(), label = { Text("服务器地址") },
            singleLine = true, shape = RoundedCornerShape(12.dp), colors = fieldColors())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(key.value, { key.value = it }, Modifier.fillMaxWidth(), label = { Text("API Key") },
            singleLine = true, shape = RoundedCornerShape(12.dp), colors = fieldColors())
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save writes both fields as typed, with no check on their form, then confirms with a
            // toast.
            Button(onClick = {
                Prefs.serverUrl = server.value; Prefs.apiKey = key.value
                toast(context, "已保存")
            }, colors = ButtonDefaults.buttonColors(containerColor = Ink.panel3)) { Text("保存") }
            // The test saves the fields first, since Api reads the address and key from Prefs.
            Button(onClick = {
                Prefs.serverUrl = server.value; Prefs.apiKey = key.value
                scope.launch { testConnection(testing, failed, result) }
            }, enabled = !testing.value, colors = ButtonDefaults.buttonColors(containerColor = Ink.blue)) {
                Text(if (testing.value) "测试中…" else "测试连接")
            }
        }
        result.value?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = if (failed.value) Ink.red else Ink.green, fontSize = 12.sp, lineHeight = 18.sp)
        }
        // userName is read straight from Prefs rather than from state, and the line is hidden
        // while a test runs.
        if (Prefs.userName.isNotEmpty() && !testing.value) {
            Text("当前用户：${Prefs.userName}", color = Ink.dim, fontSize = 11.sp)
        }
        Spacer(Modifier.height(12.dp))
        ExactAlarmRow()

        Spacer(Modifier.height(22.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("纪要模板", color = Ink.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(3.dp))
                Text("生成纪要时按模板的要求整理", color = Ink.dim, fontSize = 11.sp)
            }
            TextButton(onClick = { adding.value = true }) { Icon(Icons.Filled.Add, contentDescription = "新增模板", tint = Ink.blue) }
        }
        // An empty list shows only this hint; the loop below then draws nothing.
        if (templates.isEmpty()) Text("还没有模板", color = Ink.faint, fontSize = 12.sp)
        for (t in templates) {
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp)
                    .background(Ink.panel, RoundedCornerShape(12.dp)).border(1.dp, Ink.line, RoundedCornerShape(12.dp))
                    .padding(start = 12.dp, end = 2.dp, top = 6.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(t.name, color = Ink.text, fontSize = 13.5.sp)
                    // The prompt preview appears only when the prompt has non-blank text, and is
                    // cut to two lines.
                    if (t.prompt.isNotBlank()) Text(t.prompt, color = Ink.faint, fontSize = 11.sp, maxLines = 2)
                }
                // Setting editing to this template opens the dialog with its name and prompt
                // filled in.
                IconButton(onClick = { editing.value = t }, modifier = Modifier.size(34.dp)) {
                    Icon(Icons.Filled.Edit, contentDescription = "编辑模板", tint = Ink.faint, modifier = Modifier.size(16.dp))
                }
                IconButton(onClick = {
                    scope.launch {
                        // The list is replaced only when both the delete and the refetch succeed;
                        // a failure in either shows its message, or a fallback, as a toast.
                        try { Api.deleteTemplate(t.id); onTemplatesChanged(Api.templates()) }
                        catch (e: Exception) { toast(context, e.message ?: "删除失败") }
                    }
                }, modifier = Modifier.size(34.dp)) {
                    Icon(Icons.Filled.Delete, contentDescription = "删除模板", tint = Ink.faint, modifier = Modifier.size(17.dp))
                }
            }
        }

        // One section per CONFIG_KINDS entry, in list order, each loading and reloading its own
        // items on its own.
        for ((kind, title, hint) in CONFIG_KINDS) {
            Spacer(Modifier.height(22.dp))
            ConfigKindSection(kind, title, hint)
        }
        Spacer(Modifier.height(24.dp))
    }

    // Confirming does not call onDismiss, so the dialog stays open until adding and editing are
    // cleared; both holders are passed to saveTemplate alongside the new name and prompt.
    if (adding.value || editing.value != null) {
        TemplateDialog(editing.value, onDismiss = { adding.value = false; editing.value = null }) { name, prompt ->
            scope.launch { saveTemplate(name, prompt, onTemplatesChanged, context, editing, adding) }
        }
    }
}

/** One config kind: loads its items and reloads them after each change. */
@Composable
private fun ConfigKindSection(kind: String, title: String, hint: String) {
    val context = LocalContext.current
    val items = remember { mutableStateOf<List<ConfigItem>>(emptyList()) }
    // A counter used only as the effect key: each increment restarts the load below.
    val reload = remember { mutableStateOf(0) }
    // Restarting the effect cancels any load still running, so only the latest request can set
    // items.
    LaunchedEffect(reload.value) {
        // CancellationException is rethrown so a cancelled load, on restart or on leaving the
        // screen, is not toasted as a failure. Any other failure keeps the previous list, which is
        // empty until the first success.
        try { items.value = Api.listConfigItems(kind) } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(context, e.message ?: "加载失败") }
    }
    // Each change reported by ConfigSection bumps reload, for example 0 to 1, which starts a fresh
    // fetch of this kind.
    ConfigSection(title, hint, kind, items.value) { reload.value++ }
}

@Composable
private fun TemplateDialog(template: Template?, onDismiss: () -> Unit, onConfirm: (String, String) -> Unit) {
    // Seeded once, when the dialog enters composition; since the dialog leaves composition when
    // closed, each opening starts from the template's current values, or empty for a new one.
    val name = remember { mutableStateOf(template?.name ?: "") }
    val prompt = remember { mutableStateOf(template?.prompt ?: "") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (template == null) "新增模板" else "编辑模板") },
        text = {
            Column {
                OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("模板名称") },
                    singleLine = true, shape = RoundedCornerShape(12.dp), colors = fieldColors())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(prompt.value, { prompt.value = it }, Modifier.fillMaxWidth(), label = { Text("整理要求") },
                    minLines = 3, shape = RoundedCornerShape(12.dp), colors = fieldColors())
            }
        },
        confirmButton = {
            Button(onClick = { onConfirm(name.value.trim(), prompt.value.trim()) }, enabled = name.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Ink.blue)) { Text("完成") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        containerColor = Ink.panel2,
        titleContentColor = Ink.text,
        textContentColor = Ink.dim,
    )
}
