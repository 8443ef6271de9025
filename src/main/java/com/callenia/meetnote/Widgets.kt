/*
 * Keeps all home-screen widget behaviour in one place for three provider classes. refreshAll finds
 * the placed instances of each provider and pushes a freshly built RemoteViews to each one. build
 * chooses the icon, knob background, chronometer and status text from Prefs.recState. toggle
 * handles the root click broadcast by stopping or starting recording. Every entry point calls
 * Prefs.init first because each one reads recording state from Prefs.
 */
package com.callenia.meetnote

import android.Manifest
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import java.util.Locale

// ── 桌面小组件统一入口 ─────────────────────────────────────────
// 三个 Provider 的点击/刷新逻辑全在此处，改一处三处生效。

object Widgets {

    /**
     * Each class is instantiated by reflection in refreshAll, so each one needs a public
     * no-argument constructor.
     */
    private val providers: List<Class<out WidgetBase>> = listOf(
        RecordWidget::class.java,
        RecordWidgetSmall::class.java,
        RecordWidgetWide::class.java,
    )

    /** 刷新所有已上架小组件的视图 */
    fun refreshAll(context: Context) {
        Prefs.init(context)
        val mgr = AppWidgetManager.getInstance(context)
        for (cls in providers) {
            val ids = mgr.getAppWidgetIds(ComponentName(context, cls))
            // Providers with no placed widgets are skipped, so they are never instantiated.
            if (ids.isEmpty()) continue
            // A single provider instance serves every id of its class, so all those widgets
            // receive equal views.
            val provider = cls.getDeclaredConstructor().newInstance()
            for (id in ids) {
                mgr.updateAppWidget(id, provider.build(context))
            }
        }
    }

    /** 组装某户型的视图：按状态切换图标/背景，并设置唯一点击意图 */
    fun build(
        context: Context,
        layoutRes: Int,
        hasTimer: Boolean,
        hasState: Boolean,
        receiver: Class<*>,
    ): RemoteViews {
        Prefs.init(context)
        val views = RemoteViews(context.packageName, layoutRes)

        // 根区点击 → 广播触发切换
        val intent = Intent(context, receiver).apply { action = ACTION_TOGGLE }
        // Request code 0 plus the same receiver and action always resolves to the same
        // PendingIntent, and FLAG_UPDATE_CURRENT updates it in place rather than creating
        // duplicates.
        val pending = PendingIntent.getBroadcast(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        views.setOnClickPendingIntent(R.id.widget_root, pending)

        // Any state other than the three named ones, including an empty one, falls through to the
        // idle layout.
        when (Prefs.recState) {
            "recording" -> {
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_stop)
                views.setInt(R.id.widget_knob, "setBackgroundResource", R.drawable.widget_knob_red)
                if (hasTimer) {
                    // The base is an elapsedRealtime timestamp, so the running chronometer keeps
                    // counting on its own between widget updates.
                    views.setChronometer(R.id.widget_timer, Prefs.recBaseElapsed, null, true)
                }
                if (hasState) {
                    views.setTextViewText(R.id.widget_state, Prefs.recTitle.ifEmpty { "正在录音" })
                }
            }
            "paused" -> {
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_mic)
                views.setInt(R.id.widget_knob, "setBackgroundResource", R.drawable.widget_knob_red)
                if (hasTimer) {
                    views.setChronometer(R.id.widget_timer, Prefs.recBaseElapsed, null, false)
                }
                if (hasState) {
                    // The status text uses the stored frozen seconds, not the chronometer, to show
                    // the paused duration.
                    val sec = Prefs.recFrozenSec
                    // For example, 125 seconds gives "02:05". 6000 seconds gives "100:00", because
                    // minutes are not capped.
                    val txt = String.format(Locale.CHINA, "%02d:%02d", sec / 60, sec % 60)
                    views.setTextViewText(R.id.widget_state, "已暂停 · $txt")
                }
            }
            "connecting" -> {
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_stop)
                views.setInt(R.id.widget_knob, "setBackgroundResource", R.drawable.widget_knob_blue)
                if (hasTimer) {
                    // Setting the base to now with the chronometer stopped makes it read 00:00.
                    views.setChronometer(R.id.widget_timer, SystemClock.elapsedRealtime(), null, false)
                }
                if (hasState) {
                    views.setTextViewText(R.id.widget_state, "正在连接…")
                }
            }
            else -> { // idle
                views.setImageViewResource(R.id.widget_icon, R.drawable.ic_mic)
                views.setInt(R.id.widget_knob, "setBackgroundResource", R.drawable.widget_knob_blue)
                if (hasTimer) {
                    views.setChronometer(R.id.widget_timer, SystemClock.elapsedRealtime(), null, false)
                }
                if (hasState) {
                    views.setTextViewText(R.id.widget_state, "点一下开始录音")
                }
            }
        }
        return views
    }

    /** 单击切换：空闲时开始录音，其余状态结束录音 */
    fun toggle(context: Context) {
        Prefs.init(context)
        // This mirrors the states in build, so any non-idle look on the widget means a tap will
        // stop recording.
        when (Prefs.recState) {
            "recording", "paused", "connecting" ->
                // 这些状态下单击小组件 = 结束录音
                RecordService.stop(context)
            else -> {
                // 空闲 → 开始录音；麦克风权限未授予时落到主页触发原生授权弹窗
                val granted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    RecordService.start(context, "")
                } else {
                    val open = Intent(context, MainActivity::class.java).apply {
                        // NEW_TASK is required because this context is not an Activity when toggle
                        // runs from a click broadcast.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The extra tells MainActivity to begin a quick recording once it opens.
                        putExtra(MainActivity.EXTRA_QUICK_RECORD, true)
                    }
                    context.startActivity(open)
                }
            }
        }
    }

    /**
     * This is the action set on every root click intent that build creates.
     */
    const val ACTION_TOGGLE = "com.callenia.meetnote.WIDGET_TOGGLE"
    const val ACTION_REFRESH = "com.callenia.meetnote.WIDGET_REFRESH"
}
