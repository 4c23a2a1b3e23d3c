/*
 * Checks which of cloud or local transcription FileSttFallback.run picks for each kind of failure,
 * and that the offline transcriber reports its missing library by message.
 */
package com.belmevo.app.audio

import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileSttFallbackTest {
    @Test
    fun networkFailureFallsBackButOtherFailuresDoNot() {
        var checks = 0
        // The cloud block throws an IOException, so the local block's text is returned; the first
        // block runs three times along the way.
        val text = runBlocking { FileSttFallback.run({ checks++ }, { throw IOException("offline") }, { "local text" }) }
        assertEquals("local text", text)
        assertEquals(3, checks)
        assertThrows(IllegalStateException::class.java) {
            // An IllegalStateException from the cloud is not a network failure: it propagates, and
            // the local block never runs.
            runBlocking { FileSttFallback.run({}, { error("bad request") }, { "never" }) }
        }
    }

    @Test
    fun offlineTranscriberSaysItsNativeLibraryIsMissing() {
        // 32,000 bytes of 16-bit mono at 16,000 Hz, one second of silence.
        val wav = WavEncoder.pcm16ToWav(ByteArray(32_000), 16_000, 1)
        val error = assertThrows(Exception::class.java) {
            runBlocking { OfflineFileStt(ApplicationProvider.getApplicationContext()).transcribe(wav, null) { true } }
        }
        assertEquals("offline_stt_unavailable", error.message)
    }
}
