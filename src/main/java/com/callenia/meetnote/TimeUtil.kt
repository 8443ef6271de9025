/*
 * Converts between text timestamps and epoch milliseconds in the device's default time zone,
 * formats them with Chinese-locale patterns, and expands repeating events into dated occurrences.
 * Parsing tries several strict patterns in turn, while formatting and day arithmetic go through
 * Calendar, with startOfDay as the common base for day comparisons, relative labels and repeat
 * expansion. expand passes every candidate occurrence through emit, which drops dates listed in
 * the event's exceptions.
 */
package com.callenia.meetnote

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeUtil {
    /**
     * Builds a fresh formatter on every call, so no SimpleDateFormat instance is shared between
     * callers.
     */
    private fun fmt(pattern: String) = SimpleDateFormat(pattern, Locale.CHINA)

    /** 解析各种写法的时间为毫秒时间戳，解析不了返回 null */
    fun parseAt(value: String): Long? {
        val v = value.trim()
        if (v.isEmpty()) return null
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
        )
        // Patterns are tried in order, and parse need not consume the whole string, so "2024-05-08
        // 10:30:15" matches "yyyy-MM-dd HH:mm" and its seconds are dropped.
        for (p in patterns) {
            try {
                val f = fmt(p).apply { isLenient = false }
                // A failed parse throws and is swallowed by the catch, moving on to the next
                // pattern.
                f.parse(v)?.let { return it.time }
            } catch (_: Exception) {}
        }
        return null
    }

    /**
     * Produces the first parse pattern, so values written here parse back at minute precision.
     */
    fun at(millis: Long) = fmt("yyyy-MM-dd'T'HH:mm").format(Date(millis))
    fun date(millis: Long) = fmt("yyyy-MM-dd").format(Date(millis))
    fun time(millis: Long) = fmt("HH:mm").format(Date(millis))
    fun monthDay(millis: Long) = fmt("M月d日").format(Date(millis))

    fun fullDay(millis: Long) = fmt("M月d日 EEEE").format(Date(millis))

    fun startOfDay(millis: Long): Long {
        val c = Calendar.getInstance().apply { timeInMillis = millis }
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    fun todayStart() = startOfDay(System.currentTimeMillis())

    fun sameDay(a: Long, b: Long) = startOfDay(a) == startOfDay(b)

    /**
     * Whole calendar days, not 24-hour spans: 5月8日 23:00 to 5月9日 01:00 gives 1.
     */
    fun daysBetween(from: Long, to: Long): Int {
        val diff = startOfDay(to) - startOfDay(from)
        // Rounded, since a day that changes the clock for daylight saving lasts 23 or 25 hours.
        return Math.round(diff.toDouble() / DAY_MS).toInt()
    }

    const val DAY_MS = 24L * 3600 * 1000

    /** 把某天设成指定时分 */
    fun withTime(dayMillis: Long, hour: Int, minute: Int): Long {
        val c = Calendar.getInstance().apply { timeInMillis = dayMillis }
        c.set(Calendar.HOUR_OF_DAY, hour)
        c.set(Calendar.MINUTE, minute)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    fun hourOf(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }.get(Calendar.HOUR_OF_DAY)
    fun minuteOf(millis: Long) = Calendar.getInstance().apply { timeInMillis = millis }.get(Calendar.MINUTE)

    /** 相对天数标签："今天/明天/昨天/M月d日" */
    fun dayLabel(millis: Long): String {
        val d = daysBetween(System.currentTimeMillis(), millis)
        return when (d) {
            0 -> "今天"
            1 -> "明天"
            -1 -> "昨天"
            else -> monthDay(millis)
        }
    }

    /** 期限展示："今天 23:59" / "明天" / "5月8日" */
    fun dueLabel(dueAt: String, due: String): String {
        // An empty or unparsable dueAt falls back to the free-text due.
        val ms = parseAt(dueAt) ?: return due.trim()
        // "2024-05-08T00:00" and "2024-05-08 14:00" both show only the day label, because the
        // first ends in T00:00 and the second has no T.
        val hasTime = dueAt.contains("T") && !dueAt.endsWith("T00:00")
        return if (hasTime) "${dayLabel(ms)} ${time(ms)}" else dayLabel(ms)
    }

    fun isOverdue(dueAt: String, now: Long = System.currentTimeMillis()): Boolean {
        // An empty or unparsable dueAt is never overdue. A date-only value is overdue from that
        // day's midnight.
        val ms = parseAt(dueAt) ?: return false
        return ms < now
    }

    // ---------- 重复日程展开 ----------

    private fun addMonth(ms: Long, dom: Int): Long {
        val c = Calendar.getInstance().apply { timeInMillis = ms }
        c.add(Calendar.MONTH, 1)
        val max = c.getActualMaximum(Calendar.DAY_OF_MONTH)
        c.set(Calendar.DAY_OF_MONTH, dom.coerceAtMost(max))
        return c.timeInMillis
    }

    private fun addDays(ms: Long, days: Int) = Calendar.getInstance().apply { timeInMillis = ms; add(Calendar.DAY_OF_MONTH, days) }.timeInMillis

    private fun dayOfMonth(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.DAY_OF_MONTH)

    /**
     * 把事件（含重复规则）展开成 [fromMs, toMs] 区间内的具体发生。
     * 不重复事件只展开 startAt 在区间内的那一次；重复事件按规则展开；落在 exceptions 中的日期都被剔除。
     */
    fun expand(events: List<EventItem>, fromMs: Long, toMs: Long): List<Occurrence> {
        val out = mutableListOf<Occurrence>()
        for (e in events) {
            // Events without a parsable start are skipped, and a missing end gives zero duration.
            val s0 = parseAt(e.startAt) ?: continue
            val e1 = parseAt(e.endAt) ?: s0
            val dur = (e1 - s0).coerceAtLeast(0)
            val sBase = startOfDay(s0)
            // Adding DAY_MS - 1 makes the until day inclusive up to its last millisecond.
            val until = parseAt(e.repeatUntil)?.let { startOfDay(it) + DAY_MS - 1 } ?: Long.MAX_VALUE

            if (e.repeatRule == "none" || e.repeatRule.isBlank()) {
                // One-time events need their start inside the range. Overlap alone is not enough.
                if (s0 in fromMs..toMs) emit(e, out, dur, s0, date(s0))
                continue
            }

            var day = sBase
            val dom = dayOfMonth(s0)
            // Daily and weekly rules begin at the last step before the range, so an old start
            // still reaches it within the guard.
            val stepDays = when (e.repeatRule) { "daily" -> 1; "weekly" -> 7; else -> 0 }
            if (stepDays > 0) day = addDays(day, daysBetween(day, fromMs - dur).coerceAtLeast(0) / stepDays * stepDays)
            var guard = 0
            // The guard caps each event at 1500 steps.
            while (day <= toMs && day <= until && guard < 1500) {
                val occStart = withTime(day, hourOf(s0), minuteOf(s0))
                // Overlap test, so an occurrence that began before fromMs but is still running is
                // kept.
                if (occStart + dur >= fromMs && occStart <= toMs) {
                    emit(e, out, dur, occStart, date(day))
                }
                // An unknown rule jumps to Long.MAX_VALUE, so the loop ends after the first
                // occurrence.
                day = when (e.repeatRule) {
                    "daily", "weekly" -> addDays(day, stepDays)
                    "monthly" -> addMonth(day, dom)
                    else -> Long.MAX_VALUE
                }
                guard++
            }
        }
        return out.sortedBy { it.startMs }
    }

    private fun emit(e: EventItem, out: MutableList<Occurrence>, dur: Long, occStart: Long, key: String) {
        // key is a yyyy-MM-dd date, so exceptions must hold dates in that form.
        if (key in e.exceptions) return
        out.add(Occurrence(e, occStart, occStart + dur, key))
    }
}
