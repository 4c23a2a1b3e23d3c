/*
 * Runs one live dictation end to end under Robolectric. The microphone helper supplies spoken
 * words, StreamingVoiceManager streams them and puts the transcript after the composer's starting
 * text, and ComposerVoicePolisher emits the polished draft on its results flow. The voice graph is
 * built by hand from the account helper's context, auth, api and store, with an in-memory Room
 * database. account.waitUntil polls shared state because the work runs off the test thread.
 */
package com.belmevo.app.voice

import android.Manifest
import android.app.Application
import androidx.room.Room
import com.belmevo.app.audio.OfflineFileStt
import com.belmevo.app.audio.StreamingSttTransport
import com.belmevo.app.audio.SttUploader
import com.belmevo.app.data.local.AccountVoiceVault
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.data.remote.VoiceClipCloudSync
import com.belmevo.app.TestMicrophone
import com.belmevo.app.service.StandInAccount
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * AU2: live dictation in a composer streams the microphone to the cloud, puts the transcript after
 * the composer's text when the press ends, and the AI polish then tidies the dictated part.
 */
@RunWith(RobolectricTestRunner::class)
class LiveDictationJobTest {
    private val account = StandInAccount()
    /**
     * Unconfined runs each launch at once on the calling thread up to its first suspension, so the
     * results collector is subscribed before dictation starts.
     */
    private val collectors = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun tearDown() {
        collectors.cancel()
        // Clears any audio source set on Robolectric's AudioRecord shadow, so it cannot feed the
        // next test.
        ShadowAudioRecord.clearSource()
        account.close()
    }

    @Test
    fun dictationFillsTheComposerAndIsPolished() {
        shadowOf(account.context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone hears the words, then silence, at about the pace it records.
        val heard = TestMicrophone("please book a table for two")
        val db = Room.inMemoryDatabaseBuilder(account.context, QuanemexDatabase::class.java).allowMainThreadQueries().build()
        val vault = AccountVoiceVault(account.context)
        val voice = account.run {
            StreamingVoiceManager(
                context, auth, StreamingSttTransport(), SttUploader(auth, OfflineFileStt(context)), DictionaryStore(context),
                PhoneMicrophoneOwner(), store, vault, VoiceClipCloudSync(api, db.voiceRecordingDao(), vault, store),
            )
        }
        val polished = CopyOnWriteArrayList<ComposerVoicePolished>()
        val polisher = ComposerVoicePolisher(account.context, voice, account.api, account.store)
        collectors.launch { polisher.results.collect { polished += it } }

        val owner = StreamingVoiceOwner("chat", "main")
        // start returns true when dictation begins. "Note:" is the composer text that the
        // transcript goes after, and the expected draft shows one space joining the two.
        assertEquals(true, voice.start(owner, "Note:"))
        account.waitUntil("the words heard") { heard.heardAll }
        voice.stop(owner)
        // stop only asks to end. draftText is read once the phase is back to IDLE, which the test
        // takes to mean the transcript is in.
        account.waitUntil("the transcript") { voice.state.value.phase == StreamingVoicePhase.IDLE }
        assertEquals("Note: please book a table for two", voice.state.value.draftText)
        account.waitUntil("the polish") { polished.isNotEmpty() }
        assertEquals("Note: Please book a table for two.", polished.single().polishedDraft)
    }
}
