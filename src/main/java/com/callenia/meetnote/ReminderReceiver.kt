package com.callenia.meetnote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 日程闹钟 + 通知动作入口。
 * - REMINDER_FIRE：展示通知
 * - REMINDER_TODO_DONE：标记待办完成 + 刷新
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Prefs is initialised before either action; later calls are no-ops.
        Prefs.init(context)
        when (intent.action) {
            "com.callenia.meetnote.REMINDER_FIRE" -> Reminders.notify(context, intent)
            "com.callenia.meetnote.REMINDER_TODO_DONE" -> {
                // Without ref_id the broadcast is ignored and the notification stays.
                val id = intent.getStringExtra("ref_id") ?: return
                val notifId = intent.getIntExtra("notif_id", 0)
                // goAsync 让广播在协程结束前保持存活
                val pending = goAsync()
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    // On failure the notification is still dismissed and the broadcast finished,
                    // but Refresh is not bumped.
                    try { Api.setTodoDone(id, true) } catch (_: Exception) {
                        NotificationManagerCompat.from(context).cancel(notifId)
                        pending.finish(); return@launch
                    }
                    try { Refresh.bump() } catch (_: Exception) { }
                    NotificationManagerCompat.from(context).cancel(notifId)
                    pending.finish()
                }
            }
        }
    }
}
