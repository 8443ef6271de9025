package com.callenia.meetnote

import android.media.MediaPlayer
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.callenia.meetnote.stub.StubSegment
import com.callenia.meetnote.stub.StubSession
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private val stub = StubRule()
    private val app = appRule()

    @get:Rule
    val rules = chain(stub, app)

    /**
     * Shadow of the most recently created MediaPlayer; it stays null until a player is created.
     */
    private var shadow: ShadowMediaPlayer? = null

    /** A session with three segments and 12 s of audio, whose playback URL Robolectric's MediaPlayer knows. */
    private fun session(title: String, prepareMs: Int = 0): StubSession = stub.store.addSession(title, "").apply {
        // Segment bounds in ms: 0–4000, 4000–9000 and 9000–12000.
        segments += listOf(StubSegment(0, 4000, "开场介绍"), StubSegment(4000, 9000, "讨论预算"), StubSegment(9000, 12000, "确定分工"))
        audio.write(ByteArray(32000 * 12))
        // The media info must be keyed by the same URL the app plays, Api.audioUrl(id): 12000 ms
        // long, with preparation taking prepareMs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Api.audioUrl(id)), MediaInfo(12000, prepareMs))
        // Replaced for each new session, so shadow always refers to the latest player created.
        ShadowMediaPlayer.setCreateListener { _, s -> shadow = s }
    }

    private fun open(title: String) {
        app.onNode(hasText("档案盒") and isSelectable()).performClick()
        app.waitForText(title)
        app.onNodeWithText(title).performClick()
        // The 关联日程 button appears only on the detail screen, so seeing it means the detail is
        // open.
        app.waitForText("关联日程")
    }

    private fun top(text: String) = app.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun historyGroupsSessionsByDayNewestFirstAndOpensOne() {
        // createdAt is moved back one day so this session falls under the 昨天 group.
        stub.store.addSession("昨天的评审", "").createdAt = TimeUtil.at(System.currentTimeMillis() - TimeUtil.DAY_MS)
        session("今天的周会")
        app.onNode(hasText("档案盒") and isSelectable()).performClick()
        app.waitForText("昨天的评审")
        val tops = listOf("今天", "今天的周会", "昨天", "昨天的评审").map(::top)
        // The vertical positions must already be in ascending order: the 今天 header, its session,
        // then the 昨天 header and its session.
        assertEquals(tops.sorted(), tops)
        app.onNodeWithText("0:12 · 3 段 · 无纪要", substring = true).assertExists()
        app.onNodeWithText("今天的周会").performClick()
        app.waitForText("开场介绍")
        // System back closes the detail and returns to the list.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        app.waitForText("昨天的评审")
        app.onNodeWithText("开场介绍").assertDoesNotExist()
    }

    @Test
    fun detailGeneratesMinutesAndTodosAndLinksAnEvent() {
        val s = session("周会")
        val e = stub.store.addEvent(JSONObject().put("title", "项目例会").put("start_at", "2025-01-06T10:00"))
        open("周会")
        app.onNodeWithText("纪要").performClick()
        app.onNodeWithText("通用纪要").performClick()
        // The single editable field on this screen takes the extra instruction.
        app.onNode(hasSetTextAction()).performTextInput("重点看预算")
        app.onNodeWithText("生成纪要").performClick()
        // The generated minutes from the stub must carry both the template's instruction and the
        // typed extra, which proves both reached the request.
        app.waitForText("模板要求：整理会议主题", substring = true)
        app.onNodeWithText("补充要求：重点看预算", substring = true).assertExists()

        app.onNodeWithText("待办").performClick()
        app.onNodeWithText("AI 抽取待办").performClick()
        // [00:04] is stamp(4000), the start of the 讨论预算 segment: 4000 ms is 4 s, shown as 00
        // minutes and 04 seconds.
        app.waitForText("跟进 [00:04] 讨论预算", substring = true)
        assertTrue(stub.store.todos.values.any { it.sessionId == s.id && it.source == "ai" && "讨论预算" in it.text })

        app.onNodeWithText("关联日程").performClick()
        app.waitForText("项目例会", substring = true)
        app.onNodeWithText("项目例会", substring = true).performClick()
        app.waitForText("日程：项目例会")
        // Exactly one link is recorded: this event paired with this session.
        assertEquals(listOf(e.id to s.id), stub.store.links)
    }

    @Test
    fun tappingASegmentPlaysFromItsStartAndDeleteGoesBack() {
        val s = session("评审会")
        open("评审会")
        app.onNodeWithText("确定分工").performClick()
        app.waitForIdle()  // MediaPlayer's callbacks run on the main looper
        // 确定分工 covers 9000–12000 ms, so a playback position inside that range shows playback began
        // at the segment's start.
        assertTrue(shadow!!.isReallyPlaying && shadow!!.currentPositionRaw in 9000..12000)

        // First the icon found by its content description, then the confirm button whose text is
        // 删除.
        app.onNodeWithContentDescription("删除").performClick()
        app.onNodeWithText("删除").performClick()
        app.waitForText("还没有录音", substring = true)
        assertFalse(s.id in stub.store.sessions)
    }

    @Test
    fun playbackRulesQueuedCommandsAndErrorPaths() {
        assertTrue(PlaybackErrors.isFatal(1, -1004))
        // NON_FATAL in either the what or the extra position is not fatal on its own.
        assertFalse(PlaybackErrors.isFatal(PlaybackErrors.NON_FATAL, 0) || PlaybackErrors.isFatal(1, PlaybackErrors.NON_FATAL))
        val looper = shadowOf(Looper.getMainLooper())
        val errors = mutableListOf<String>()
        var warnings = 0
        fun player(s: StubSession) = AudioPlayer(app.activity, Api.audioUrl(s.id)).apply { onError = { errors += it }; onWarning = { warnings++ } }
        // Calls the error listener that AudioPlayer set on the player, found by reflection, just
        // as MediaPlayer would report an error.
        fun fire(what: Int, extra: Int) = ReflectionHelpers.getField<MediaPlayer.OnErrorListener>(shadow, "errorListener").onError(null, what, extra)

        // Asked while preparing: a pause cancels the queued start, the last seek and play win.
        val p = player(session("快", prepareMs = 500))
        p.play(5000); p.pause(); p.play(3000)
        // One second covers the 500 ms preparation, so at most about 500 ms has played from 3000;
        // a position below 5000 shows the earlier seek to 5000 was dropped.
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(p.playing() && p.positionMs() in 3000 until 5000)
        // Non-fatal while playing: a warning; playback going on is no failure, a stall is.
        fire(PlaybackErrors.NON_FATAL, 0)
        looper.idleFor(Duration.ofSeconds(2))
        // After a non-fatal error while playing, 2 s of continued playback leave one warning and
        // no error.
        assertEquals(1 to 0, warnings to errors.size)
        fire(PlaybackErrors.NON_FATAL, 0); p.pause()
        looper.idleFor(Duration.ofSeconds(2))
        // The second non-fatal error, followed by a pause, counts as a stall: warnings reach 2 and
        // one error is reported within 2 s.
        assertEquals(1, errors.size)
        // Fatal: reported at once.
        fire(1, -1004)
        assertEquals("播放失败（1/-1004）", errors.last())
        p.release()

        // Non-fatal while preparing: failed only if still not prepared 4 s later.
        player(session("慢", prepareMs = 60_000)).play()
        fire(PlaybackErrors.NON_FATAL, 0)
        looper.idleFor(Duration.ofSeconds(3))
        // The third warning arrives, and errors are still 2 (the stall and the fatal one): 3 s is
        // below the 4 s limit.
        assertEquals(3 to 2, warnings to errors.size)
        looper.idleFor(Duration.ofSeconds(2))
        // At 5 s the player is still preparing, past the 4 s limit, so a third error is reported.
        assertEquals(3, errors.size)
    }
}
