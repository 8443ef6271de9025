/*
 * STUB: the in-memory data of the stub server (stand-in for the real server's database):
 * templates, config items, sessions with their audio and segments, to-dos, events, and the
 * event–session links. Tests may read and change it directly.
 */
package com.callenia.meetnote.stub

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class StubTemplate(val id: String, var name: String, var prompt: String) {
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("prompt", prompt)
}

class StubConfigItem(val id: String, val kind: String, var name: String, val sort: Int) {
    fun json(): JSONObject = JSONObject().put("id", id).put("kind", kind).put("name", name).put("sort", sort)
}

class StubSegment(val beginMs: Long, val endMs: Long, val text: String)

class StubSession(val id: String, var title: String, var createdAt: String, val templateId: String) {
    var status = "created"
    /** PCM 16-bit mono at [StubWriters.SAMPLE_RATE]. */
    val audio = ByteArrayOutputStream()
    val segments = mutableListOf<StubSegment>()
    var minutes = ""
    var minutesAt = ""
    val durationSec: Double get() = audio.size() / (2.0 * StubWriters.SAMPLE_RATE)
    val transcript: String get() = segments.joinToString("\n") { it.text }

    fun summaryJson(): JSONObject = JSONObject().put("id", id).put("title", title).put("created_at", createdAt)
        .put("duration_sec", durationSec).put("status", status).put("segment_count", segments.size)
        .put("has_minutes", minutes.isNotEmpty())
}

class StubTodo(
    val id: String, var text: String, var owner: String, var dueAt: String, var priority: Int,
    var remindMin: Int, var customer: String, val sessionId: String, val source: String, val createdAt: String,
) {
    var done = false
}

class StubEvent(val id: String) {
    var title = ""; var startAt = ""; var endAt = ""; var allDay = false
    var org = ""; var location = ""; var customer = ""; var remindMin = 0
    var repeatRule = "none"; var repeatUntil = ""; var note = ""
    val exceptions = mutableListOf<String>()

    /** The eleven keys of the app's event draft. */
    fun apply(b: JSONObject) {
        title = b.str("title"); startAt = b.str("start_at"); endAt = b.str("end_at")
        allDay = b.optBoolean("all_day"); org = b.str("org"); location = b.str("location")
        customer = b.str("customer"); remindMin = b.optInt("remind_min")
        repeatRule = b.str("repeat_rule").ifEmpty { "none" }; repeatUntil = b.str("repeat_until"); note = b.str("note")
        if (title.isBlank() || startAt.isBlank()) throw ApiError(400, "日程需要标题和开始时间")
    }

    fun linkedJson(): JSONObject = JSONObject().put("id", id).put("title", title).put("start_at", startAt)
        .put("end_at", endAt).put("all_day", allDay).put("org", org).put("location", location)
}

class StubStore {
    private val seq = AtomicInteger(0)
    val templates = LinkedHashMap<String, StubTemplate>()
    val configItems = LinkedHashMap<String, StubConfigItem>()
    val sessions = LinkedHashMap<String, StubSession>()
    val todos = LinkedHashMap<String, StubTodo>()
    val events = LinkedHashMap<String, StubEvent>()
    /** (event id, session id) pairs. */
    val links = mutableListOf<Pair<String, String>>()

    init {
        addTemplate("通用纪要", "整理会议主题、结论和待办事项")
    }

    private fun newId(prefix: String) = "$prefix${seq.incrementAndGet()}"

    fun template(id: String) = templates[id] ?: throw ApiError(404, "模板不存在")
    fun configItem(id: String) = configItems[id] ?: throw ApiError(404, "配置项不存在")
    fun session(id: String) = sessions[id] ?: throw ApiError(404, "会话不存在")
    fun todo(id: String) = todos[id] ?: throw ApiError(404, "待办不存在")
    fun event(id: String) = events[id] ?: throw ApiError(404, "日程不存在")

    fun addTemplate(name: String, prompt: String): StubTemplate {
        if (name.isBlank()) throw ApiError(400, "模板名称不能为空")
        return StubTemplate(newId("t"), name, prompt).also { templates[it.id] = it }
    }

    fun addConfigItem(kind: String, name: String): StubConfigItem {
        if (kind.isBlank() || name.isBlank()) throw ApiError(400, "配置项需要类别和名称")
        return StubConfigItem(newId("c"), kind, name, configItems.size).also { configItems[it.id] = it }
    }

    fun addSession(title: String, templateId: String): StubSession {
        val created = now()
        val name = title.ifBlank { "录音 " + created.replace('T', ' ').substring(5, 16) }
        return StubSession(newId("s"), name, created, templateId).also { sessions[it.id] = it }
    }

    fun deleteSession(s: StubSession) {
        sessions.remove(s.id)
        links.removeAll { it.second == s.id }
        todos.values.removeAll { it.sessionId == s.id }
    }

    fun addTodo(text: String, owner: String, dueAt: String, priority: Int, remindMin: Int, customer: String, sessionId: String, source: String) =
        StubTodo(newId("d"), text, owner, dueAt, priority, remindMin, customer, sessionId, source, now()).also { todos[it.id] = it }

    fun addEvent(b: JSONObject) = StubEvent(newId("e")).also { it.apply(b); events[it.id] = it }

    fun eventsOf(sessionId: String) = links.filter { it.second == sessionId }.mapNotNull { events[it.first] }

    fun todoJson(t: StubTodo): JSONObject = JSONObject().put("id", t.id).put("session_id", t.sessionId)
        .put("text", t.text).put("owner", t.owner).put("due", "").put("done", t.done).put("created_at", t.createdAt)
        .put("session_title", sessions[t.sessionId]?.title ?: "").put("due_at", t.dueAt).put("priority", t.priority)
        .put("remind_min", t.remindMin).put("source", t.source).put("customer", t.customer)

    fun eventJson(e: StubEvent): JSONObject = e.linkedJson().put("customer", e.customer).put("remind_min", e.remindMin)
        .put("repeat_rule", e.repeatRule).put("repeat_until", e.repeatUntil).put("note", e.note)
        .put("exceptions", JSONArray(e.exceptions))
        .put("recordings", JSONArray(links.filter { it.first == e.id }.mapNotNull { sessions[it.second] }
            .map { JSONObject().put("id", it.id).put("title", it.title).put("created_at", it.createdAt) }))

    fun detailJson(s: StubSession): JSONObject = s.summaryJson().put("template_id", s.templateId)
        .put("segments", JSONArray(s.segments.map { JSONObject().put("begin_ms", it.beginMs).put("end_ms", it.endMs).put("text", it.text) }))
        .put("transcript", s.transcript).put("minutes", s.minutes).put("minutes_at", s.minutesAt)
        .put("todos", JSONArray(todos.values.filter { it.sessionId == s.id }.map { todoJson(it) }))
        .put("has_audio", s.audio.size() > 0)
        .put("events", JSONArray(eventsOf(s.id).map { it.linkedJson() }))

    companion object {
        fun now(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA).format(Date())
    }
}
