/*
 * Checks DeviceAudioSession's stream rules with messages decoded from JSON control lines and with
 * frames round-tripped through DeviceAudio's encoder and decoder. A begin for another epoch is
 * refused, and frames are accepted in sequence. Finishing hands back the target and all the
 * samples exactly once.
 */
package com.belmevo.app.accessory

import ai.quanemex.devices.DeviceAudio
import ai.quanemex.devices.DeviceAudioCancelReason
import ai.quanemex.devices.DeviceMessage
import ai.quanemex.devices.DeviceMessageCodec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

/** An accessory's push-to-talk stream, as the coordinator drives it from decoded control lines. */
class DeviceAudioSessionTest {
    private fun control(json: String) = DeviceMessageCodec.decode(json.encodeToByteArray())

    @Test
    fun streamFromBeginToEndYieldsItsSamplesForTheTarget() {
        val session = DeviceAudioSession<String>(epoch = 9u)
        // Epoch 8 differs from the session's 9, so this begin is refused and opens no stream.
        assertFalse(session.begin(DeviceMessage.AudioBegin(8u, 1u), "old-epoch"))
        val begin = control("""{"v":1,"type":"audio_begin","epoch":9,"stream_id":3}""") as DeviceMessage.AudioBegin
        assert(session.begin(begin, "cc:session"))
        val samples = ShortArray(DeviceAudio.SAMPLES_PER_FRAME) { 100 }
        for (sequence in 0u until 3u) {
            val frame = DeviceAudio.decodeFrame(DeviceAudio.encodeFrame(9u, 3u, sequence, sequence * 320u, samples, 0))
            assertEquals(sequence, session.accept(frame))
        }
        // Three frames of SAMPLES_PER_FRAME samples each. sample_count 960 and the 960 asserted
        // below agree only when a frame holds 320 samples, which the sequence * 320 offsets also
        // assume.
        val end = control("""{"v":1,"type":"audio_end","epoch":9,"stream_id":3,"last_sequence":2,"sample_count":960,"reason":"submitted"}""")
        val completed = session.finish(end as DeviceMessage.AudioEnd)!!
        assertEquals("cc:session", completed.target)
        assertEquals(960, completed.samples.size)
        // The stream is closed now; a cancel for it changes nothing.
        assertFalse(session.cancel(DeviceMessage.AudioCancel(9u, 3u, DeviceAudioCancelReason.HOST)))
        assertNull(session.finish(end))
    }
}
