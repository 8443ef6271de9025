package com.callenia.meetnote

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton apart from the shared client, so every caller reuses one connection pool.
 */
object Api {
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    /**
     * The read timeout lets a response stall for up to ten minutes between reads before the call
     * fails, while a connection must open within twenty seconds.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(600, TimeUnit.SECONDS)
        .build()

    /**
     * Returns an unfinished builder so each caller picks the HTTP method and body; the path is
     * appended to the configured server URL as-is.
     */
    private fun request(path: String) =
        Request.Builder().url(Prefs.serverUrl + path).apply {
            // The key header is attached only when a key is set, so an empty key sends no header
            // at all.
            if (Prefs.apiKey.isNotEmpty()) header("X-Api-Key", Prefs.apiKey)
        }

    /**
     * Runs the blocking execute() on Dispatchers.IO, so it is safe to call from the main thread.
     */
    private suspend fun call(builder: Request.Builder): String = withContext(Dispatchers.IO) {
        try {
            // use() closes the response on both the success and the error path.
            client.newCall(builder.build()).execute().use { resp ->
                val body = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    // On error, the message is the body's "detail" field; if the body is not JSON
                    // or detail is empty, a fallback naming the status code (for example 502) is
                    // used instead.
                    val message = try { JSONObject(body).optString("detail").ifEmpty { "服务器返回 ${resp.code}" } }
                                  catch (e: Exception) { "服务器返回 ${resp.code}" }
                    throw ApiException(message)
                }
                body
            }
        } catch (e: ApiException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a timeout or an unknown host, becomes ApiException
            // carrying the exception's message or, if that is null, its class name.
            throw ApiException("连不上服务器：${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * Builds a flat JSON object from key/value pairs; with no pairs it sends "{}".
     */
    private fun jsonBody(vararg fields: Pair<String, Any?>): RequestBody {
        val o = JSONObject()
        // Null values become JSON null rather than being omitted, so every listed key is always
        // present in the body.
        for ((k, v) in fields) o.put(k, v ?: JSONObject.NULL)
        return o.toString().toRequestBody(jsonType)
    }

    /** Accepts either a JSON boolean or a number (1 means true). */
    private fun boolOf(o: JSONObject, key: String): Boolean = when (val v = o.opt(key)) {
        is Boolean -> v
        is Number -> v.toInt() == 1
        else -> false
    }

    /**
     * The mock and readiness flags use optBoolean, so a missing key reads as false.
     */
    suspend fun config(): ServerConfig {
        val o = JSONObject(call(request("/api/config").get()))
        return ServerConfig(
            user = o.optString("user"),
            asrModel = o.optString("asr_model"),
            llmModel = o.optString("llm_model"),
            mock = o.optBoolean("mock"),
            asrReady = o.optBoolean("asr_ready"),
            llmReady = o.optBoolean("llm_ready"),
        )
    }

    suspend fun createSession(title: String?, templateId: String?): String {
        val body = call(
            request("/api/sessions").post(jsonBody("title" to title, "template_id" to templateId)),
        )
        // The new session's id is required; a response without "id" throws.
        return JSONObject(body).getString("id")
    }

    suspend fun listSessions(): List<SessionSummary> {
        val arr = JSONArray(call(request("/api/sessions").get()))
        // Only id is mandatory per item; other missing fields fall back to "", 0 or false.
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            SessionSummary(
                id = o.getString("id"),
                title = o.optString("title"),
                createdAt = o.optString("created_at"),
                durationSec = o.optDouble("duration_sec", 0.0),
                status = o.optString("status"),
                segmentCount = o.optInt("segment_count"),
                hasMinutes = o.optBoolean("has_minutes"),
            )
        }
    }

    suspend fun sessionDetail(id: String): SessionDetail {
        val o = JSONObject(call(request("/api/sessions/$id").get()))
        // A missing segments array yields an empty list rather than an error.
        val segs = o.optJSONArray("segments") ?: JSONArray()
        return SessionDetail(
            id = o.getString("id"),
            title = o.optString("title"),
            createdAt = o.optString("created_at"),
            durationSec = o.optDouble("duration_sec", 0.0),
            status = o.optString("status"),
            templateId = o.optString("template_id"),
            segments = (0 until segs.length()).map {
                val s = segs.getJSONObject(it)
                // A segment with no begin_ms or end_ms gets -1 for that bound.
                Segment(
                    beginMs = s.optLong("begin_ms", -1),
                    endMs = s.optLong("end_ms", -1),
                    text = s.optString("text"),
                )
            },
            transcript = o.optString("transcript"),
            minutes = o.optString("minutes").takeIf { it.isNotEmpty() },
            minutesAt = o.optString("minutes_at").takeIf { it.isNotEmpty() },
            todos = parseTodos(o.optJSONArray("todos"), id),
            hasAudio = o.optBoolean("has_audio"),
            events = parseLinkedEvents(o.optJSONArray("events")),
        )
    }

    // ── Todos ──
    private fun parseTodo(o: JSONObject, sessionId: String?) = Todo(
        id = o.getString("id"),
        sessionId = o.optString("session_id", sessionId),
        text = o.optString("text"),
        owner = o.optString("owner"),
        due = o.optString("due"),
        done = boolOf(o, "done"),
        createdAt = o.optString("created_at"),
        sessionTitle = o.optString("session_title"),
        dueAt = o.optString("due_at"),
        priority = o.optInt("priority"),
        remindMin = if (o.isNull("remind_min")) -1 else o.optInt("remind_min", -1),
        source = o.optString("source"),
        customer = o.optString("customer"),
    )

    private fun parseTodos(arr: JSONArray?, sessionId: String?): List<Todo> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map { parseTodo(arr.getJSONObject(it), sessionId) }
    }

    /**
     * With the defaults the query is "?status=open"; a non-null owner is URL-encoded and appended,
     * for example "&owner=A%20B".
     */
    suspend fun listTodos(status: String? = "open", owner: String? = null): List<Todo> {
        val qOwner = if (owner == null) "" else "&owner=${URLEncoder.encode(owner, "UTF-8")}"
        val body = call(request("/api/todos?status=$status$qOwner").get())
        return parseTodos(JSONArray(body), "")
    }

    suspend fun generateTodos(sessionId: String): List<Todo> {
        val body = call(request("/api/sessions/$sessionId/todos/generate").post(jsonBody()))
        return parseTodos(JSONObject(body).optJSONArray("todos"), sessionId)
    }

    suspend fun setTodoDone(todoId: String, done: Boolean) {
        call(request("/api/todos/$todoId").patch(jsonBody("done" to done)))
    }

    suspend fun createTodo(text: String?, owner: String?, dueAt: String?, priority: Int, remindMin: Int, customer: String?): Todo {
        val body = call(request("/api/todos").post(jsonBody("text" to text, "owner" to owner, "due_at" to dueAt, "priority" to priority, "remind_min" to remindMin, "customer" to customer)))
        return parseTodo(JSONObject(body).getJSONObject("todo"), "")
    }

    suspend fun updateTodo(todoId: String, text: String? = null, owner: String? = null, dueAt: String? = null, done: Boolean? = null, priority: Int? = null, remindMin: Int? = null, customer: String? = null): Todo {
        // Every field is sent, so parameters left null go to the server as explicit JSON nulls
        // alongside the ones being set.
        val body = call(request("/api/todos/$todoId").patch(jsonBody("text" to text, "owner" to owner, "due_at" to dueAt, "done" to done, "priority" to priority, "remind_min" to remindMin, "customer" to customer)))
        return parseTodo(JSONObject(body).getJSONObject("todo"), "")
    }

    suspend fun deleteTodo(todoId: String) {
        call(request("/api/todos/$todoId").delete())
    }

    // ── Events ──
    private fun parseEvent(o: JSONObject): EventItem {
        val recs = o.optJSONArray("recordings") ?: JSONArray()
        val exs = o.optJSONArray("exceptions") ?: JSONArray()
        return EventItem(
            id = o.getString("id"),
            title = o.optString("title"),
            startAt = o.optString("start_at"),
            endAt = o.optString("end_at"),
            allDay = boolOf(o, "all_day"),
            org = o.optString("org"),
            location = o.optString("location"),
            customer = o.optString("customer"),
            remindMin = if (o.isNull("remind_min")) 0 else o.optInt("remind_min", 0),
            repeatRule = o.optString("repeat_rule", "none"),
            repeatUntil = o.optString("repeat_until"),
            note = o.optString("note"),
            exceptions = (0 until exs.length()).map { exs.getString(it) },
            recordings = (0 until recs.length()).map {
                val r = recs.getJSONObject(it)
                // Each linked recording needs an id; its title and created_at fall back to "".
                LinkedRecording(r.getString("id"), r.optString("title"), r.optString("created_at"))
            },
        )
    }

    /**
     * Shared by create and update so both send the same eleven keys, nulls included.
     */
    private fun draftBody(d: EventDraft) = jsonBody(
        "title" to d.title, "start_at" to d.startAt, "end_at" to d.endAt,
        "all_day" to d.allDay, "org" to d.org, "location" to d.location,
        "customer" to d.customer, "remind_min" to d.remindMin,
        "repeat_rule" to d.repeatRule, "repeat_until" to d.repeatUntil,
        "note" to d.note,
    )

    suspend fun listEvents(): List<EventItem> {
        val arr = JSONArray(call(request("/api/events").get()))
        return (0 until arr.length()).map { parseEvent(arr.getJSONObject(it)) }
    }

    suspend fun createEvent(draft: EventDraft): EventItem =
        parseEvent(JSONObject(call(request("/api/events").post(draftBody(draft)))))

    suspend fun updateEvent(eventId: String, draft: EventDraft, scope: String? = "all", date: String? = ""): EventItem {
        // scope and date pick which occurrences a change applies to; with the defaults the query
        // is "?scope=all&date=".
        val q = "?scope=$scope&date=${URLEncoder.encode(date, "UTF-8")}"
        return parseEvent(JSONObject(call(request("/api/events/$eventId$q").put(draftBody(draft)))))
    }

    suspend fun deleteEvent(eventId: String, scope: String? = "all", date: String? = "") {
        val q = "?scope=$scope&date=${URLEncoder.encode(date, "UTF-8")}"
        call(request("/api/events/$eventId$q").delete())
    }

    suspend fun setEventRecordings(eventId: String, sessionIds: List<String>): EventItem {
        val arr = JSONArray()
        for (s in sessionIds) arr.put(s)
        // Built by hand because the id list must be a JSON array; an empty list sends
        // "session_ids": [].
        val body = JSONObject().put("session_ids", arr).toString().toRequestBody(jsonType)
        return parseEvent(JSONObject(call(request("/api/events/$eventId/recordings").put(body))))
    }

    private fun parseLinkedEvents(arr: JSONArray?): List<LinkedEvent> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).map {
            val e = arr.getJSONObject(it)
            LinkedEvent(e.getString("id"), e.optString("title"), e.optString("start_at"), e.optString("end_at"), boolOf(e, "all_day"), e.optString("org"), e.optString("location"))
        }
    }

    suspend fun setSessionEvents(sessionId: String, eventIds: List<String>): List<LinkedEvent> {
        val arr = JSONArray()
        for (e in eventIds) arr.put(e)
        val body = JSONObject().put("event_ids", arr).toString().toRequestBody(jsonType)
        // Unlike setEventRecordings, the response here is a bare array of linked events rather
        // than an event object.
        return parseLinkedEvents(JSONArray(call(request("/api/sessions/$sessionId/events").put(body))))
    }

    suspend fun listConfigItems(kind: String): List<ConfigItem> {
        // The kind value is inserted into the query without encoding.
        val arr = JSONArray(call(request("/api/config-items?kind=$kind").get()))
        return (0 until arr.length()).map {
            val c = arr.getJSONObject(it)
            ConfigItem(c.getString("id"), c.optString("kind"), c.optString("name"), c.optInt("sort"))
        }
    }

    suspend fun createConfigItem(kind: String, name: String): ConfigItem {
        val body = call(request("/api/config-items").post(jsonBody("kind" to kind, "name" to name)))
        val c = JSONObject(body)
        // Parsed the same way as listConfigItems, with sort defaulting to 0.
        return ConfigItem(c.getString("id"), c.optString("kind"), c.optString("name"), c.optInt("sort"))
    }

    suspend fun updateConfigItem(id: String, name: String) {
        call(request("/api/config-items/$id").put(jsonBody("name" to name)))
    }

    suspend fun deleteConfigItem(id: String) {
        call(request("/api/config-items/$id").delete())
    }

    suspend fun createTemplate(name: String, prompt: String): Template {
        val body = call(request("/api/templates").post(jsonBody("name" to name, "prompt" to prompt)))
        val o = JSONObject(body)
        // Template id is mandatory; name and prompt fall back to "".
        return Template(o.getString("id"), o.optString("name"), o.optString("prompt"))
    }

    suspend fun updateTemplate(id: String, name: String, prompt: String) {
        call(request("/api/templates/$id").put(jsonBody("name" to name, "prompt" to prompt)))
    }

    suspend fun deleteTemplate(id: String) {
        call(request("/api/templates/$id").delete())
    }

    /** Playback URL of a session's recorded audio. */
    fun audioUrl(sessionId: String): String =
        Prefs.serverUrl + "/api/sessions/$sessionId/audio"

    suspend fun deleteSession(id: String) {
        call(request("/api/sessions/$id").delete())
    }

    suspend fun generateMinutes(id: String, templateId: String?, requirement: String?): String {
        val body = call(
            request("/api/sessions/$id/minutes")
                .post(jsonBody("template_id" to templateId, "requirement" to requirement)),
        )
        // Returns only the minutes text; a response lacking "minutes" throws.
        return JSONObject(body).getString("minutes")
    }

    suspend fun templates(): List<Template> {
        val arr = JSONArray(call(request("/api/templates").get()))
        return (0 until arr.length()).map {
            val t = arr.getJSONObject(it)
            // Same parsing as createTemplate, applied to every array element.
            Template(t.getString("id"), t.optString("name"), t.optString("prompt"))
        }
    }

}
