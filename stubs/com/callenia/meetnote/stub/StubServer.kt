/*
 * STUB: a small working replacement of MeetNote's server, which cannot be had here. It serves
 * exactly what Api.kt and Prefs.wsUrl call, on 127.0.0.1, with all data in memory (StubStore).
 * Errors are non-2xx with {"detail": "…"}; when the stub is given an API key, X-Api-Key (or the
 * WebSocket's key parameter) must match it. HTTP and WebSocket serving are okhttp's MockWebServer
 * with a Dispatcher. The speech recognizer and the minutes / to-do writer are stand-ins in
 * StubWriters.kt; the recording WebSocket is StubRecordSocket.kt.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test \
 *          -Dexec.mainClass=com.callenia.meetnote.stub.StubServerKt -Dexec.args="8000 [api-key]"
 */
package com.callenia.meetnote.stub

import java.net.InetAddress
import java.net.URLDecoder
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ApiError(val code: Int, message: String) : Exception(message)

class StubServer(val apiKey: String = "", val user: String = "本机用户") {
    val store = StubStore()
    private val server = MockWebServer()

    /** Port 0 takes a free port. */
    fun start(port: Int = 0): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun shutdown() = server.shutdown()

    private fun handle(req: RecordedRequest): MockResponse {
        val target = req.path ?: "/"
        val path = target.substringBefore('?')
        val query = parseQuery(target.substringAfter('?', ""))
        return try {
            if (path == "/ws/record") {
                if (apiKey.isNotEmpty() && query["key"] != apiKey) throw ApiError(401, "API Key 无效")
                val session = store.session(query["session_id"] ?: "")
                return MockResponse().withWebSocketUpgrade(StubRecordSocket(store, session))
            }
            if (apiKey.isNotEmpty() && req.getHeader("X-Api-Key") != apiKey) throw ApiError(401, "API Key 无效")
            val body = req.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
            route(req.method ?: "GET", path.trimEnd('/').split('/').drop(1), query, body)
        } catch (e: ApiError) {
            json(JSONObject().put("detail", e.message), e.code)
        } catch (e: Exception) {
            json(JSONObject().put("detail", "请求无效：${e.message}"), 400)
        }
    }

    private fun route(method: String, p: List<String>, q: Map<String, String>, b: JSONObject): MockResponse {
        val s = store
        synchronized(s) {
            return when {
                p == listOf("api", "config") -> json(JSONObject().put("user", user).put("asr_model", StubWriters.ASR_MODEL)
                    .put("llm_model", StubWriters.LLM_MODEL).put("mock", true).put("asr_ready", true).put("llm_ready", true))
                // ── templates ──
                p == listOf("api", "templates") && method == "GET" -> json(JSONArray(s.templates.values.map { it.json() }))
                p == listOf("api", "templates") && method == "POST" -> json(s.addTemplate(b.str("name"), b.str("prompt")).json())
                p.size == 3 && p[1] == "templates" && method == "PUT" -> s.template(p[2]).let {
                    it.name = b.str("name"); it.prompt = b.str("prompt"); json(it.json())
                }
                p.size == 3 && p[1] == "templates" && method == "DELETE" -> { s.template(p[2]); s.templates.remove(p[2]); ok() }
                // ── config items ──
                p == listOf("api", "config-items") && method == "GET" ->
                    json(JSONArray(s.configItems.values.filter { q["kind"] == null || it.kind == q["kind"] }.sortedBy { it.sort }.map { it.json() }))
                p == listOf("api", "config-items") && method == "POST" -> json(s.addConfigItem(b.str("kind"), b.str("name")).json())
                p.size == 3 && p[1] == "config-items" && method == "PUT" -> s.configItem(p[2]).let { it.name = b.str("name"); json(it.json()) }
                p.size == 3 && p[1] == "config-items" && method == "DELETE" -> { s.configItem(p[2]); s.configItems.remove(p[2]); ok() }
                // ── sessions ──
                p == listOf("api", "sessions") && method == "GET" ->
                    json(JSONArray(s.sessions.values.sortedByDescending { it.createdAt }.map { it.summaryJson() }))
                p == listOf("api", "sessions") && method == "POST" ->
                    json(JSONObject().put("id", s.addSession(b.str("title"), b.str("template_id")).id))
                p.size == 3 && p[1] == "sessions" && method == "GET" -> json(s.detailJson(s.session(p[2])))
                p.size == 3 && p[1] == "sessions" && method == "DELETE" -> { s.deleteSession(s.session(p[2])); ok() }
                p.size == 4 && p[1] == "sessions" && p[3] == "audio" -> s.session(p[2]).let {
                    if (it.audio.size() == 0) throw ApiError(404, "这条录音没有音频")
                    MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(StubWriters.wav(it.audio.toByteArray())))
                }
                p.size == 4 && p[1] == "sessions" && p[3] == "minutes" && method == "POST" -> s.session(p[2]).let {
                    val t = s.templates[b.str("template_id")]
                    it.minutes = StubWriters.minutes(it, t, b.str("requirement"))
                    it.minutesAt = StubStore.now()
                    json(JSONObject().put("minutes", it.minutes).put("minutes_at", it.minutesAt))
                }
                p.size == 5 && p[1] == "sessions" && p[3] == "todos" && p[4] == "generate" -> s.session(p[2]).let { sess ->
                    val made = StubWriters.todos(sess).map { s.addTodo(it, "", "", 0, -1, "", sess.id, "ai") }
                    json(JSONObject().put("todos", JSONArray(made.map { s.todoJson(it) })))
                }
                p.size == 4 && p[1] == "sessions" && p[3] == "events" && method == "PUT" -> s.session(p[2]).let { sess ->
                    val ids = b.getJSONArray("event_ids").let { a -> (0 until a.length()).map { a.getString(it) } }
                    ids.forEach { s.event(it) }
                    s.links.removeAll { it.second == sess.id }
                    ids.forEach { s.links.add(it to sess.id) }
                    json(JSONArray(s.eventsOf(sess.id).map { it.linkedJson() }))
                }
                // ── todos ──
                p == listOf("api", "todos") && method == "GET" -> json(JSONArray(s.todos.values
                    .filter { q["status"] == "all" || !it.done }
                    .filter { q["owner"] == null || it.owner == q["owner"] }
                    .map { s.todoJson(it) }))
                p == listOf("api", "todos") && method == "POST" -> {
                    if (b.str("text").isBlank()) throw ApiError(400, "待办内容不能为空")
                    val t = s.addTodo(b.str("text"), b.str("owner"), b.str("due_at"), b.optInt("priority"),
                        b.optInt("remind_min", -1), b.str("customer"), "", "manual")
                    json(JSONObject().put("todo", s.todoJson(t)))
                }
                p.size == 3 && p[1] == "todos" && method == "PATCH" -> s.todo(p[2]).let { t ->
                    b.present("text", String::class.java)?.let { if (it.isBlank()) throw ApiError(400, "待办内容不能为空"); t.text = it }
                    b.present("owner", String::class.java)?.let { t.owner = it }
                    b.present("due_at", String::class.java)?.let { t.dueAt = it }
                    b.present("customer", String::class.java)?.let { t.customer = it }
                    b.present("done", Boolean::class.javaObjectType)?.let { t.done = it }
                    b.present("priority", Number::class.java)?.let { t.priority = it.toInt() }
                    b.present("remind_min", Number::class.java)?.let { t.remindMin = it.toInt() }
                    json(JSONObject().put("todo", s.todoJson(t)))
                }
                p.size == 3 && p[1] == "todos" && method == "DELETE" -> { s.todo(p[2]); s.todos.remove(p[2]); ok() }
                // ── events ──
                p == listOf("api", "events") && method == "GET" -> json(JSONArray(s.events.values.sortedBy { it.startAt }.map { s.eventJson(it) }))
                p == listOf("api", "events") && method == "POST" -> json(s.eventJson(s.addEvent(b)))
                p.size == 3 && p[1] == "events" && method == "PUT" -> s.event(p[2]).let { e ->
                    if (q["scope"] == "one" && e.repeatRule != "none") {
                        e.exceptions.add(dateParam(q))
                        // The changed occurrence becomes an event of its own, repeating no more.
                        json(s.eventJson(s.addEvent(b.put("repeat_rule", "none").put("repeat_until", ""))))
                    } else {
                        e.apply(b); json(s.eventJson(e))
                    }
                }
                p.size == 3 && p[1] == "events" && method == "DELETE" -> s.event(p[2]).let { e ->
                    if (q["scope"] == "one" && e.repeatRule != "none") e.exceptions.add(dateParam(q))
                    else { s.events.remove(e.id); s.links.removeAll { it.first == e.id } }
                    ok()
                }
                p.size == 4 && p[1] == "events" && p[3] == "recordings" && method == "PUT" -> s.event(p[2]).let { e ->
                    val ids = b.getJSONArray("session_ids").let { a -> (0 until a.length()).map { a.getString(it) } }
                    ids.forEach { s.session(it) }
                    s.links.removeAll { it.first == e.id }
                    ids.forEach { s.links.add(e.id to it) }
                    json(s.eventJson(e))
                }
                else -> throw ApiError(404, "没有这个接口：$method /${p.joinToString("/")}")
            }
        }
    }

    private fun dateParam(q: Map<String, String>): String =
        q["date"]?.takeIf { Regex("""\d{4}-\d{2}-\d{2}""").matches(it) } ?: throw ApiError(400, "scope=one 需要 date=yyyy-MM-dd")

    private fun parseQuery(q: String): Map<String, String> = q.split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun ok() = json(JSONObject().put("ok", true))

    private fun json(body: Any, code: Int = 200) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())
}

/** A string field; absent or JSON null reads as "". */
internal fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)

/** The field's value when present, not null and of the type; else null (a PATCH leaves it). */
private fun <T> JSONObject.present(key: String, type: Class<T>): T? =
    opt(key)?.takeIf { it != JSONObject.NULL && type.isInstance(it) }?.let { type.cast(it) }

fun main(args: Array<String>) {
    val stub = StubServer(args.getOrElse(1) { "" }).start(args.getOrElse(0) { "8000" }.toInt())
    println("MeetNote stub server on ${stub.url}" + if (stub.apiKey.isEmpty()) "" else " (API key required)")
    Thread.currentThread().join()
}
