/*
 * Records 16 kHz mono 16-bit PCM from the phone microphone while a press is held, and accepts
 * finished WAV clips from accessories and the ring. Each recording is written to the account's
 * vault and a VoiceRecording row, transcribed with a 60-second limit, then kept as a draft or sent
 * to an agent session chosen by its mode. Every account-bound step runs through `work`, which
 * launches per target account; `requireCurrent` is called again after each long suspension.
 * Capture state (audioRecord, pcmBuffer, captureTarget) is swapped under pcmLock, and onPressStart
 * must come before onPressEnd. Failed sends go back to the DAO as "retrying" and are retried after
 * a doubling delay, or as "failed".
 */
package com.belmevo.app.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.belmevo.app.accessory.AccessoryIntentRouter
import com.belmevo.app.audio.SttUploader
import com.belmevo.app.audio.WavEncoder
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AccountVoiceVault
import com.belmevo.app.data.local.VoiceRecordingDao
import com.belmevo.app.data.model.CCSession
import com.belmevo.app.data.model.VoiceRecording
import com.belmevo.app.data.remote.AccountWorkOwner
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.chat.AgentRailSendContext
import com.belmevo.app.ui.cursor.CursorReliableDelivery
import com.belmevo.app.ui.dsh.DshStore
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.UnifiedWSManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.jvm.internal.Ref
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Marks a target key as a Codex draft that has no session yet; the token follows the prefix.
 */
private const val CODEX_DRAFT_TARGET_PREFIX = "new@"

/**
 * A token "abc" gives "new@abc"; a null token gives "new@stale", which can match only a current
 * draft whose token is "stale".
 */
fun codexDraftVoiceTarget(token: String?): String =
    CODEX_DRAFT_TARGET_PREFIX + (token ?: "stale")

/**
 * "new@abc" gives "abc"; "new@" gives null because the token is empty; "abc" or null gives null.
 */
fun codexDraftVoiceToken(targetKey: String?): String? =
    targetKey?.takeIf { it.startsWith(CODEX_DRAFT_TARGET_PREFIX) }
        ?.removePrefix(CODEX_DRAFT_TARGET_PREFIX)
        ?.takeIf { it.isNotEmpty() }

fun codexVoiceTargetMatchesCurrent(
    targetKey: String,
    current: AgentDisplayMode.CurrentSessionRef?,
): Boolean {
    val token = codexDraftVoiceToken(targetKey)
    // A draft key matches only while the current session still holds that draft token and is
    // either the unsent "new" session or the session adopted from that draft.
    if (token != null) {
        return current != null && current.draftToken == token &&
            (current.key == "new" || current.adoptedFromDraft)
    }
    // A bare "new" or an empty-token "new@" never matches; any other key must equal the current
    // session key.
    if (targetKey.startsWith(CODEX_DRAFT_TARGET_PREFIX) || targetKey == "new") return false
    return current?.key == targetKey
}

/** Notice for a rejected press: session-based modes report no live session, others a delivery failure. */
fun pressRejectionNotice(displayMode: String): VoiceCaptureManager.Notice =
    if (displayMode in setOf(
            "claudecode", "codex", "grokbuild", "cursor", "kimi", "dsh",
            "opencode", "antigravity", "pi",
        )
    ) {
        VoiceCaptureManager.Notice.NO_LIVE_SESSION
    } else {
        VoiceCaptureManager.Notice.DELIVERY_FAILED
    }

/**
 * Hold-to-talk on the phone microphone, and recordings handed in by the pendant, the ring and
 * accessories: each recording is kept in the account's voice vault, transcribed, and sent to the
 * agent session it was captured for (or left as a draft).
 */
@Singleton
class VoiceCaptureManager @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val accounts: AccountSubscriptionStore,
    private val stt: SttUploader,
    internal val voiceDao: VoiceRecordingDao,
    private val vault: AccountVoiceVault,
    internal val cloudAPI: QuanemexCloudAPI,
    internal val e2eCodec: E2ECodec,
    internal val e2eKeyStore: E2EKeyStore,
    internal val agentDisplayMode: AgentDisplayMode,
    internal val dshStore: DshStore,
    private val wsManager: UnifiedWSManager,
    private val cursorDelivery: CursorReliableDelivery,
    private val intentRouter: AccessoryIntentRouter,
    private val microphone: PhoneMicrophoneOwner,
) {
    /**
     * Sent to the UI through `notices`; several paths wipe audio and report one of these instead
     * of throwing.
     */
    enum class Notice {
        NO_PERMISSION, TRANSCRIBE_TIMEOUT, NETWORK_ERROR, MAX_DURATION_REACHED, RECORDING_TOO_SHORT,
        NO_SPEECH, DELIVERY_FAILED, DELIVERY_RECOVERED, NO_LIVE_SESSION,
    }

    /**
     * Any subclass is treated as final by dispatchToAgentSession: it is never retried and is
     * reported as NO_LIVE_SESSION.
     */
    sealed class AgentSendException(reason: String) : Exception(reason) {
        /** The session the recording was meant for is gone or no longer selected. */
        data object NoSession : AgentSendException("no_session")
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others; IO suits the file,
     * microphone and network work here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Launches work bound to an account; the lambda supplies the account that is current at each
     * check.
     */
    internal val work = AccountWorkOwner(scope) { accounts.state.value.account }

    private val _isRecording = MutableStateFlow(false)
    val isRecording: StateFlow<Boolean> = _isRecording.asStateFlow()
    /**
     * Written as 0..1 by computeRms values and reset to 0 in finishCapture.
     */
    internal val _rmsLevel = MutableStateFlow(0f)
    val rmsLevel: StateFlow<Float> = _rmsLevel.asStateFlow()
    /**
     * No replay: a notice emitted while nobody collects is lost, and tryEmit returns false once
     * eight notices wait for a slow collector.
     */
    internal val _notices = MutableSharedFlow<Notice>(extraBufferCapacity = 8)
    val notices: SharedFlow<Notice> = _notices.asSharedFlow()
    /**
     * Holds a transcript for the chat composer until consumePendingChatDraft or an account reset
     * clears it.
     */
    internal val _pendingChatDraft = MutableStateFlow<String?>(null)
    val pendingChatDraft: StateFlow<String?> = _pendingChatDraft.asStateFlow()

    /**
     * Set true only after setup succeeds in onPressStart, and false in stopCapture and
     * finishCapture; a press while it is true is ignored.
     */
    internal val capturing = AtomicBoolean(false)
    /**
     * Guards pcmBuffer, the audioRecord swap and the handover of captureTarget.
     */
    internal val pcmLock = Any()
    internal val pcmBuffer = ByteArrayOutputStream()
    @Volatile internal var audioRecord: AudioRecord? = null
    /**
     * Taken from elapsedRealtime, so wall-clock changes do not distort the press duration.
     */
    @Volatile internal var captureStartMs = 0L
    /**
     * Non-null only between a successful start and its end; onPressEnd takes and clears it under
     * pcmLock, so a second end (for example autoStop after a release) returns early.
     */
    private var captureTarget: ExternalAudioTarget? = null
    /**
     * Returned in finishCapture; while it is held, other microphone users cannot acquire it.
     */
    private var microphoneLease: PhoneMicrophoneOwner.Lease? = null

    init {
        // Seeds the holder with the account at construction, so the collector can compare each new
        // state with the last one it saw.
        val observed = Ref.ObjectRef<SubscriptionAccount?>().apply { element = accounts.state.value.account }
        scope.launch { accounts.state.collect { onObservedAccountChanged(it, observed) } }
    }

    fun consumePendingChatDraft() {
        _pendingChatDraft.value = null
    }

    /** Where a recording made now would go: the current agent session, or the chat session. */
    fun captureAudioTarget(): ExternalAudioTarget? = intentRouter.currentAudioTarget()

    /** Starts capturing from the microphone for [target], or for the current agent session. */
    fun onPressStart(target: ExternalAudioTarget? = null) {
        // A press that resolves to no target reports a notice chosen by the display mode and
        // starts nothing.
        val resolved = target ?: captureAudioTarget() ?: run {
            _notices.tryEmit(pressRejectionNotice(agentDisplayMode.mode.value))
            return
        }
        // Checked after target resolution, so a press with no target still gets its notice even
        // during a capture.
        if (capturing.get()) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            _notices.tryEmit(Notice.NO_PERMISSION)
            return
        }
        // Live dictation may hold the microphone; a press then does nothing.
        val lease = microphone.acquire() ?: return
        // The buffer is at least 4096 bytes; a constructor that throws is turned into null and
        // handled below.
        val record = runCatching {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096),
            )
        }.getOrNull()
        // An unusable recorder is released and the lease returned before reporting, so the
        // microphone is not left held.
        if (record == null || record.state != AudioRecord.STATE_INITIALIZED) {
            record?.release()
            lease.close()
            _notices.tryEmit(Notice.NO_PERMISSION)
            return
        }
        // Clears bytes left from an earlier capture before the new recorder becomes visible.
        synchronized(pcmLock) {
            pcmBuffer.reset()
            audioRecord = record
        }
        microphoneLease = lease
        captureTarget = resolved
        captureStartMs = SystemClock.elapsedRealtime()
        // Set before the loop is launched; the loop receives the same record instance that
        // finishCapture compares against.
        capturing.set(true)
        _isRecording.value = true
        scope.launch { captureAudioLoop(this, record, resolved) }
    }

    /**
     * Ends the capture: a cancelled press is dropped, [convertToText] leaves the transcript as a
     * draft, anything else is sent to the captured target.
     */
    fun onPressEnd(cancelled: Boolean, convertToText: Boolean) {
        // The first end call takes the target; any later call finds null and does nothing.
        val target = synchronized(pcmLock) { captureTarget.also { captureTarget = null } } ?: return
        // Measured before stopCapture so release handling is not counted.
        val durationMs = SystemClock.elapsedRealtime() - captureStartMs
        val pcm = stopCapture()
        // Cancelled or empty captures are wiped and dropped without a notice.
        if (cancelled || pcm.isEmpty()) {
            pcm.fill(0)
            return
        }
        // A 400 ms press is below the 500 ms minimum and reports RECORDING_TOO_SHORT.
        if (durationMs < MINIMUM_DURATION_MS) {
            pcm.fill(0)
            _notices.tryEmit(Notice.RECORDING_TOO_SHORT)
            return
        }
        // A null job means the work owner did not start work for the target account; the PCM is
        // then wiped and DELIVERY_FAILED is reported.
        val job = work.launch(target.account) {
            try {
                if (convertToText || target.draftOnly) {
                    transcribeAndDispatch(pcm, target)
                } else {
                    val wav = WavEncoder.pcm16ToWav(pcm, SAMPLE_RATE, 1)
                    // Duration comes from the audio itself: 48,000 bytes are 24,000 samples, and
                    // 24,000 × 1000 / 16,000 gives 1,500 ms.
                    val captured = pcm.size / 2L * 1000L / SAMPLE_RATE
                    pcm.fill(0)
                    try {
                        ingestRecording(wav, captured, "home", target)
                    } finally {
                        wav.fill(0)
                    }
                }
            } catch (e: IOException) {
                _notices.emit(Notice.NETWORK_ERROR)
            }
        }
        if (job == null) {
            pcm.fill(0)
            _notices.tryEmit(Notice.DELIVERY_FAILED)
        }
    }

    /** The 60-second limit ends a press as if it had been released. */
    internal fun autoStop() = onPressEnd(cancelled = false, convertToText = false)

    /** Stops the microphone and hands back what it captured. */
    internal fun stopCapture(): ByteArray {
        // Cleared first so the capture loop stops reading before the recorder is stopped.
        capturing.set(false)
        audioRecord?.let(::finishCapture)
        return synchronized(pcmLock) {
            // Hands back a copy of the buffer and empties it, so the caller owns and wipes the
            // only copy.
            pcmBuffer.toByteArray().also { pcmBuffer.reset() }
        }
    }

    /**
     * The identity check makes repeated calls harmless: only the call that still finds this record
     * as audioRecord clears it, stops it and frees the lease.
     */
    internal fun finishCapture(record: AudioRecord) {
        synchronized(pcmLock) {
            if (audioRecord !== record) return
            audioRecord = null
        }
        capturing.set(false)
        // stop() can throw if recording never started; release still runs.
        runCatching { record.stop() }
        record.release()
        microphoneLease?.close()
        microphoneLease = null
        _isRecording.value = false
        _rmsLevel.value = 0f
    }

    /** Root mean square of 16-bit little-endian samples, scaled to 0..1. */
    internal fun computeRms(buffer: ByteArray, length: Int): Float {
        val samples = length / 2
        if (samples == 0) return 0f
        var sum = 0.0
        for (i in 0 until samples) {
            // The signed high byte keeps the sign, and toShort folds the value back into 16-bit
            // range.
            val sample = ((buffer[i * 2 + 1].toInt() shl 8) or (buffer[i * 2].toInt() and 0xff)).toShort().toDouble()
            sum += sample * sample
        }
        return (sqrt(sum / samples) / 32768.0).toFloat().coerceIn(0f, 1f)
    }

    /**
     * Returns null only when the 60-second limit expires; errors from the uploader, such as
     * IOException, propagate to the caller.
     */
    internal suspend fun transcribeOrNull(wav: ByteArray, origin: String): String? =
        withTimeoutOrNull(TRANSCRIBE_TIMEOUT_MS) { stt.transcribe(wav, origin = origin, account = work.requireCurrent()) }

    /** A finished clip from an accessory; [onResult] says whether it reached its target. */
    fun ingestExternalAudio(wavClip: ByteArray, durationMs: Long, target: ExternalAudioTarget, onResult: (Boolean) -> Unit) {
        // onResult is called from finally, or directly with false when no job starts.
        val job = work.launch(target.account) {
            var delivered = false
            try {
                // Any exception other than IOException still reaches finally, so onResult reports
                // false.
                delivered = ingestRecording(wavClip, durationMs, "device", target)
            } catch (e: IOException) {
                _notices.emit(Notice.NETWORK_ERROR)
            } finally {
                onResult(delivered)
            }
        }
        if (job == null) onResult(false)
    }

    /** A recording from the pendant, decoded by [prepare] off the Bluetooth thread. */
    fun ingestPreparedExternalAudio(
        target: ExternalAudioTarget,
        prepare: suspend () -> Pair<ByteArray, Long>,
        onFinished: () -> Unit,
    ) {
        // onFinished runs when the work ends, whatever the outcome, or at once when no job starts.
        val job = work.launch(target.account) {
            try {
                runPreparedExternalAudioIngest(prepare, target)
            } finally {
                onFinished()
            }
        }
        if (job == null) onFinished()
    }

    /** A device recording that failed its integrity checks. */
    fun rejectExternalAudio(target: ExternalAudioTarget) {
        // Only reported for the current account, so a clip from another account shows no notice
        // here.
        if (target.account == accounts.state.value.account) _notices.tryEmit(Notice.DELIVERY_FAILED)
    }

    /** A ring recording, stored under the ring's own id so a repeated delivery replaces it. */
    fun ingestRingRecording(
        recordingId: String,
        target: ExternalAudioTarget,
        prepare: suspend () -> Pair<ByteArray, Long>,
        onResult: (Boolean) -> Unit,
    ) {
        // Preparation and storage share one try, so a decode failure is also reported as
        // DELIVERY_FAILED.
        val job = work.launch(target.account) {
            var delivered = false
            var prepared: Pair<ByteArray, Long>? = null
            try {
                prepared = prepare()
                delivered = ingestRecording(prepared.first, prepared.second, "ring", target, recordingId)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                _notices.emit(Notice.DELIVERY_FAILED)
            } finally {
                // The decoded WAV is wiped whether or not delivery succeeded.
                prepared?.first?.fill(0)
                onResult(delivered)
            }
        }
        if (job == null) onResult(false)
    }

    /**
     * Keeps the recording, transcribes it and delivers the transcript; true once it reached the
     * target (or the draft, for a draft-only target).
     */
    internal suspend fun ingestRecording(
        wav: ByteArray,
        durationMs: Long,
        source: String,
        target: ExternalAudioTarget,
        id: String = UUID.randomUUID().toString(),
    ): Boolean {
        // A current account without a user id stores nothing and reports false.
        val owner = work.requireCurrent().userId ?: return false
        // The audio file is written first, so the row's path points at data that already exists.
        val row = VoiceRecording(
            id = id,
            audioPath = vault.writeAudio(owner, id, wav),
            durationMs = durationMs,
            connectionMode = target.mode,
            targetSessionKey = target.sessionKey,
            sendContextJson = target.sendContextJson,
        )
        voiceDao.insert(row)
        vault.save(owner, row, source)
        val transcript = transcribeOrNull(wav, source)
        // Checks the account again after the long transcription wait, before anything is written.
        work.requireCurrent()
        if (transcript == null) {
            voiceDao.setTranscribing(id, false, "transcribe_timeout")
            _notices.emit(Notice.TRANSCRIBE_TIMEOUT)
            return false
        }
        // Blank or filler-only speech is stored as an empty transcript so the row stops showing as
        // pending.
        if (transcript.isBlank() || isFillerNoise(transcript)) {
            voiceDao.updateTranscript(id, "", false, null, row.sttSource)
            _notices.emit(Notice.NO_SPEECH)
            return false
        }
        val text = transcript.trim()
        voiceDao.updateTranscript(id, text, false, null, row.sttSource)
        if (target.draftOnly) {
            // Dsh drafts go to the session captured with the target; other modes fill the chat
            // composer.
            if (target.mode == "dsh") dshStore.appendVoiceDraft(text, target.sessionKey.orEmpty()) else _pendingChatDraft.value = text
            return true
        }
        // First sends do not force a reconnect; retrySend passes true.
        return dispatchToAgentSession(id, text, target.mode, engineFor(target.mode), wakeIfDead = false)
    }

    /**
     * Sends a transcript to the session the recording was made for. A retryable failure leaves
     * the row "retrying" and tries again later; the last failure marks it "failed".
     */
    internal suspend fun dispatchToAgentSession(
        recordId: String,
        transcript: String,
        mode: String,
        engine: String,
        wakeIfDead: Boolean,
    ): Boolean {
        // A row deleted in the meantime cannot be sent.
        val row = voiceDao.getById(recordId) ?: return false
        val owner = work.requireCurrent()
        voiceDao.updateSend(recordId, "sending", row.linkedMessageId)
        // Set by the CC send callback once hand-off begins; it changes whether a later failure may
        // be retried.
        var handoffStarted = false
        // runCatching also catches cancellation, which is rethrown below after the account check.
        val outcome = runCatching {
            val sessionKey = row.targetSessionKey ?: throw AgentSendException.NoSession
            when (mode) {
                "claudecode", "codex" -> sendToCcEngine(row, sessionKey, transcript, engine) { handoffStarted = true }
                "cursor" -> cursorDelivery.sendVoice(recordId, sessionKey, transcript, "")
                "cloud", "relay", "myopenclaw", "myhermes", "hermes", "fastclaw", "computer" -> {
                    // Only a retry asks for a reconnect, and only when the socket is not
                    // connected.
                    if (wakeIfDead && wsManager.connectionState.value != ConnectionState.CONNECTED) wsManager.reconnectNow()
                    val extra = AgentRailSendContext.restore(row.sendContextJson, owner.userId, sessionKey, mode)
                    // A refused socket send counts as an IOException, so it can be retried.
                    if (!wsManager.sendText(transcript, sessionKey, recordId, extra)) throw IOException("socket_send_refused")
                    // For socket modes the record id stands in as the linked message id.
                    recordId
                }
                // The other agents take voice through their own composers.
                else -> throw AgentSendException.NoSession
            }
        }
        work.requireCurrent()
        val error = outcome.exceptionOrNull()
        if (error is CancellationException) throw error
        if (error == null) {
            // Re-reads the row because an acknowledgement may have updated it during the send.
            val current = voiceDao.getById(recordId) ?: row
            // Recovered means an earlier attempt had failed; the recovery notice is shown only
            // then.
            val recovered = current.firstFailedAt != null
            // An acknowledgement that came first has already linked the row to the server's id.
            val linked = current.linkedMessageId.takeIf { it != row.linkedMessageId } ?: outcome.getOrNull()
            voiceDao.insert(current.copy(sendStatus = "sent", linkedMessageId = linked, firstFailedAt = null))
            if (recovered) _notices.emit(Notice.DELIVERY_RECOVERED)
            return true
        }
        // Retry needs a non-AgentSendException that is an IOException, an offline admission, or a
        // failure afterFailure allows given the hand-off state; the attempt number (retryCount +
        // 1) must also stay below VISIBLE_ATTEMPTS.
        val retry = error !is AgentSendException &&
            (error is IOException || CcVoiceOutboxEligibility.isOfflineAdmission(error) ||
                CcVoiceOutboxEligibility.afterFailure(handoffStarted, (error as? QuanemexCloudAPI.CCSendUndeliveredException)?.safeToRetry)) &&
            row.retryCount + 1 < AgentDeliveryPolicy.VISIBLE_ATTEMPTS
        // firstFailedAt keeps the time of the first failure across retries.
        val failed = row.copy(
            sendStatus = if (retry) "retrying" else "failed",
            retryCount = row.retryCount + 1,
            firstFailedAt = row.firstFailedAt ?: System.currentTimeMillis(),
            ccAutoRetryEligible = retry,
        )
        voiceDao.insert(failed)
        if (retry) {
            // The delay doubles per attempt: retryCount 0 waits 5 s, 1 waits 10 s and 2 waits 20
            // s.
            work.launch(owner) { retryAgentSendIfStillRetrying(RETRY_DELAY_MS shl row.retryCount, failed, transcript, mode, engine) }
        } else {
            _notices.emit(if (error is AgentSendException) Notice.NO_LIVE_SESSION else Notice.DELIVERY_FAILED)
        }
        return false
    }

    /** Claude Code and Codex sessions; a Codex draft is created by the send itself. */
    private suspend fun sendToCcEngine(
        row: VoiceRecording,
        sessionKey: String,
        transcript: String,
        engine: String,
        beforeHandoff: () -> Unit,
    ): String {
        val token = codexDraftVoiceToken(sessionKey)
        // A Codex key with a draft token, or starting with "new", creates the session through the
        // draft delivery path.
        if (engine == "codex" && (token != null || sessionKey.startsWith("new"))) {
            // Without a current Codex working directory the send fails as NoSession, before the
            // token is checked.
            val cwd = agentDisplayMode.currentSessionRef("codex").value?.cwd ?: throw AgentSendException.NoSession
            return agentDisplayMode.withCodexDraftDelivery { context ->
                sendToAgentSession(
                    expectedToken = token ?: throw AgentSendException.NoSession,
                    target = CCSession(sessionKey, "", "", cwd, cwd, 0, null),
                    onTargetResolved = { voiceDao.insert((voiceDao.getById(row.id) ?: row).copy(targetSessionKey = it)) },
                    transcript = transcript,
                    engine = engine,
                    beforeHandoff = beforeHandoff,
                    context = context,
                )
            }
        }
        // "cc" stays "cc" and any other engine looks up the Codex session reference.
        val refEngine = if (engine == "cc") "cc" else "codex"
        // The working directory is sent only when the current session is the one being addressed.
        val cwd = agentDisplayMode.currentSessionRef(refEngine).value?.takeIf { it.key == sessionKey }?.cwd
        val result = cloudAPI.ccSend(sessionKey, codexVoicePayload(transcript, sessionKey), engine, cwd, intentId = row.id, onHandoff = beforeHandoff)
        // A queued or unconfirmed send is turned into CCSendUndeliveredException, which
        // dispatchToAgentSession weighs for retry.
        requireCodexVoiceSent(result)
        return result.requestId
    }

    /** The message text for a voice send; the API seals it with [sessionId]'s key when E2E is on. */
    internal fun codexVoicePayload(transcript: String, sessionId: String): String = transcript.trim()

    internal fun requireCodexVoiceSent(result: QuanemexCloudAPI.CcSendResult) {
        // A null reason means the result counts as delivered.
        val reason = CcVoiceOutboxEligibility.codexUndeliveredReason(result.cloudQueued, result.deliveryUnconfirmed) ?: return
        throw QuanemexCloudAPI.CCSendUndeliveredException(reason, result.safeToRetry, result.serverSafeToRetry)
    }

    /** Transcribes a kept recording again (after an error or an empty result). */
    fun reTranscribe(id: String) {
        // Runs for the current account, since no account is passed.
        work.launch {
            val owner = work.requireCurrent().userId ?: return@launch
            val file = vault.localFile(owner, id) ?: return@launch
            // Marks the row as transcribing before the file is read.
            voiceDao.setTranscribing(id, true, null)
            val wav = file.readBytes()
            val transcript = try {
                transcribeOrNull(wav, vault.source(owner, id))
            } catch (e: IOException) {
                voiceDao.setTranscribing(id, false, "network_error")
                _notices.emit(Notice.NETWORK_ERROR)
                return@launch
            } finally {
                wav.fill(0)
            }
            if (transcript == null) {
                voiceDao.setTranscribing(id, false, "transcribe_timeout")
                _notices.emit(Notice.TRANSCRIBE_TIMEOUT)
                return@launch
            }
            // A filler-only result is stored as empty and reported as NO_SPEECH.
            val text = if (isFillerNoise(transcript)) "" else transcript.trim()
            voiceDao.updateTranscript(id, text, false, null, "whisper")
            if (text.isEmpty()) _notices.emit(Notice.NO_SPEECH)
        }
    }

    /** Sends a kept transcript again, to the session it was recorded for. */
    fun retrySend(id: String) {
        work.launch {
            // Only rows that already have a transcript can be sent again.
            val row = voiceDao.getById(id)?.takeIf { it.transcript.isNotBlank() } ?: return@launch
            // Resetting retryCount gives a manual retry the full attempt budget.
            voiceDao.insert(row.copy(retryCount = 0))
            dispatchToAgentSession(id, row.transcript, row.connectionMode, engineFor(row.connectionMode), wakeIfDead = true)
        }
    }

    fun deleteRecording(id: String) {
        work.launch {
            val owner = work.requireCurrent().userId ?: return@launch
            // The row is removed before its audio file.
            voiceDao.deleteById(id)
            vault.remove(owner, id)
        }
    }

    /** Stops capture and holds new work while the account's local data is torn down. */
    suspend fun pauseForAccountReset() {
        // Any captured PCM is wiped, not delivered.
        stopCapture().fill(0)
        // Clears the target so a release that arrives later finds nothing to send.
        synchronized(pcmLock) { captureTarget = null }
        _pendingChatDraft.value = null
        // Waits for running account work to finish before the local data is torn down.
        work.pauseAndJoin()
    }

    fun resumeAfterAccountReset() = work.resume()

    /**
     * "claudecode" maps to "cc"; every other mode, such as "codex", is used unchanged.
     */
    private fun engineFor(mode: String): String = if (mode == "claudecode") "cc" else mode

    companion object {
        private const val SAMPLE_RATE = 16_000
        private const val MINIMUM_DURATION_MS = 500L
        private const val TRANSCRIBE_TIMEOUT_MS = 60_000L
        /**
         * Base delay for the first retry; each later attempt doubles it.
         */
        private const val RETRY_DELAY_MS = 5_000L
        /**
         * Matched after lowercasing; Chinese filler can also repeat, as described below.
         */
        private val fillerWords = setOf(
            "um", "umm", "uh", "uhm", "erm", "er", "ah", "eh", "hmm", "hm", "mm", "mhm", "oh",
            "嗯", "啊", "呃", "额", "哦", "噢", "唔", "哈",
        )

        /** True when the text holds nothing but filler sounds and punctuation. */
        fun isFillerNoise(text: String): Boolean {
            // `\p{Punct}` covers ASCII punctuation only, so full-width Chinese punctuation is
            // listed separately. "Um, uh..." gives ["um", "uh"] and is filler; "嗯嗯" is filler
            // because each character is listed; an empty string gives no words and is not filler.
            val words = text.lowercase().split(Regex("[\\s\\p{Punct}，。！？、…]+")).filter { it.isNotEmpty() }
            return words.isNotEmpty() && words.all { word ->
                word in fillerWords || (word.all { it in "嗯啊呃额哦噢唔哈" })
            }
        }
    }
}
