// Stand-in server (not the real service): speech. No speech engine is rebuilt here: the stand-in
// "speaks" text as a tone alphabet (one tone per UTF-8 byte, 16 kHz mono PCM16 WAV) and "hears"
// the same alphabet back, so what its text-to-speech says, its speech-to-text writes down; silence
// transcribes to empty text.
package com.belmevo.stubs.server

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

object ToneSpeech {
    const val RATE = 16_000
    private const val TONE = 800 // 50 ms a byte
    private const val GAP = 320 // 20 ms of silence between bytes

    private fun frequency(byte: Int) = 300.0 + 25.0 * byte

    fun speak(text: String): ByteArray {
        val pcm = ByteArrayOutputStream()
        for (b in text.toByteArray(Charsets.UTF_8)) {
            val f = frequency(b.toInt() and 0xff)
            repeat(TONE) { i -> sample(pcm, (sin(2 * PI * f * i / RATE) * 12_000).toInt()) }
            repeat(GAP) { sample(pcm, 0) }
        }
        return wav(pcm.toByteArray())
    }

    /** The text of a WAV this alphabet spoke; empty for anything else; null when it is no PCM16 WAV. */
    fun hear(wav: ByteArray): String? {
        if (wav.size < 44 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF") return null
        val head = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        if (head.getShort(20).toInt() != 1 || head.getShort(34).toInt() != 16) return null
        val channels = head.getShort(22).toInt().coerceAtLeast(1)
        val samples = ShortArray((wav.size - 44) / 2) { head.getShort(44 + it * 2) }
        val mono = IntArray(samples.size / channels) { samples[it * channels].toInt() }
        val bytes = ByteArrayOutputStream()
        var i = 0
        while (true) {
            // A tone starts where the signal turns loud; its frequency is read from the zero
            // crossings of its middle, away from the edges a lossy codec smears.
            while (i < mono.size && abs(mono[i]) < 2_000) i++
            if (i + TONE > mono.size) break
            val crossings = (i + TONE / 8 until i + TONE * 7 / 8).filter { (mono[it - 1] < 0) != (mono[it] < 0) }
                .map { k -> k - 1 + mono[k - 1].toDouble() / (mono[k - 1] - mono[k]) }
            if (crossings.size < 2) return ""
            val f = (crossings.size - 1) * RATE / (2.0 * (crossings.last() - crossings.first()))
            val b = ((f - 300.0) / 25.0).roundToInt()
            if (b !in 0..255) return ""
            bytes.write(b)
            i += TONE + GAP / 2
        }
        return String(bytes.toByteArray(), Charsets.UTF_8)
    }

    private fun sample(out: ByteArrayOutputStream, v: Int) { out.write(v and 0xff); out.write((v shr 8) and 0xff) }

    fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(RATE); putInt(RATE * 2); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(pcm.size); put(pcm)
    }.array()
}

fun speechRoutes(server: StandInServer) = Routes().apply {
    post("/api/v1/stt/transcribe") { call ->
        server.user(call)
        val audio = call.parts()["file"] ?: throw HttpError(400, "file_required")
        val text = ToneSpeech.hear(audio.bytes) ?: throw HttpError(400, "unsupported_audio", "Only PCM16 WAV is accepted")
        ok("text" to text)
    }
    post("/api/tts") { call ->
        server.user(call)
        val text = call.json.str("text")?.trim() ?: throw HttpError(400, "text_required")
        Reply.Bytes(200, "audio/wav", ToneSpeech.speak(text))
    }
    // Live dictation: 16 kHz PCM16 arrives in binary messages between "start" and "stop"; the
    // stop is answered with the whole transcript, then "done".
    get("/api/v1/stt/stream") { call ->
        server.user(call)
        val pcm = ByteArrayOutputStream()
        server.sockets.stream(call, { bytes -> synchronized(pcm) { pcm.write(bytes) } }) { conn, text ->
            when (com.google.gson.JsonParser.parseString(text).asJsonObject.str("type")) {
                "start" -> conn.send(obj("type" to "ready"))
                "stop" -> {
                    val heard = synchronized(pcm) { ToneSpeech.hear(ToneSpeech.wav(pcm.toByteArray())) }.orEmpty()
                    conn.send(obj("type" to "final", "text" to heard))
                    conn.send(obj("type" to "done"))
                }
            }
        }
    }
}
