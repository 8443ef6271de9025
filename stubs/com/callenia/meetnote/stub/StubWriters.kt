/*
 * STUB: stand-ins for the server's speech recognizer and its minutes / to-do writer (an LLM).
 * Each computes its text from its input — the received audio's length and level; the transcript,
 * the template's prompt and the requirement — never a fixed answer.
 */
package com.callenia.meetnote.stub

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import kotlin.math.log10
import kotlin.math.sqrt

object StubWriters {
    const val ASR_MODEL = "stub-asr（本机替身）"
    const val LLM_MODEL = "stub-llm（本机替身）"
    const val SAMPLE_RATE = 16000

    private fun stamp(ms: Long) = String.format(Locale.CHINA, "%02d:%02d", ms / 60000, ms / 1000 % 60)

    /** Level of PCM 16-bit little-endian audio in dBFS: (mean, peak). */
    fun levels(pcm: ByteArray): Pair<Int, Int> {
        val buf = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        var sum = 0.0; var peak = 0
        while (buf.hasRemaining()) {
            val v = buf.get().toInt()
            sum += v.toDouble() * v; peak = maxOf(peak, kotlin.math.abs(v))
        }
        val n = (pcm.size / 2).coerceAtLeast(1)
        fun db(x: Double) = if (x < 1) -96 else (20 * log10(x / 32768.0)).toInt()
        return db(sqrt(sum / n)) to db(peak.toDouble())
    }

    /** Recognizer: the text of one stretch of audio, from its length and level. */
    fun recognize(pcm: ByteArray): String {
        val sec = pcm.size / (2.0 * SAMPLE_RATE)
        val (mean, peak) = levels(pcm)
        return if (mean < -60) String.format(Locale.CHINA, "（静音 %.1f 秒）", sec)
        else String.format(Locale.CHINA, "语音 %.1f 秒，平均音量 %d dB，峰值 %d dB", sec, mean, peak)
    }

    /** Recognizer's partial text while a stretch is still open. */
    fun partial(pcm: ByteArray): String = String.format(Locale.CHINA, "正在识别… %.1f 秒", pcm.size / (2.0 * SAMPLE_RATE))

    /** Minutes writer: composes the minutes from the template, the requirement and the transcript. */
    fun minutes(s: StubSession, t: StubTemplate?, requirement: String): String = buildString {
        append("# ${s.title} · ${t?.name ?: "默认纪要"}\n")
        if (t != null && t.prompt.isNotBlank()) append("模板要求：${t.prompt}\n")
        if (requirement.isNotBlank()) append("补充要求：$requirement\n")
        append(String.format(Locale.CHINA, "\n## 记录（%d 段，共 %.1f 秒）\n", s.segments.size, s.durationSec))
        if (s.segments.isEmpty()) append("（没有转写内容）\n")
        for (seg in s.segments) append("- [${stamp(seg.beginMs)}] ${seg.text}\n")
    }

    /** To-do writer: one follow-up per spoken stretch of the transcript. */
    fun todos(s: StubSession): List<String> =
        s.segments.filter { !it.text.startsWith("（") }.map { "跟进 [${stamp(it.beginMs)}] ${it.text}" }

    /** The PCM audio as a WAV file. */
    fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(SAMPLE_RATE); putInt(SAMPLE_RATE * 2)
        putShort(2); putShort(16); put("data".toByteArray()); putInt(pcm.size); put(pcm)
    }.array()
}
