/*
 * The schedule tab: events expanded into occurrences over the coming days, grouped by day, with an
 * editor, delete, the 仅此次 / 全部 question for repeating events, and linking recordings.
 * Every change goes through Api and then Refresh.bump(), which reloads the list.
 */
package com.callenia.meetnote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 展示的天数（从今天起） */
private const val DAYS = 31

/**
 * Each pair is the stored rule value and its label. The editor shows the chips in this order, and
 * OccurrenceRow turns the list into a map to look up a row's label.
 */
private val REPEATS = listOf("none" to "不重复", "daily" to "每天", "weekly" to "每周", "monthly" to "每月")

/** 提醒选项：(提前分钟, 标签)，0 = 不提醒 */
private val EVENT_REMINDS = listOf(0 to "不提醒", 10 to "提前 10 分钟", 30 to "提前 30 分钟", 60 to "提前 1 小时")

/**
 * A blank rule and "none" both count as not repeating. Only events passing this check get the 仅此次
 * / 全部 question and a repeat label on their row.
 */
private fun repeats(e: EventItem) = e.repeatRule.isNotBlank() && e.repeatRule != "none"

/**
 * onNavigate receives the id of a linked recording when one is tapped in a row. Each dialog has
 * its own state variable below: a null or false value keeps that dialog closed.
 */
@Composable
fun ScheduleScreen(onNavigate: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tick by Refresh.tick.collectAsState()
    var occurrences by remember { mutableStateOf<List<Occurrence>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    // This holds the whole occurrence, not only its event. The editor then starts from this
    // occurrence's own date and time, and a series edit can measure how far this occurrence lies
    // from the series start.
    var editing by remember { mutableStateOf<Occurrence?>(null) }
    var linking by remember { mutableStateOf<EventItem?>(null) }
    // 编辑器可选的机构 / 地点 / 客户
    var configs by remember { mutableStateOf(emptyMap<String, List<String>>()) }
    // 重复日程的范围提问：(动作名, 按 scope 执行)
    var asking by remember { mutableStateOf<Pair<String, suspend (String) -> Unit>?>(null) }

    // Keyed on the refresh tick, so every Refresh.bump() cancels any running load and starts a
    // fresh one. A failure in any step, including the three config lookups, lands in the catch and
    // sets error.
    LaunchedEffect(tick) {
        loading = true
        try {
            val from = TimeUtil.todayStart()
            // The window runs from today's midnight to one millisecond before midnight DAYS days
            // later. With 31 days, that covers today and the following 30 days, with an inclusive
            // upper bound.
            occurrences = TimeUtil.expand(Api.listEvents(), from, from + DAYS * TimeUtil.DAY_MS - 1)
            error = null
            // Reminders are rescheduled only after a successful expansion, from the same list the
            // screen shows. A failed load leaves the earlier reminders as they were.
            Reminders.scheduleEvents(context, occurrences)
            configs = listOf("org", "location", "customer").associateWith { k -> Api.listConfigItems(k).map { it.name } }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message }
        // Reached after both success and ordinary failure, so the spinner cannot stay up after a
        // failed load.
        loading = false
    }

    // Every run { ... } in this screen resolves to this local helper. It launches the block and
    // bumps Refresh only when the block returns, which reloads the list. Any thrown exception
    // shows as a toast instead, with a fallback text when it has no message.
    fun run(block: suspend () -> Unit) {
        scope.launch {
            try { block(); Refresh.bump() } catch (e: Exception) { toast(context, e.message ?: "操作失败") }
        }
    }

    // Keys are the start-of-day milliseconds of each occurrence. groupBy keeps first-seen order,
    // so days appear in the order the expanded list gives them. The map is rebuilt only when the
    // occurrence list changes.
    val days = remember(occurrences) { occurrences.groupBy { TimeUtil.startOfDay(it.startMs) } }

    Box(Modifier.fillMaxSize()) {
      Column(Modifier.fillMaxSize().padding(horizontal = 18.dp)) {
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("日程", fontSize = 21.sp, fontWeight = FontWeight.Bold, color = Ink.text)
                Spacer(Modifier.height(5.dp))
                // This counts occurrences, not events. A single daily event adds one for every day
                // in the window, up to 31.
                Text("未来 $DAYS 天 · ${occurrences.size} 项", fontSize = 11.5.sp, color = Ink.dim)
            }
            // Manual reload: this only bumps the tick, and the effect above does the actual
            // loading.
            IconButton(onClick = { Refresh.bump() }) { Icon(Icons.Filled.Refresh, null, tint = Ink.text2, modifier = Modifier.size(19.dp)) }
        }
        when {
            // The spinner appears only while nothing has been shown yet. On later reloads the old
            // list stays visible until the new one arrives.
            loading && occurrences.isEmpty() -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Ink.blue) }
            // error is a delegated property, so Kotlin cannot smart-cast it after the null check
            // and the !! is needed. An error hides the list even when occurrences were loaded.
            error != null -> Box(Modifier.fillMaxWidth().padding(20.dp)) { Text(error!!, color = Ink.red, fontSize = 12.5.sp) }
            days.isEmpty() -> Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                Text("未来 $DAYS 天没有日程\n点右下角「新建日程」添加", color = Ink.dim, fontSize = 13.sp, lineHeight = 21.sp, textAlign = TextAlign.Center)
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 12.dp, bottom = 76.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Header keys carry a "day:" prefix because LazyColumn needs every key in the list
                // to be unique, across headers and occurrence rows alike.
                days.forEach { (day, list) ->
                    item(key = "day:$day") { Text(TimeUtil.fullDay(day), color = Ink.dim, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
                    // On delete, a repeating event opens the scope question. "one" passes this
                    // occurrence's dateKey, and any other scope passes an empty string. A
                    // non-repeating event is deleted straight away through run.
                    items(list, key = { it.key }) { o ->
                        OccurrenceRow(o, onNavigate, onEdit = { editing = o }, onLink = { linking = o.event }, onDelete = {
                            val id = o.event.id
                            if (repeats(o.event)) asking = "删除" to { s -> Api.deleteEvent(id, s, if (s == "one") o.dateKey else "") }
                            else run { Api.deleteEvent(id) }
                        })
                    }
                }
            }
        }
      }
        // The create button is drawn after the column inside the Box, so it floats over the list's
        // bottom-right corner. The list's 76 dp bottom padding is more than the button's 44 dp
        // height plus its 14 dp margin (58 dp), so the last row can scroll clear of it.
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
            Text("新建日程", fontSize = 12.5.sp, color = Color.White, fontWeight = FontWeight.SemiBold)
        }
    }

    // One dialog serves both modes: a null occurrence means create. o is read from editing before
    // the save callback clears editing, so the callback still sees the occurrence being edited.
    if (creating || editing != null) {
        val o = editing
        EventEditDialog(o, configs, onDismiss = { creating = false; editing = null }) { d ->
            creating = false; editing = null
            // The cases run in order: create, then a plain update for non-repeating events, then
            // the scope question for repeating ones. Only the last waits for the user's choice
            // before calling Api.
            when {
                o == null -> run { Api.createEvent(d) }
                !repeats(o.event) -> run { Api.updateEvent(o.event.id, d) }
                else -> asking = "修改" to { s ->
                    if (s == "one") Api.updateEvent(o.event.id, d, "one", o.dateKey)
                    else {
                        // 改整个系列：把这次的日期改动平移到系列的起点
                        val shift = (TimeUtil.parseAt(o.event.startAt) ?: o.startMs) - o.startMs
                        // Parses a saved timestamp, adds the shift and formats it again. A value
                        // that fails to parse is treated as 0 before the shift.
                        fun moved(v: String) = TimeUtil.at((TimeUtil.parseAt(v) ?: 0) + shift)
                        // Example: the series starts Monday 09:00 and the edited occurrence is
                        // Wednesday 09:00, so shift is minus two days. If the user saves Wednesday
                        // 10:00–11:00, the series is updated to Monday 10:00–11:00, which keeps
                        // every other occurrence's pattern.
                        Api.updateEvent(o.event.id, d.copy(startAt = moved(d.startAt), endAt = moved(d.endAt)))
                    }
                }
            }
        }
    }

    // The confirm button sends "all" and the dismiss button sends "one". Tapping outside the
    // dialog or pressing back only clears asking and changes nothing. asking is cleared before
    // run, so the dialog closes at once while the request continues in the background.
    asking?.let { (verb, act) ->
        AlertDialog(
            onDismissRequest = { asking = null },
            title = { Text("${verb}重复日程") },
            text = { Text("只${verb}这一次，还是整个系列？") },
            confirmButton = { TextButton(onClick = { asking = null; run { act("all") } }) { Text("全部") } },
            dismissButton = { TextButton(onClick = { asking = null; run { act("one") } }) { Text("仅此次") } },
            containerColor = Ink.panel2, titleContentColor = Ink.text, textContentColor = Ink.dim,
        )
    }

    // The dialog returns the full chosen id list, which is sent as the event's new set of linked
    // recordings.
    linking?.let { ev ->
        LinkRecordingsDialog(ev, onDismiss = { linking = null }) { ids -> linking = null; run { Api.setEventRecordings(ev.id, ids) } }
    }
}

/**
 * Shows one occurrence using that occurrence's own start and end. Title, places, repeat rule and
 * recordings come from the shared event, so every occurrence of a series shows the same
 * recordings.
 */
@Composable
private fun OccurrenceRow(o: Occurrence, onOpen: (String) -> Unit, onEdit: () -> Unit, onLink: () -> Unit, onDelete: () -> Unit) {
    val e = o.event
    Column(Modifier.fillMaxWidth().background(Ink.panel, RoundedCornerShape(14.dp)).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // All-day events show a label instead of times.
                val range = if (e.allDay) "全天" else "${TimeUtil.time(o.startMs)} – ${TimeUtil.time(o.endMs)}"
                // Example: "weekly" on a repeating event gives " · 每周". A rule that is missing
                // from REPEATS, or an event that does not repeat, gives an empty suffix.
                val rule = REPEATS.toMap()[e.repeatRule]?.takeIf { repeats(e) }?.let { " · $it" } ?: ""
                Text(range + rule, color = Ink.blue, fontSize = 11.5.sp)
                Text(e.title, color = Ink.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Only the non-blank fields are joined. If all three are blank, the info line is
                // left out.
                val info = listOf(e.org, e.location, e.customer).filter { it.isNotBlank() }.joinToString(" · ")
                if (info.isNotEmpty()) Text(info, color = Ink.dim, fontSize = 12.sp)
            }
            IconButton(onClick = onLink, modifier = Modifier.size(34.dp)) { Icon(Icons.Filled.Link, "关联录音", tint = Ink.faint) }
            IconButton(onClick = onEdit, modifier = Modifier.size(34.dp)) { Icon(Icons.Filled.Edit, "编辑", tint = Ink.faint) }
            IconButton(onClick = onDelete, modifier = Modifier.size(34.dp)) { Icon(Icons.Filled.Delete, "删除", tint = Ink.faint) }
        }
        // Tapping a recording passes its id to onOpen, which is the screen's onNavigate.
        e.recordings.forEach { r ->
            Text("🎙 ${r.title}", color = Ink.text2, fontSize = 12.5.sp, modifier = Modifier.fillMaxWidth().clickable { onOpen(r.id) }.padding(vertical = 4.dp))
        }
    }
}

/** 一行可选的配置项（再点一次取消）；当前值不在配置里也列出 */
@Composable
private fun ColumnScope.ConfigChoices(label: String, names: List<String>, value: String, onPick: (String) -> Unit) {
    Spacer(Modifier.height(10.dp))
    Text(label, fontSize = 10.5.sp, color = Ink.faint)
    Spacer(Modifier.height(5.dp))
    // The current value is added so that a value no longer in the settings can still be seen and
    // cleared. Example: names [A, B] with value C gives [A, B, C]; value A gives [A, B] after
    // distinct. Blank entries are dropped.
    val all = (names + value).filter { it.isNotBlank() }.distinct()
    // The hint shows only when there are no configured names and no current value. The empty row
    // below is still laid out.
    if (all.isEmpty()) Text("在设置里添加", fontSize = 11.sp, color = Ink.faint)
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Tapping the selected chip passes an empty string, which clears the field.
        all.forEach { n -> ChoiceChip(n, n == value) { onPick(if (n == value) "" else n) } }
    }
}

/** 新建 / 编辑日程；o 为被编辑的那次发生，表单从它的日期和时间开始 */
@Composable
private fun EventEditDialog(o: Occurrence?, items: Map<String, List<String>>, onDismiss: () -> Unit, onSave: (EventDraft) -> Unit) {
    // Editor state is remembered without keys. It is taken from o only when the dialog enters
    // composition, and the screen removes the dialog when it closes, so each opening starts fresh.
    val e = o?.event
    var title by remember { mutableStateOf(e?.title ?: "") }
    // A new event starts today at 09:00.
    var start by remember { mutableStateOf(o?.startMs ?: TimeUtil.withTime(TimeUtil.todayStart(), 9, 0)) }
    // Uses the initial start: 3,600,000 ms is one hour, so a new event runs 09:00–10:00.
    var end by remember { mutableStateOf(o?.endMs ?: (start + 3_600_000)) }
    var allDay by remember { mutableStateOf(e?.allDay ?: false) }
    var org by remember { mutableStateOf(e?.org ?: "") }
    var location by remember { mutableStateOf(e?.location ?: "") }
    var customer by remember { mutableStateOf(e?.customer ?: "") }
    var remind by remember { mutableStateOf(e?.remindMin ?: 0) }
    // A blank stored rule becomes "none" so that the 不重复 chip shows as selected.
    var repeat by remember { mutableStateOf(e?.repeatRule?.ifBlank { "none" } ?: "none") }
    // Holds the end date in milliseconds, or null for no end date. The 不截止 chip shows as selected
    // exactly when this is null.
    var until by remember { mutableStateOf(TimeUtil.parseAt(e?.repeatUntil ?: "")) }
    var note by remember { mutableStateOf(e?.note ?: "") }
    // 打开的选择器："date" / "until" / "start" / "end"
    var pick by remember { mutableStateOf<String?>(null) }

    // Each button only records which picker to open. The picker dialogs at the end of this
    // function read pick and show themselves.
    @Composable
    fun PickButton(text: String, key: String, modifier: Modifier) = Button(
        onClick = { pick = key }, modifier = modifier.height(42.dp), shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Ink.panel3),
    ) { Text(text, fontSize = 13.sp, maxLines = 1) }

    // Saving trims the title and, for all-day events, replaces the times with 00:00 and 23:59 on
    // the start's day. The end date is sent only when the event repeats, as a date string or an
    // empty string for no end. The save button stays disabled while the title is blank.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (e == null) "新建日程" else "编辑日程") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The title is the only required field. A blank or whitespace-only title keeps 保存
                // disabled.
                OutlinedTextField(value = title, onValueChange = { title = it }, label = { Text("标题 *") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = fieldColors())
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Picking a date moves both start and end to that day and keeps their times.
                    PickButton(TimeUtil.monthDay(start), "date", Modifier.weight(1f))
                    ChoiceChip("全天", allDay) { allDay = !allDay }
                }
                // For all-day events the time buttons are hidden. The stored times are kept but
                // are replaced with 00:00 and 23:59 when saving.
                if (!allDay) {
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        PickButton(TimeUtil.time(start), "start", Modifier.weight(1f))
                        PickButton(TimeUtil.time(end), "end", Modifier.weight(1f))
                    }
                }
                ConfigChoices("机构", items["org"].orEmpty(), org) { org = it }
                ConfigChoices("地点", items["location"].orEmpty(), location) { location = it }
                ConfigChoices("客户", items["customer"].orEmpty(), customer) { customer = it }
                Spacer(Modifier.height(10.dp))
                Text("提醒", fontSize = 10.5.sp, color = Ink.faint)
                Spacer(Modifier.height(5.dp))
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A value of 0 means no reminder, and the chip for the current value shows as
                    // selected.
                    EVENT_REMINDS.forEach { (v, lbl) -> ChoiceChip(lbl, remind == v) { remind = v } }
                }
                Spacer(Modifier.height(10.dp))
                Text("重复", fontSize = 10.5.sp, color = Ink.faint)
                Spacer(Modifier.height(5.dp))
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    REPEATS.forEach { (v, lbl) -> ChoiceChip(lbl, repeat == v) { repeat = v } }
                }
                // The end-date row shows only for repeating events. An end date picked earlier is
                // dropped when saving if the rule is set back to 不重复.
                if (repeat != "none") {
                    Spacer(Modifier.height(6.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        PickButton(until?.let { "截止 " + TimeUtil.monthDay(it) } ?: "截止日期", "until", Modifier.weight(1f))
                        ChoiceChip("不截止", until == null) { until = null }
                    }
                }
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text("备注") }, maxLines = 4,
                    modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = fieldColors())
            }
        },
        confirmButton = {
            TextButton(enabled = title.isNotBlank(), onClick = {
                val s = if (allDay) TimeUtil.withTime(start, 0, 0) else start
                val t = if (allDay) TimeUtil.withTime(start, 23, 59) else end
                val u = if (repeat == "none") "" else until?.let { TimeUtil.date(it) } ?: ""
                onSave(EventDraft(title.trim(), TimeUtil.at(s), TimeUtil.at(t), allDay, org, location, customer, remind, repeat, u, note))
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        containerColor = Ink.panel2, titleContentColor = Ink.text, textContentColor = Ink.dim,
    )

    // 官方日期、时间选择器
    if (pick == "date" || pick == "until") {
        // For the end-date picker, the dialog opens on the current end date, or on start plus 28
        // days when there is none. For example, a start on the 1st shows the 29th. The elvis
        // applies only to the end-date branch.
        DateDialog(if (pick == "date") start else until ?: (start + 28 * TimeUtil.DAY_MS), onDismiss = { pick = null }) { day ->
            if (pick == "until") until = day
            else {
                // start and end both move to the picked day. Each keeps its own hour and minute,
                // so the event's length on that day stays the same.
                start = TimeUtil.withTime(day, TimeUtil.hourOf(start), TimeUtil.minuteOf(start))
                end = TimeUtil.withTime(day, TimeUtil.hourOf(end), TimeUtil.minuteOf(end))
            }
        }
    }
    // Both time pickers open on the value they edit.
    if (pick == "start" || pick == "end") {
        TimeDialog(if (pick == "start") start else end, onDismiss = { pick = null }) { h, m ->
            val v = TimeUtil.withTime(start, h, m)
            if (pick == "start") start = v else end = v
        }
    }
}

/** 从录音列表里勾选要关联的录音 */
@Composable
private fun LinkRecordingsDialog(event: EventItem, onDismiss: () -> Unit, onSave: (List<String>) -> Unit) {
    // Lets the user tick sessions to link to this event and returns the chosen ids through onSave.
    val context = LocalContext.current
    var sessions by remember { mutableStateOf<List<SessionSummary>?>(null) }
    // The selection starts with the event's current recordings. Ids that do not appear in the
    // loaded list stay selected and are saved again.
    var picked by remember { mutableStateOf(event.recordings.map { it.id }.toSet()) }
    // 保存 is disabled until the load has finished, whether it succeeded or fell back to an empty
    // list.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("关联录音") },
        text = {
            // Loaded from the dialog's own content, so the list cannot arrive before it is shown.
            LaunchedEffect(Unit) {
                // On failure the dialog shows a toast and uses an empty list, so the spinner ends
                // and saving becomes possible. Cancellation is rethrown so that closing the dialog
                // during the load shows no toast.
                sessions = try { Api.listSessions() } catch (e: CancellationException) { throw e } catch (e: Exception) { toast(context, e.message ?: "加载失败"); emptyList() }
            }
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A local copy lets Kotlin smart-cast the delegated state in the branches below.
                val list = sessions
                when {
                    // null means the load is still running.
                    list == null -> CircularProgressIndicator(color = Ink.blue)
                    list.isEmpty() -> Text("还没有录音")
                    else -> list.forEach { s ->
                        val day = TimeUtil.parseAt(s.createdAt)?.let { " · " + TimeUtil.monthDay(it) } ?: ""
                        // Each tap adds the id to the set or removes it.
                        ChoiceChip(s.title + day, s.id in picked) { picked = if (s.id in picked) picked - s.id else picked + s.id }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSave(picked.toList()) }, enabled = sessions != null) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        containerColor = Ink.panel2, titleContentColor = Ink.text, textContentColor = Ink.dim,
    )
}
