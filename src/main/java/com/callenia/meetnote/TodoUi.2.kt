package com.callenia.meetnote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

data class TodoDraft(
    val id: String?,
    val title: String,
    val detail: String,
    val assignee: String,
    val dueInput: String,
)

@Composable
fun TodosScreen(onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    /**
     * Used only as the LaunchedEffect key below, so each new tick value cancels any running load
     * and fetches the list again.
     */
    val tick by Refresh.tick.collectAsState()
    var todos by remember { mutableStateOf<List<Todo>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var rangeIndex by rememberSaveable { mutableStateOf(2) }       // 0 今日,1 本周,2 全部
    var ownerFilter by rememberSaveable { mutableStateOf<String?>(null) }
    var showDone by rememberSaveable { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Todo?>(null) }
    var creating by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }

    // 拉全量待办，到日待办由前端按范围过滤。
    LaunchedEffect(tick) {
        loading = true
        // A successful load clears any earlier error, including one set by a failed swipe or save,
        // and only then can the list be shown again.
        try { todos = Api.listTodos("all"); error = null } catch (e: Exception) { error = e.message }
        loading = false
    }

    /**
     * Builds the owner chip row from the loaded data. Blank owners are left out because the
     * separate 未指派 chip covers them, and sorting keeps the chip order stable between reloads.
     */
    val owners = remember(todos) {
        todos.map { it.owner }.filter { it.isNotBlank() }.distinct().sorted()
    }
    val baseFiltered = remember(todos, rangeIndex, ownerFilter, showDone) {
        val dayMs = 86_400_000L
        val start = TimeUtil.todayStart()
        val end = when (rangeIndex) {
            0 -> start + dayMs; 1 -> start + 7 * dayMs; else -> Long.MAX_VALUE
        }
        todos.filter { td ->
            val rangeOk = when (rangeIndex) {
                0, 1 -> TimeUtil.parseAt(td.dueAt)?.let { it in start until end } == true
                else -> true
            }
            val ownerOk = ownerFilter == null || td.owner == ownerFilter
            val doneOk = showDone || !td.done
            rangeOk && ownerOk && doneOk
        }
    }
    /**
     * Groups are rebuilt from the filtered list, so each group's count in its header reflects the
     * active filters.
     */
    val groups = remember(baseFiltered, showDone) { groupTodos(baseFiltered, showDone) }

    val notDone = todos.count { !it.done }
    val today = todos.count { td ->
        val d = TimeUtil.parseAt(td.dueAt)
        d != null && TimeUtil.startOfDay(d) == TimeUtil.todayStart() && !td.done
    }

    Box(Modifier.fillMaxSize()) {
      Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("待办", fontSize = 21.sp, fontWeight = FontWeight.Bold, color = Ink.text)
                Spacer(Modifier.height(5.dp))
                Text("$notDone 项未完成 · $today 项今天到期", fontSize = 11.5.sp, color = Ink.dim)
            }
            IconButton(onClick = { Refresh.bump() }) { Icon(Icons.Filled.Refresh, null, tint = Ink.text2, modifier = Modifier.size(19.dp)) }
        }
        Spacer(Modifier.height(8.dp))

        // 时间范围 + 显示已完成
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            listOf("今日", "本周", "全部").forEachIndexed { i, label ->
                ChoiceChip(label = label, selected = rangeIndex == i, onClick = { rangeIndex = i })
            }
            ChoiceChip(label = "含已完成", selected = showDone, onClick = { showDone = !showDone })
        }
        Spacer(Modifier.height(7.dp))

        // 责任人 chip 条
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            ChoiceChip(label = "全部负责人", selected = ownerFilter == null, onClick = { ownerFilter = null })
            ChoiceChip(label = "未指派", selected = ownerFilter == "", onClick = { ownerFilter = "" })
            owners.forEach { owner -> ChoiceChip(label = owner, selected = ownerFilter == owner, onClick = { ownerFilter = owner }) }
        }

        when {
            // The branches are checked in order, so an error message replaces the list even when
            // data is loaded. The empty-state hint shows only when loading has finished without an
            // error.
            loading && todos.isEmpty() -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Ink.blue) }
            error != null -> Box(Modifier.fillMaxWidth().padding(20.dp)) { Text(error!!, color = Ink.red, fontSize = 12.5.sp) }
            groups.isEmpty() -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                Text("这里还没有待办\n可以点右下角「新建待办」，或在记录详情里让 AI 抽出来", color = Ink.dim, fontSize = 13.sp, lineHeight = 21.sp, textAlign = TextAlign.Center)
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 12.dp, bottom = 76.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                groups.forEach { group ->
                    item(key = "head:${group.title}") { TodoGroupHeader(group) }
                    items(group.items, key = { it.id }) { todo ->
                        TodoItemRow(todo, scope, onOpen, { error = it }, { editing = it })
                    }
                }
            }
        }
      }

        Row(
            Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 18.dp, bottom = 14.dp)
                .height(44.dp)
                .background(Brush.linearGradient(listOf(Color(0xFF4C8DFF), Color(0xFF2163E8))), RoundedCornerShape(22.dp))
                .clickable { creating = true }
                .padding(start = 13.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Filled.Add, null, tint = Color.White, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("新建待办", fontSize = 12.5.sp, color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }

    /**
     * The dialog is composed only while one of these flags is set, so its remembered field state
     * starts fresh each time it opens.
     */
    if (creating || editing != null) {
        TodoEditDialog(
            todo = editing,
            saving = saving,
            onDismiss = {
                if (!saving) {
                    // Both flags are cleared because either one alone keeps the dialog open.
                    creating = false
                    editing = null
                }
            },
            onSave = { draft ->
                scope.launch {
                    // Guards against a second launch that starts before the first one has set
                    // saving. The confirm button is also disabled while saving.
                    if (saving) return@launch
                    saving = true
                    error = null
                    val result = runCatching {
                        // A blank due input becomes a null dueAt, passed straight to createTodo or
                        // updateTodo.
                        val local = dueInputToEpochOrNull(draft.dueInput)
                        if (draft.id.isNullOrBlank()) {
                            toast(context, "待办已创建")
                            Api.createTodo(draft.title, draft.assignee, local)
                        } else {
                            toast(context, "待办已更新")
                            Api.updateTodo(draft.id, draft.title, body = null, owner = draft.assignee, dueAt = local)
                        }
                    }
                    saving = false
                    // The dialog closes only on success, so a failure leaves the user's input in
                    // place and shows the message in the screen's error slot. The message uses a
                    // create or save prefix depending on whether the draft had an id.
                    result.onSuccess {
                        editing = null
                        creating = false
                        Refresh.bump()
                    }.onFailure {
                        // Setting error also hides the list, through the first matching branch of
                        // the when above, until the next successful reload.
                        error = if (draft.id.isNullOrBlank()) {
                            "创建待办失败：${it.message}"
                        } else {
                            "保存失败：${it.message}"
                        }
                    }
                }
            },
        )
    }
}

/**
 * Pill-shaped toggle chip. When color is left Unspecified, a selected chip uses Ink.blue, and a
 * given color is used at 0.18 alpha for the background and at full strength for the text.
 */
@Composable private fun ChoiceChip(label: String, selected: Boolean, color: Color = Color.Unspecified, onClick: () -> Unit) {
    val bg = when {
        selected && color != Color.Unspecified -> color.copy(alpha = 0.18f)
        selected -> Ink.blue.copy(alpha = 0.25f)
        else -> Color(0x08FFFFFF)
    }
    val fg = when {
        selected && color != Color.Unspecified -> color
        selected -> Ink.blue
        else -> Ink.dim
    }
    Text(
        label,
        color = fg,
        fontSize = 11.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 11.dp, vertical = 5.dp)
    )
}

@Composable private fun TodoEditDialog(
    todo: Todo?,
    saving: Boolean,
    onDismiss: () -> Unit,
    onSave: (TodoDraft) -> Unit,
) {
    var title by remember { mutableStateOf(todo?.title.orEmpty()) }
    var detail by remember { mutableStateOf(todo?.detail.orEmpty()) }
    var assignee by remember { mutableStateOf(todo?.owner.orEmpty()) }
    var dueInput by remember { mutableStateOf(todo?.dueAt?.let(TimeUtil::dayKey).orEmpty()) }
    val dueValue = dueInput.trim()
    // An empty or whitespace-only due input counts as valid and means no due date. Any other value
    // must pass both isValidDateKey and parseDateKey, or the hint appears and Save is disabled.
    val dueInvalid = dueInput.isNotBlank() &&
        dueValue.isNotBlank() &&
        (!TimeUtil.isValidDateKey(dueValue) || TimeUtil.parseDateKey(dueValue) == null)
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Ink.card,
        title = { Text(if (todo == null) "新建待办" else "编辑待办", color = Ink.text, fontSize = 15.sp) },
        text = {
            Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("标题") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = assignee, onValueChange = { assignee = it }, label = { Text("负责人") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = dueInput, onValueChange = { dueInput = it }, label = { Text("到期日期 (yyyy-MM-dd)") }, singleLine = true, modifier = Modifier.fillMaxWidth(), supportingText = { if (dueInvalid) Text("日期格式应为 2026-07-14") })
                OutlinedTextField(value = detail, onValueChange = { detail = it }, label = { Text("说明") }, minLines = 3, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            TextButton(
                enabled = !saving && title.trim().isNotBlank() && !dueInvalid,
                onClick = {
                    onSave(
                        TodoDraft(
                            id = todo?.id,
                            title = title.trim(),
                            detail = detail.trim(),
                            assignee = assignee.trim(),
                            dueInput = dueInput.trim(),
                        )
                    )
                },
            ) {
                if (saving) CircularProgressIndicator(color = Ink.blue, modifier = Modifier.size(15.dp), strokeWidth = 2.dp) else Text("保存")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving) { Text("取消") } },
    )
}

// ────────────────────────────────────────────────────────────────────────
// 按到期日分组
// ────────────────────────────────────────────────────────────────────────

private data class TodoGroup(
    val title: String,
    val accent: Color,
    val items: List<Todo>,
)

private fun groupTodos(todos: List<Todo>, showDone: Boolean): List<TodoGroup> {
    val now = System.currentTimeMillis()
    val today = TimeUtil.startOfDay(now)
    /**
     * Day boundaries are built by adding fixed 24-hour steps to today's start.
     */
    val tomorrow = today + 86_400_000L
    val nextWeek = today + 7 * 86_400_000L

    val overdue = mutableListOf<Todo>()
    val todayItems = mutableListOf<Todo>()
    val tomorrowItems = mutableListOf<Todo>()
    val weekItems = mutableListOf<Todo>()
    val later = mutableListOf<Todo>()
    val noDue = mutableListOf<Todo>()
    val done = mutableListOf<Todo>()
    todos.forEach { todo ->
        if (todo.done) {
            if (showDone) done += todo
            return@forEach
        }
        val due = TimeUtil.parseAt(todo.dueAt)
        when {
            due == null -> noDue += todo
            due < today -> overdue += todo
            due < tomorrow -> todayItems += todo
            // Inside the week window, only a due time whose start of day equals tomorrow goes to
            // the tomorrow group, and every other day in the window goes to the this-week group.
            due < nextWeek -> when (TimeUtil.startOfDay(due)) {
                tomorrow -> tomorrowItems += todo
                else -> weekItems += todo
            }
            else -> later += todo
        }
    }
    fun due(td: Todo) = TimeUtil.parseAt(td.dueAt) ?: Long.MAX_VALUE
    return buildList {
        // The order runs from most urgent to least, which fixes the order of headers in the
        // LazyColumn.
        if (overdue.isNotEmpty()) add(TodoGroup("已逾期", Ink.red, overdue.sortedBy(::due)))
        if (todayItems.isNotEmpty()) add(TodoGroup("今天", Ink.orange, todayItems.sortedBy(::due)))
        if (tomorrowItems.isNotEmpty()) add(TodoGroup("明天", Ink.blue, tomorrowItems.sortedBy(::due)))
        if (weekItems.isNotEmpty()) add(TodoGroup("本周内", Ink.purple, weekItems.sortedBy(::due)))
        if (later.isNotEmpty()) add(TodoGroup("更晚", Ink.sub, later.sortedBy(::due)))
        if (noDue.isNotEmpty()) add(TodoGroup("未定日期", Ink.sub, noDue))
        // Completed items are listed with the most recent updatedAt first.
        if (done.isNotEmpty()) add(TodoGroup("已完成", Ink.sub, done.sortedByDescending { it.updatedAt }))
    }
}

@Composable private fun TodoGroupHeader(group: TodoGroup) {
    Row(
        Modifier.padding(top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Box(Modifier.size(6.dp).clip(RoundedCornerShape(3.dp)).background(group.accent))
        Text(group.title, color = group.accent, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
        Text(group.items.size.toString(), color = Ink.sub, fontSize = 10.5.sp)
    }
}

/** 待办行：负责人 chip + 标题 + 来源记录 + 到期日徽章 + 右滑完成/删除 */
@Composable private fun TodoItemRow(
    todo: Todo,
    scope: CoroutineScope,
    onOpen: (String) -> Unit,
    setError: (String?) -> Unit,
    setEditing: (Todo) -> Unit,
) {
    val isDone = todo.done
    val isOverdue = !isDone && TimeUtil.isOverdue(todo.dueAt)
    val ownerColor = Ink.ownerColor(todo.owner)
    // Both swipe directions launch the network call and then return false, which rejects the
    // dismiss so the row slides back. The change then appears through the Refresh.bump() reload,
    // and a failure is reported through setError.
    val dismiss = rememberSwipeToDismissBoxState(confirmValueChange = { value ->
        when (value) {
            SwipeToDismissBoxValue.StartToEnd -> {
                scope.launch {
                    runCatching { Api.toggleTodo(todo.id, todo.done) }
                        .onSuccess { Refresh.bump() }
                        .onFailure { setError("更新失败：${it.message}") }
                }
                false
            }
            SwipeToDismissBoxValue.EndToStart -> {
                scope.launch {
                    runCatching { Api.deleteTodo(todo.id) }
                        .onSuccess { Refresh.bump() }
                        .onFailure { setError("删除失败：${it.message}") }
                }
                false
            }
            else -> false
        }
    })
    // The background colour and label follow the current swipe direction: green for start-to-end
    // (toggle) and red for end-to-start (delete).
    SwipeToDismissBox(
        state = dismiss,
        backgroundContent = {
            val isStart = dismiss.dismissDirection == SwipeToDismissBoxValue.StartToEnd
            val bg = if (isStart) Ink.green.copy(0.22f) else Ink.red.copy(0.22f)
            Box(
                Modifier.fillMaxSize().clip(RoundedCornerShape(11.dp)).background(bg).padding(horizontal = 16.dp),
                contentAlignment = if (isStart) Alignment.CenterStart else Alignment.CenterEnd
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (isStart) {
                        Icon(if (isDone) Icons.Filled.Restore else Icons.Filled.Done, null, tint = if (isDone) Ink.blue else Ink.green, modifier = Modifier.size(18.dp))
                        Text(if (isDone) "恢复" else "完成", color = if (isDone) Ink.blue else Ink.green, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                    } else {
                        Icon(Icons.Filled.Delete, null, tint = Ink.red, modifier = Modifier.size(18.dp))
                        Text("删除", color = Ink.red, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    ) {
        // Tapping a row opens its linked meeting through onOpen when meetingId is non-blank. Only
        // rows with no meeting open the edit dialog.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(11.dp))
                .background(Ink.card)
                .then(if (isOverdue) Modifier.border(1.dp, Ink.red.copy(alpha = 0.40f), RoundedCornerShape(11.dp)) else Modifier)
                .clickable { if (todo.meetingId.isNotBlank()) onOpen(todo.meetingId) else setEditing(todo) }
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            AvatarChip(todo.owner.ifBlank { "未指派" }, ownerColor)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    todo.title,
                    color = if (isDone) Ink.sub else Ink.text,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = if (isDone) TextStyle(textDecoration = TextDecoration.LineThrough) else TextStyle.Default
                )
                if (todo.meetingTitle.isNotBlank()) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                        Icon(Icons.Filled.Description, null, tint = Ink.sub, modifier = Modifier.size(12.dp))
                        Text(todo.meetingTitle, color = Ink.dim, fontSize = 10.2.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            if (todo.dueAt != null || isDone) {
                // The branches are checked in order: done wins over overdue, overdue wins over
                // today, and the today label applies when the due day's start equals todayStart.
                val (dueColor, dueText) = when {
                    isDone -> Ink.green to "已完成"
                    isOverdue -> Ink.red to TimeUtil.fmtShort(todo.dueAt)
                    TimeUtil.parseAt(todo.dueAt)?.let { TimeUtil.startOfDay(it) } == TimeUtil.todayStart() -> Ink.orange to "今天"
                    else -> Ink.sub to TimeUtil.fmtShort(todo.dueAt)
                }
                Text(
                    dueText,
                    color = dueColor,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier
                        .clip(RoundedCornerShape(99.dp))
                        .background(dueColor.copy(alpha = 0.15f))
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                )
            }
        }
    }
}
