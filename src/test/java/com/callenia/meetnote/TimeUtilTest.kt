/*
 * Plain JVM tests of TimeUtil, covering two areas. The first is how repeating events expand into
 * dated occurrences over a range. The second is how date strings are parsed, labelled and judged
 * overdue.
 */
package com.callenia.meetnote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.TimeZone

class TimeUtilTest {
    /**
     * Builds an event from a start, an end, a rule, an until day and exception dates, with fixed
     * values for every other argument.
     */
    private fun ev(start: String, end: String = "", rule: String = "none", until: String = "", ex: List<String> = emptyList()) =
        EventItem("e", "t", start, end, false, "", "", "", 0, rule, until, "", ex, emptyList())

    private fun days(e: EventItem, from: String, to: String) =
        TimeUtil.expand(listOf(e), TimeUtil.parseAt(from)!!, TimeUtil.parseAt(to)!!).map { it.dateKey }

    @Test
    fun expandRules() {
        // weekly: the until day counts, exceptions are dropped
        val weekly = ev("2024-05-01T10:00", "2024-05-01T11:00", "weekly", "2024-05-22", listOf("2024-05-08"))
        // Weekly from May 1 to 22 gives the 1st, 8th, 15th and 22nd. The 8th is an exception,
        // which leaves three.
        assertEquals(listOf("2024-05-01", "2024-05-15", "2024-05-22"), days(weekly, "2024-04-01", "2024-06-30"))
        // Daily from May 30 to June 1 crosses a month end and includes the until day.
        assertEquals(listOf("2024-05-30", "2024-05-31", "2024-06-01"), days(ev("2024-05-30T09:00", rule = "daily", until = "2024-06-01"), "2024-05-01", "2024-06-30"))
        // monthly from the 31st keeps to each month's last day
        assertEquals(listOf("2024-01-31", "2024-02-29", "2024-03-31", "2024-04-30"), days(ev("2024-01-31T09:00", rule = "monthly"), "2024-01-01", "2024-05-01"))
        // a repeating occurrence still running at the range start is kept; a one-time event needs its start inside
        val late = ev("2024-05-01T23:00", "2024-05-02T01:00", "daily", "2024-05-01")
        // The 23:00 to 01:00 occurrence is still running at 00:30 the next day, so it is kept.
        assertEquals(listOf("2024-05-01"), days(late, "2024-05-02T00:30", "2024-05-03"))
        assertEquals(emptyList<String>(), days(late.copy(repeatRule = "none"), "2024-05-02T00:30", "2024-05-03"))
        // an unknown rule gives the first occurrence only
        assertEquals(listOf("2024-05-01"), days(ev("2024-05-01T10:00", rule = "yearly"), "2024-05-01", "2025-06-01"))
        // a daily event keeps its clock time across the spring daylight-saving change
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        try {
            // Berlin clocks move forward on the 31st. Adding a fixed 24 hours to 09:00 on the 30th
            // would therefore give 10:00 on the 31st; the three expected 09:00 starts rule that
            // out.
            val occ = TimeUtil.expand(listOf(ev("2024-03-30T09:00", rule = "daily")), TimeUtil.parseAt("2024-03-30")!!, TimeUtil.parseAt("2024-04-01T23:00")!!)
            assertEquals(listOf("09:00", "09:00", "09:00"), occ.map { TimeUtil.time(it.startMs) })
        } finally { TimeZone.setDefault(zone) }
    }

    @Test
    fun parseDueAndOverdue() {
        // Surrounding spaces, a space separator and seconds are all accepted, and the seconds are
        // dropped.
        assertEquals(TimeUtil.parseAt("2024-05-08T10:30"), TimeUtil.parseAt(" 2024-05-08 10:30:15 "))
        assertEquals(TimeUtil.parseAt("2024-05-08T00:00"), TimeUtil.parseAt("2024-05-08"))
        // An impossible day gives null rather than rolling over into the next month.
        assertNull(TimeUtil.parseAt("2024-02-30"))
        assertNull(TimeUtil.parseAt(" "))
        val tomorrow = TimeUtil.todayStart() + TimeUtil.DAY_MS
        assertEquals("明天 14:05", TimeUtil.dueLabel(TimeUtil.at(TimeUtil.withTime(tomorrow, 14, 5)), ""))
        assertEquals("明天", TimeUtil.dueLabel(TimeUtil.date(tomorrow), ""))
        // With no timestamp, the free-text second argument is shown, trimmed.
        assertEquals("下周", TimeUtil.dueLabel("", " 下周 "))
        // A date alone means midnight, which has already passed today, so it counts as overdue.
        // Free text that does not parse is never overdue.
        assertTrue(TimeUtil.isOverdue(TimeUtil.date(System.currentTimeMillis())))
        assertFalse(TimeUtil.isOverdue(TimeUtil.at(tomorrow)))
        assertFalse(TimeUtil.isOverdue("明天"))
    }
}
