/*
 * Streams an audio URL through MediaPlayer, sending Prefs.apiKey as the X-Api-Key header. The
 * player is created on the first play, prepares asynchronously, and keeps play and seek requests
 * in pendingPlay and pendingSeek until the prepared listener applies them. Errors are sorted by
 * PlaybackErrors.isFatal: fatal ones go straight to onError, while non-fatal ones go to onWarning
 * and schedule a main-looper check that fails playback if it has not recovered. release cancels
 * those checks and drops the player, so the next play opens a new one.
 */
package com.callenia.meetnote

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * 录音播放器：包住 android.media.MediaPlayer。
 * 音频请求带 X-Api-Key 鉴权 header，[play] 支持传初始播放点。
 */
class AudioPlayer(
    private val context: Context,
    private val url: String,
) {
    /** 直接读当前播放位置 */
    fun positionMs(): Int = try { player?.currentPosition ?: 0 } catch (_: Exception) { 0 }

    /**
     * Like positionMs, returns 0 when there is no player or when the MediaPlayer call throws.
     */
    fun durationMs(): Int = try { player?.duration ?: 0 } catch (_: Exception) { 0 }

    fun playing(): Boolean = try { player?.isPlaying == true } catch (_: Exception) { false }

    /** 播放器 prepared 后回调 */
    var onReady: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onCompletion: (() -> Unit)? = null
    /** 被忽略的非致命播放错误 */
    var onWarning: ((String) -> Unit)? = null

    /**
     * Stays null until open has reached prepareAsync, so a failed open leaves it null and the next
     * play tries to open again.
     */
    private var player: MediaPlayer? = null
    private var prepared = false
    /** prepare 期间的指令暂存，prepared 后补执行 */
    private var pendingPlay = false
    /**
     * The prepared listener applies this only when it is greater than 0.
     */
    private var pendingSeek = 0
    private val handler = Handler(Looper.getMainLooper())

    /**
     * For example, play(5000) with no player opens with pendingSeek=5000 and pendingPlay=true, and
     * the prepared listener then seeks to 5000 ms and starts.
     */
    fun play(fromMs: Int? = null) {
        val p = player
        if (p == null) {
            open(seek = fromMs ?: 0, autoPlay = true)
            return
        }
        if (!prepared) {
            // prepare 尚未完成，暂存指令，prepared 后执行
            pendingPlay = true
            // A null fromMs keeps any seek stored earlier.
            if (fromMs != null) pendingSeek = fromMs
            return
        }
        try {
            if (fromMs != null) p.seekTo(fromMs)
            p.start()
        } catch (e: Exception) {
            Log.e(TAG, "start 失败", e)
            onError?.invoke(e.message ?: "播放失败")
        }
    }

    fun pause() {
        // Clearing the flag cancels a start queued during prepare, so the player stays paused once
        // it is ready.
        pendingPlay = false
        try { if (prepared) player?.pause() } catch (_: Exception) {}
    }

    fun seekTo(ms: Int) {
        val p = player
        if (p != null && prepared) {
            try { p.seekTo(ms) } catch (_: Exception) {}
        } else {
            pendingSeek = ms
        }
    }

    fun stop() {
        try { player?.stop() } catch (_: Exception) {}
        release()
    }

    /**
     * Removing the handler callbacks stops delayed failure checks from calling onError after
     * release.
     */
    fun release() {
        handler.removeCallbacksAndMessages(null)
        try { player?.release() } catch (_: Exception) {}
        player = null
        prepared = false
    }

    private fun open(seek: Int, autoPlay: Boolean) {
        pendingSeek = seek
        pendingPlay = autoPlay
        val mp = MediaPlayer()
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            mp.setDataSource(context, Uri.parse(url), mapOf("X-Api-Key" to Prefs.apiKey))
            mp.setOnPreparedListener {
                Log.i(TAG, "prepared, duration=${it.duration}")
                prepared = true
                if (pendingSeek > 0) it.seekTo(pendingSeek)
                if (pendingPlay) it.start()
                pendingPlay = false
                onReady?.invoke()
            }
            mp.setOnCompletionListener { onCompletion?.invoke() }
            mp.setOnErrorListener { _, what, extra -> onPlayerError(what, extra) }
            mp.prepareAsync()
            player = mp
        } catch (e: Exception) {
            try { mp.release() } catch (_: Exception) {}
            Log.e(TAG, "打开音频失败 url=$url", e)
            onError?.invoke(e.message ?: "播放失败")
        }
    }

    /** 错误分流：致命错误直接上报；非致命错误记录后延迟复核 */
    private fun onPlayerError(what: Int, extra: Int): Boolean {
        val detail = "what=$what extra=$extra pos=${positionMs()} prepared=$prepared playing=${playing()}"
        if (PlaybackErrors.isFatal(what, extra)) {
            Log.e(TAG, "播放失败 $detail")
            onError?.invoke("播放失败（$what/$extra）")
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true
        }
        Log.w(TAG, "忽略非致命播放错误 $detail")
        onWarning?.invoke("已忽略播放错误 $detail")
        // prepare 阶段的非致命错误：prepared 可能永不触发，4s 后仍未就绪按失败处理
        if (!prepared) {
            handler.postDelayed({
                if (!prepared) {
                    Log.e(TAG, "prepare 阶段 -38 后仍未就绪，按失败处理")
                    onError?.invoke("播放失败（$what/$extra）")
                }
            }, 4000)
            return true
        }
        val posBefore = positionMs()
        // With nothing playing and no play queued, there is no progress to check.
        if (!playing() && !pendingPlay) return true
        handler.postDelayed({
            // Example: posBefore=12000; 1.5 s later, a position of 12000 while not playing reports
            // onError, while 13400 counts as recovered.
            val progressed = positionMs() > posBefore
            if (!playing() && !progressed) {
                Log.e(TAG, "非致命错误后播放未推进，按失败处理 $detail")
                onError?.invoke("播放失败（$what/$extra）")
            } else {
                Log.i(TAG, "错误已忽略，播放继续 $detail")
            }
        }, 1500)
        return true
    }

    companion object {
        private const val TAG = "MeetNotePlayer"
    }
}
