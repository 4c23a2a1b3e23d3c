package com.belmevo.app.voice

import com.belmevo.app.accessory.AccessoryIntentRouter
import com.belmevo.app.audio.OfflineFileStt
import com.belmevo.app.audio.SttUploader
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.local.AccountVoiceVault
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cursor.CursorReliableDelivery
import com.belmevo.app.ui.cursor.CursorSessionStore
import com.belmevo.app.ui.dsh.DshStore
import com.belmevo.app.util.NetworkMonitor
import com.belmevo.app.websocket.UnifiedWSManager
import com.belmevo.stubs.server.ToneSpeech
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder

/** The voice pipeline devices hand their recordings to, joined as the app's graph joins it. */
internal fun standInVoice(account: StandInAccount, db: QuanemexDatabase, ws: UnifiedWSManager): VoiceCaptureManager = account.run {
    val keys = E2EKeyStore(context, store)
    val display = AgentDisplayMode(prefs, api, store)
    // No agent screen is open: recordings go to the chat of the connection (the app's DataStore
    // outlives a test class, so an agent mode another class left behind is closed).
    display.apply { claudeCode = false; codex = false; openCode = false; dsh = false; kimi = false; cursor = false; grok = false; computer = false }
    display.setPi(false)
    display.setManaged("antigravity", false)
    VoiceCaptureManager(
        context, store, SttUploader(auth, OfflineFileStt(context)), db.voiceRecordingDao(), AccountVoiceVault(context), api,
        E2ECodec(keys) { false }, keys, display, DshStore(api, store, E2EPendingSendStore(context), devices, display, context), ws,
        CursorReliableDelivery(api, CursorSessionStore(context), prefs, keys, db.voiceRecordingDao(), store, NetworkMonitor(context)),
        AccessoryIntentRouter(display, prefs, store, ws), PhoneMicrophoneOwner(),
    )
}

/** [text] said in the stand-in speech service's tone alphabet, as a device records it: 20 ms Opus frames at 16 kHz. */
internal fun spokenOpusFrames(text: String): List<ByteArray> {
    val wav = ToneSpeech.speak(text)
    val samples = (wav.size - 44) / 2
    val pcm = ShortArray(samples + 320 * 5) { i -> if (i < samples) ((wav[44 + 2 * i].toInt() and 0xff) or (wav[45 + 2 * i].toInt() shl 8)).toShort() else 0 }
    val encoder = OpusEncoder(16_000, 1, OpusApplication.OPUS_APPLICATION_AUDIO).apply { bitrate = 48_000 }
    val frame = ByteArray(255)
    return (0 until pcm.size - 319 step 320).map { start -> frame.copyOf(encoder.encode(pcm, start, 320, frame, 0, 254)) }
}
