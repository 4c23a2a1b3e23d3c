package com.belmevo.app.audio

import android.speech.tts.TextToSpeech
import com.belmevo.app.service.StandInAccount
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * AU1: text is spoken with the cloud voice and the cloud transcribes that speech back; with the
 * cloud gone, speech falls back to the local voice and transcription to the offline transcriber,
 * which says its native library is missing.
 */
@RunWith(RobolectricTestRunner::class)
class SpeechJobTest {
    private val account = StandInAccount()

    @After
    fun tearDown() = account.close()

    @Test
    fun cloudSpeechAndTranscriptionFallBackWhenTheCloudIsGone() {
        val played = mutableListOf<ByteArray>()
        ShadowMediaPlayer.setMediaInfoProvider { _ ->
            played += account.context.cacheDir.listFiles { f -> f.name.startsWith("tts") }!!.maxBy { it.lastModified() }.readBytes()
            ShadowMediaPlayer.MediaInfo(1_000, 0)
        }
        val tts = TtsManager(account.context, account.auth)
        val stt = SttUploader(account.auth, OfflineFileStt(account.context))

        tts.speak("hello ring")
        // The system's speech engine binds and reports ready.
        account.waitUntil("the local engine") { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        account.waitUntil("the cloud voice") { played.isNotEmpty() }
        assertEquals(true, tts.isSpeaking.value)
        assertNull(engine.lastSpokenText)
        assertEquals("hello ring", runBlocking { stt.transcribe(played.single()) })

        account.server.stop()
        tts.speak("offline words")
        account.waitUntil("the local voice") { engine.lastSpokenText == "offline words" }
        val error = assertThrows(SttException::class.java) { runBlocking { stt.transcribe(played.single()) } }
        assertEquals("offline_stt_unavailable", error.message)
    }
}
