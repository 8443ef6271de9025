/*
 * Reminders: alarms to ReminderReceiver for coming event occurrences and open to-dos, the
 * notification each one shows once (its code kept in Prefs.reminderCodes), and the exact-alarm
 * state row shown in settings.
 */
package com.callenia.meetnote

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.core.app.NotificationCompat
import androidx.lifecycle.compose.LocalLifecycleOwner

object Reminders {
    private const val CHANNEL = "reminders"
    private const val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    fun canScheduleExact(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

    /** 日程：每个将来的发生，提前 remindMin 分钟（>0 才提醒） */
    fun scheduleEvents(context: Context, occurrences: List<Occurrence>) {
        for (o in occurrences) if (o.event.remindMin > 0) {
            schedule(context, "event", o.key, o.event.id, o.event.title, o.startMs, o.event.remindMin)
        }
    }

    /** 待办：未完成、有 dueAt 且 remindMin >= 0 的，提前 remindMin 分钟 */
    fun scheduleTodos(context: Context, todos: List<Todo>) {
        for (t in todos) if (!t.done && t.remindMin >= 0) {
            val due = TimeUtil.parseAt(t.dueAt) ?: continue
            schedule(context, "todo", "todo:${t.id}", t.id, t.text, due, t.remindMin)
        }
    }

    private fun schedule(context: Context, kind: String, key: String, refId: String, title: String, at: Long, min: Int) {
        val fireAt = at - min * 60_000L
        // 编码含提醒时刻：改了时间的日程会再提醒一次
        val code = "$key@$fireAt"
        if (at <= System.currentTimeMillis() || code in Prefs.reminderCodes) return
        val intent = Intent("com.callenia.meetnote.REMINDER_FIRE").setClass(context, ReminderReceiver::class.java)
            .putExtra("kind", kind).putExtra("code", code).putExtra("ref_id", refId)
            .putExtra("title", title).putExtra("at", at).putExtra("notif_id", key.hashCode())
        val pi = PendingIntent.getBroadcast(context, key.hashCode(), intent, FLAGS)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (canScheduleExact(context)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi)
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, pi)
    }

    private fun openApp(context: Context, request: Int, build: Intent.() -> Unit) = PendingIntent.getActivity(
        context, request, Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply(build), FLAGS,
    )

    fun notify(context: Context, intent: Intent) {
        val code = intent.getStringExtra("code") ?: return
        // 每个提醒只响一次
        if (code in Prefs.reminderCodes) return
        Prefs.reminderCodes = Prefs.reminderCodes + code
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "提醒", NotificationManager.IMPORTANCE_HIGH))
        val id = intent.getIntExtra("notif_id", 0)
        val refId = intent.getStringExtra("ref_id") ?: ""
        val title = intent.getStringExtra("title") ?: ""
        val todo = intent.getStringExtra("kind") == "todo"
        val at = intent.getLongExtra("at", 0)
        val b = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(if (todo) "待办提醒" else "日程提醒")
            .setContentText("${TimeUtil.dayLabel(at)} ${TimeUtil.time(at)} $title")
            .setAutoCancel(true)
            .setContentIntent(openApp(context, id) { putExtra(MainActivity.EXTRA_TAB, if (todo) 2 else 3) })
        if (todo) {
            val done = Intent("com.callenia.meetnote.REMINDER_TODO_DONE").setClass(context, ReminderReceiver::class.java)
                .putExtra("ref_id", refId).putExtra("notif_id", id)
            b.addAction(0, "完成", PendingIntent.getBroadcast(context, id, done, FLAGS))
        } else {
            b.addAction(0, "录音", openApp(context, id + 1) {
                putExtra(MainActivity.EXTRA_QUICK_RECORD, true).putExtra(MainActivity.EXTRA_EVENT_ID, refId)
                    .putExtra(MainActivity.EXTRA_EVENT_TITLE, title)
            })
        }
        nm.notify(id, b.build())
    }
}

/** 设置里的精确闹钟状态；每次回到前台重新检查 */
@Composable
fun ExactAlarmRow() {
    val context = LocalContext.current
    val exactOk = remember { mutableStateOf(Reminders.canScheduleExact(context)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = ExactAlarmObserver(context, exactOk)
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("精确闹钟", color = Ink.text, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(if (exactOk.value) "已开启" else "未开启", color = if (exactOk.value) Ink.green else Ink.red, fontSize = 12.sp)
        if (!exactOk.value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            TextButton(onClick = {
                context.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}")))
            }) { Text("去开启", color = Ink.blue) }
        }
    }
}
