package com.belmevo.app.ring

import android.content.Context
import com.belmevo.app.audio.SttUploader
import com.belmevo.app.audio.WavEncoder
import com.belmevo.app.ble.OpusFrameDecoder
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.util.L10n
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class RingManager @Inject constructor(
    @ApplicationContext private val ctx: Context,
    _auth: SupabaseAuth,
    _stt: SttUploader,
    _dictionary: DictionaryStore,
) : RingLink.Listener {
    private companion object

    private val auth = _auth
    private val stt = _stt
    private val dictionary = _dictionary
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()

    internal val store = RingRecordStore(ctx)

    private val _offline = MutableStateFlow<List<Offline>>(emptyList())
    private val _records = MutableStateFlow<List<RingRecordStore.Meta>>(emptyList())
    private val _draftConversation = MutableStateFlow<RingConversation?>(null)
    internal val _draftError = MutableStateFlow<String?>(null)
    private val transcribing = mutableSetOf<String>() // owner|id
    private val refreshRevision = java.util.concurrent.atomic.AtomicLong()

    // ── Engine ────────────────────────────────────────────────────────────────

    internal fun refreshOffline() {
        val requestAccount = auth.requestAccount
        val owner = requestAccount.userId ?: return
        // Taken before reading disk, so a later refresh makes this one's result stale and it is
        // dropped on Main.
        val revision = refreshRevision.incrementAndGet()
        val metas = store.all(owner)
        val loadedConversation = store.selectedConversation(owner)
        // Shows pending records that were acked or sealed by a route switch, plus ones being
        // deleted; unacked route-switch records appear as active.
        val shown = metas.filter {
            (it.state == "pending" && (it.ackedAtMs > 0L || it.seal?.reason == RingProtocol.SealReason.ROUTE_SWITCH)) ||
                it.state == "deleting"
        }.map {
            val len = it.seal?.length ?: 0L
            Offline(
                id = it.id,
                startUnix = it.startUnix,
                durationMs = (len / 61) * 20,
                active = it.ackedAtMs == 0L,
                protocolVersion = it.protocolVersion,
                draft = it.draft,
                deleting = it.state == "deleting",
            )
        }.sortedBy { it.startUnix }
        // Disk success after the owner changed is never allowed to repaint UI.
        io.launch(Dispatchers.Main) {
            // Only the newest refresh for the same account may publish; the three flows are set
            // together so they stay consistent.
            if (auth.requestAccount != requestAccount || refreshRevision.get() != revision) return@launch
            _records.value = metas
            _draftConversation.value = loadedConversation
            _offline.value = shown
        }
    }

    fun selectDraftConversation(target: RingConversation) {
        val requestAccount = auth.requestAccount
        io.launch {
            lock.withLock {
                val owner = requestAccount.userId ?: return@withLock
                if (auth.requestAccount != requestAccount) return@withLock
                val ok = store.selectConversation(owner, target)
                withContext(Dispatchers.Main) {
                    // The save error is shown only if the account is unchanged.
                    if (auth.requestAccount == requestAccount && !ok) {
                        _draftError.value = L10n.ringDraftSaveFailed
                    }
                }
                if (ok) {
                    sendRoute(force = true)
                    refreshOffline()
                }
            }
        }
    }

    private fun prepareDraft(
        owner: String,
        id: RecordingId,
        frames: ByteArray,
        target: RingConversation,
    ) {
        val requestAccount = auth.requestAccount
        val draftKey = "$owner|${id.hex}"
        val current = store.meta(owner, id)
        // A draft starts only for an acked pending record not already in flight; an existing draft
        // restarts only from "failed" or "transcribing".
        if (
            current == null ||
            requestAccount.userId != owner ||
            !target.valid ||
            draftKey in transcribing ||
            current.state != "pending" ||
            current.ackedAtMs == 0L ||
            (current.draft != null && current.draft.phase !in setOf("failed", "transcribing"))
        ) return
        if (!store.saveDraft(owner, id, RingVoiceDraft(target))) {
            _draftError.value = L10n.ringDraftSaveFailed
            return
        }
        // Marks the recording in flight so repeat calls return early; cleared under the lock once
        // the outcome is handled.
        transcribing += draftKey
        refreshOffline()
        io.launch {
            val outcome = try {
                if (auth.requestAccount != requestAccount) error("Check failed.")
                val audio = RingAudio.parse(frames) ?: error("audio")
                val pcm = OpusFrameDecoder(3_904_000).decodeFramesToPcm(audio.frames)
                var wav = WavEncoder.pcm16ToWav(pcm)
                pcm.fill(0)
                val text = try {
                    stt.transcribe(wav, dictionary.getWhisperPrompt(), "ble", requestAccount)
                } finally {
                    // The WAV bytes are cleared even when transcribe throws.
                    wav.fill(0)
                }
                Result.success(text.trim())
            } catch (error: Throwable) {
                Result.failure(error)
            }
            lock.withLock {
                transcribing -= draftKey
                // Account changed mid-transcription: the transcript is discarded and a
                // still-running draft is marked interrupted.
                if (auth.requestAccount != requestAccount) {
                    store.meta(owner, id)?.draft?.takeIf { it.phase == "transcribing" }?.let { draft ->
                        store.saveDraft(owner, id, draft.copy(phase = "failed", error = "interrupted"))
                    }
                    refreshOffline()
                    return@withLock
                }
                val draft = store.meta(owner, id)?.draft ?: return@withLock
                // A draft that was replaced or already settled is left untouched.
                if (draft.phase != "transcribing") return@withLock
                val text = outcome.getOrNull().orEmpty()
                // A blank transcript counts as failure, reported as "no_speech"; an exception
                // reports "transcription".
                val success = outcome.isSuccess && text.isNotBlank()
                val updated = draft.copy(
                    phase = if (success) "ready" else "failed",
                    transcript = text,
                    error = when {
                        success -> null
                        outcome.isSuccess -> "no_speech"
                        else -> "transcription"
                    },
                )
                if (!store.saveDraft(owner, id, updated)) {
                    _draftError.value = L10n.ringDraftSaveFailed
                }
                refreshOffline()
            }
        }
    }

}
