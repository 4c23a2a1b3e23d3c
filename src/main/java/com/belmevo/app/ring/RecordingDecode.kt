package com.belmevo.app.ring

import com.belmevo.app.audio.WavEncoder
import com.belmevo.app.ble.OpusFrameDecoder

// RingManager.deliver — parses the recording and decodes its Opus frames to WAV, paired with its duration.
internal class RecordingDecode(private val bytes: ByteArray) {
    suspend operator fun invoke(): Pair<ByteArray, Long> {
        // Bytes that can't be parsed throw instead of yielding empty audio.
        val parsed = RingAudio.parse(bytes)
            ?: throw IllegalStateException("ring_record_malformed")
        val pcm: ByteArray = OpusFrameDecoder(3904000).decodeFramesToPcm(parsed.frames)
        // The duration comes from the parsed recording, not the decoded PCM.
        return WavEncoder.pcm16ToWav(pcm) to RingAudio.durationMs(parsed)
    }
}
