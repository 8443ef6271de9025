/*
 * STUB: the server's recording WebSocket (/ws/record?session_id=&key=), the side RecordService
 * talks to. Message format shared with RecordService:
 *  - app → server: binary frames of PCM 16-bit little-endian mono audio at 16 kHz;
 *    text {"type":"pause"}, {"type":"resume"}, {"type":"stop"}.
 *  - server → app: {"type":"partial","text"} while a stretch of audio is open;
 *    {"type":"segment","begin_ms","end_ms","text"} when it closes (every 3 s of audio, at pause
 *    and at stop); {"type":"done","duration_sec"} after stop, then the socket closes.
 * The audio is kept on the session (served back by /api/sessions/{id}/audio); a reconnect to the
 * same session goes on where the audio left off.
 */
package com.callenia.meetnote.stub

import java.io.ByteArrayOutputStream
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class StubRecordSocket(private val store: StubStore, private val session: StubSession) : WebSocketListener() {
    private val stretch = ByteArrayOutputStream()
    private var stretchStartMs = 0L
    private var lastPartialBytes = 0

    override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(store) {
        session.status = "recording"
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(store) {
        if (stretch.size() == 0) stretchStartMs = session.audio.size() * 1000L / (2 * StubWriters.SAMPLE_RATE)
        val data = bytes.toByteArray()
        session.audio.write(data)
        stretch.write(data)
        if (stretch.size() >= STRETCH_BYTES) closeStretch(webSocket)
        else if (stretch.size() - lastPartialBytes >= PARTIAL_BYTES) {
            lastPartialBytes = stretch.size()
            webSocket.send(JSONObject().put("type", "partial").put("text", StubWriters.partial(stretch.toByteArray())).toString())
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        synchronized(store) {
            when (JSONObject(text).optString("type")) {
                "pause" -> { closeStretch(webSocket); session.status = "paused" }
                "resume" -> session.status = "recording"
                "stop" -> {
                    closeStretch(webSocket)
                    session.status = "done"
                    webSocket.send(JSONObject().put("type", "done").put("duration_sec", session.durationSec).toString())
                    webSocket.close(1000, "stopped")
                }
            }
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = finish()
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = finish()

    private fun finish() = synchronized(store) {
        closeStretch(null)
        if (session.status != "done") session.status = "done"
    }

    private fun closeStretch(webSocket: WebSocket?) {
        if (stretch.size() == 0) return
        val pcm = stretch.toByteArray()
        val endMs = stretchStartMs + pcm.size * 1000L / (2 * StubWriters.SAMPLE_RATE)
        val seg = StubSegment(stretchStartMs, endMs, StubWriters.recognize(pcm))
        session.segments.add(seg)
        stretch.reset(); lastPartialBytes = 0
        webSocket?.send(JSONObject().put("type", "segment").put("begin_ms", seg.beginMs).put("end_ms", seg.endMs).put("text", seg.text).toString())
    }

    companion object {
        const val STRETCH_BYTES = 3 * 2 * StubWriters.SAMPLE_RATE
        const val PARTIAL_BYTES = 2 * StubWriters.SAMPLE_RATE / 2
    }
}
