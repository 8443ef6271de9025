/*
 * Wraps one SharedPreferences file in typed properties for server settings, user choices,
 * persisted recording state and already-sent reminder codes. init must run before reads and writes
 * take effect: until then every getter returns its default and every setter does nothing. wsUrl
 * builds the recording websocket address from the stored server URL and API key.
 */
package com.callenia.meetnote

import android.content.Context
import android.content.SharedPreferences
import java.net.URLEncoder

object Prefs {
    /**
     * Set once by init and reused afterwards; repeated init calls leave it unchanged.
     */
    private var sp: SharedPreferences? = null
    fun init(context: Context) {
        if (sp == null) {
            val p = context.applicationContext.getSharedPreferences("meetnote", 0)
            // 迁移：旧服务器地址统一回落默认地址
            val cur = p.getString("server_url", null)?.trim()?.trimEnd(*charArrayOf())
            // Only this exact legacy address is rewritten to DEFAULT_SERVER; any other stored
            // value is kept as it is.
            if (cur == "http://203.0.113.10:8000") {
                p.edit().putString("server_url", DEFAULT_SERVER).apply()
            }
            sp = p
        }
    }
    // 默认服务器地址；可在设置里改为别的来源
    const val DEFAULT_SERVER = "https://server.example"

    /**
     * A missing key and an uninitialised store both yield DEFAULT_SERVER.
     */
    var serverUrl: String
        get() = sp?.getString("server_url", DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(v) { sp?.edit()?.putString("server_url", v.trim().trimEnd(*charArrayOf()))?.apply() }

    var apiKey: String
        get() = sp?.getString("api_key", "") ?: ""
        set(v) { sp?.edit()?.putString("api_key", v.trim())?.apply() }

    var userName: String
        get() = sp?.getString("user_name", "") ?: ""
        set(v) { sp?.edit()?.putString("user_name", v)?.apply() }

    var defaultTemplateId: String
        get() = sp?.getString("default_template", "") ?: ""
        set(v) { sp?.edit()?.putString("default_template", v)?.apply() }

    var captureInternal: Boolean
        get() = sp?.getBoolean("capture_internal", false) ?: false
        set(v) { sp?.edit()?.putBoolean("capture_internal", v)?.apply() }

    // 录音状态持久化
    var recState: String
        get() = sp?.getString("rec_state", "idle") ?: "idle"
        set(v) { sp?.edit()?.putString("rec_state", v)?.apply() }
    var recTitle: String
        get() = sp?.getString("rec_title", "") ?: ""
        set(v) { sp?.edit()?.putString("rec_title", v)?.apply() }
    var recBaseElapsed: Long
        get() = sp?.getLong("rec_base_elapsed", 0L) ?: 0L
        set(v) { sp?.edit()?.putLong("rec_base_elapsed", v)?.apply() }
    /** 冻结的累计时长（秒） */
    var recFrozenSec: Int
        get() = sp?.getInt("rec_frozen_sec", 0) ?: 0
        set(v) { sp?.edit()?.putInt("rec_frozen_sec", v)?.apply() }

    /** 已提醒过的编码，防重复提醒 */
    var reminderCodes: Set<String>
        get() = sp?.getStringSet("reminder_codes", emptySet()) ?: emptySet()
        set(v) { sp?.edit()?.putStringSet("reminder_codes", v)?.apply() }

    /** 工作台是否收起 */
    var workbenchCollapsed: Boolean
        get() = sp?.getBoolean("workbench_collapsed", false) ?: false
        set(v) { sp?.edit()?.putBoolean("workbench_collapsed", v)?.apply() }

    /**
     * Chooses wss only when the stored URL starts with https and ws otherwise, then strips either
     * http scheme prefix and appends the record path and query, so a stored https URL yields a wss
     * URL on the same host.
     */
    fun wsUrl(sessionId: String): String {
        val url = serverUrl
        val scheme = if (url.startsWith("https")) "wss" else "ws"
        val base = url.removePrefix("https://").removePrefix("http://")
        // The API key is URL-encoded so characters such as & or = cannot break the query string;
        // sessionId is inserted as given.
        val key = URLEncoder.encode(apiKey, "UTF-8")
        return "$scheme://$base/ws/record?session_id=$sessionId&key=$key"
    }
}
