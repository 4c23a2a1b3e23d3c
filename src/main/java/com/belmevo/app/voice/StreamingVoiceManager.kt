/*
 * Records 16 kHz mono PCM from the phone microphone, streams it to a speech-to-text transport, and
 * merges the partial, sentence and final results into a draft. It then settles each session into a
 * final UI state and a completion event. When streaming yields nothing usable, it uploads the
 * captured audio as WAV instead. All mutable fields are guarded by one lock. A generation counter,
 * together with the owner and the account, forms a token that every asynchronous callback
 * re-checks, so work from a cancelled, settled or switched-account session is ignored. The flow is
 * start, then token fetch, transport connect and audio capture; stop then moves to RECOGNIZING,
 * and a grace timer, stream events or a watchdog lead to settle, fallback or failure.
 */
package com.belmevo.app.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import com.belmevo.app.audio.StreamingSttEvent
import com.belmevo.app.audio.StreamingSttTransport
import com.belmevo.app.audio.SttUploader
import com.belmevo.app.audio.WavEncoder
import com.belmevo.app.data.local.AccountVoiceVault
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.model.VoiceRecording
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.remote.VoiceClipCloudSync
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.remote.RemoteDictationDraft
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Only one session can run at a time: start refuses unless the phase is IDLE and a microphone
 * lease can be acquired.
 */
@Singleton
class StreamingVoiceManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val auth: SupabaseAuth,
    private val transportFactory: StreamingSttTransport,
    private val sttUploader: SttUploader,
    private val dictionary: DictionaryStore,
    private val microphone: PhoneMicrophoneOwner,
    private val accounts: AccountSubscriptionStore,
    private val voiceVault: AccountVoiceVault,
    private val voiceSync: VoiceClipCloudSync,
) {
    companion object {
        private const val TAG = "StreamingVoice"
        private const val SAMPLE_RATE = 16_000
        /**
         * 16,000 samples per second times 2 bytes per 16-bit mono sample is 32,000 bytes per
         * second, which is 32 bytes per millisecond.
         */
        private const val PCM_BYTES_PER_MS = 32
        /**
         * Wait after stop before finalizing from the stream, so a late Final or Done event can
         * still arrive first.
         */
        private const val FINAL_GRACE_MS = 1_500L
        /**
         * Delay before the watchdog asks the policy whether to re-arm or give up with a TIMEOUT.
         */
        private const val SETTLE_TIMEOUT_MS = 8_000L
    }

    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val lock = Any()
    /**
     * Bumped by start, cancel, settle and account changes; tokens taken in start stop matching
     * once it moves.
     */
    private var generation = 0L
    private var currentOwner: StreamingVoiceOwner? = null
    private var currentAccount: SubscriptionAccount? = null
    /**
     * Acquired in start and closed by settle or terminateResourcesLocked.
     */
    private var microphoneLease: PhoneMicrophoneOwner.Lease? = null

    private var audioRecord: AudioRecord? = null
    private var transport: StreamingSttTransport.Session? = null
    private var captureJob: Job? = null
    private var finalizeJob: Job? = null
    private var watchdogJob: Job? = null
    private var watchdogRearms = 0
    /**
     * The whole session's audio, capped at the purpose's maximum; it feeds history saving and the
     * file fallback.
     */
    private val pcm = ByteArrayOutputStream()
    private val accumulator = StreamingTranscriptAccumulator()
    private val draft = RemoteDictationDraft()
    private var captureActive = false
    /**
     * Zero means recording has not begun yet; the Ready handler uses it to work out how much time
     * remains.
     */
    private var captureStartedAt = 0L
    /**
     * Cap reported by a Ready event for dictation; the capture loop takes the smaller of this and
     * the purpose maximum.
     */
    private var dictationCapMs: Long? = null
    private var captureLimitJob: Job? = null
    private var sendOnRelease = false
    private var purpose = StreamingCapturePurpose.STANDARD
    /**
     * Once set, finalizeFromStream and further fallbacks do nothing for this session.
     */
    private var fallbackStarted = false
    /**
     * Set when any nonblank transcript has been applied; it steers the finalization policy and the
     * dictation error path.
     */
    private var cloudDelivered = false
    /**
     * At most one history record per session; settle later rewrites it with the transcript.
     */
    private var historyRecord: VoiceRecording? = null

    private val _state = MutableStateFlow(StreamingVoiceUiState())
    val state: StateFlow<StreamingVoiceUiState> = _state.asStateFlow()
    /**
     * tryEmit is called while holding the lock and never suspends. With no subscriber the value is
     * lost, and once four are buffered for a slow subscriber, further notices are dropped.
     */
    private val _notices = MutableSharedFlow<StreamingVoiceNotice>(extraBufferCapacity = 4)
    val notices: SharedFlow<StreamingVoiceNotice> = _notices.asSharedFlow()
    private val _completions = MutableSharedFlow<StreamingVoiceCompletion>(extraBufferCapacity = 4)
    val completions: SharedFlow<StreamingVoiceCompletion> = _completions.asSharedFlow()

    init {
        scope.launch {
            accounts.state.collect {
                synchronized(lock) {
                    // This compares against the store's current value. currentAccount is not
                    // cleared by settle, so an account switch after a finished session also resets
                    // the last result. No completion is emitted for a session torn down here.
                    if (currentAccount != null && currentAccount != accounts.state.value.account) {
                        generation++
                        terminateResourcesLocked()
                        currentOwner = null
                        currentAccount = null
                        accumulator.reset("")
                        pcm.reset()
                        _state.value = StreamingVoiceUiState()
                    }
                }
            }
        }
    }

    /**
     * Returns true once the session is set up; connecting and recording continue asynchronously
     * and report through state, notices and completions.
     */
    fun start(
        owner: StreamingVoiceOwner,
        baseDraft: String,
        sendOnRelease: Boolean = false,
        purpose: StreamingCapturePurpose = StreamingCapturePurpose.STANDARD,
    ): Boolean {
        if (!owner.isValid()) return false
        val account = auth.requestAccount.takeIf { it.userId != null } ?: return false
        if (!owner.acceptsAccount(account.userId)) return false
        // This early busy check avoids a permission notice while another session is running.
        synchronized(lock) { if (_state.value.phase != StreamingVoicePhase.IDLE) return false }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            _notices.tryEmit(StreamingVoiceNotice.NO_PERMISSION)
            return false
        }

        // The phase is checked again under the lock because another start could have won the race
        // since the first check.
        val token = synchronized(lock) {
            if (_state.value.phase != StreamingVoicePhase.IDLE) return false
            if (accounts.state.value.account != account) return false
            // A null lease means the microphone is held elsewhere, so nothing is changed.
            val lease = microphone.acquire() ?: return false
            // Clears leftovers from any earlier session before the new lease is stored.
            terminateResourcesLocked()
            microphoneLease = lease
            generation += 1
            currentOwner = owner
            currentAccount = account
            historyRecord = null
            accumulator.reset(baseDraft)
            draft.reset()
            this.purpose = purpose
            pcm.reset()
            fallbackStarted = false
            captureActive = true
            cloudDelivered = false
            watchdogRearms = 0
            captureStartedAt = 0L
            dictationCapMs = null
            this.sendOnRelease = sendOnRelease
            _state.value = StreamingVoiceUiState(
                owner = owner,
                phase = StreamingVoicePhase.LISTENING,
                draftText = baseDraft,
                hasTranscript = false,
                sendOnRelease = sendOnRelease,
                purpose = purpose,
            )
            // The new generation becomes the token that every callback of this session compares
            // against.
            generation
        }

        scope.launch {
            val auth = this@StreamingVoiceManager.auth.getValidTokenForAccount(account).getOrNull()
            // A cancel or stop during the token fetch ends the startup here.
            if (!isCurrent(token, owner) || !captureActive) return@launch
            if (auth == null) {
                markFailure(token, owner, StreamingCaptureFailure.AUTH)
                fail(token, owner, StreamingVoiceNotice.NETWORK_ERROR)
                return@launch
            }
            val newTransport = transportFactory.connect(
                auth,
                dictionary.getWhisperPrompt(),
                purpose.streamPurpose,
                purpose.requestsSecondPass,
            ) { event -> handleEvent(token, owner, event) }
            // The transport is kept only if the session is still current and capturing; otherwise
            // it is cancelled at once.
            synchronized(lock) {
                if (isCurrentLocked(token, owner) && captureActive) transport = newTransport
                else newTransport.cancel()
            }
            // Audio starts after the transport is assigned, so the first frames have somewhere to
            // go.
            if (isCurrent(token, owner) && captureActive) startAudio(token, owner)
        }
        return true
    }

    /**
     * Has effect only for the current owner while LISTENING; later calls are no-ops.
     */
    fun stop(owner: StreamingVoiceOwner) {
        synchronized(lock) {
            if (currentOwner != owner || _state.value.phase != StreamingVoicePhase.LISTENING) return
            val token = generation
            stopCaptureLocked()
            // Non-dictation captures are saved to history right away; dictation defers that
            // decision to settle, based on the transcript.
            if (purpose != StreamingCapturePurpose.DICTATION) persistHistoryLocked(owner)
            _state.value = _state.value.copy(
                phase = StreamingVoicePhase.RECOGNIZING,
                rmsLevel = 0f,
                hasTranscript = shouldShowFinishingIndicator(accumulator.recognizedText),
            )
            // Unlike settle, this keeps the transport reference. Events it still delivers reach
            // handleEvent, where captureActive is now false, so Final or Done trigger
            // finalizeFromStream.
            transport?.stop()
            finalizeJob?.cancel()
            // Finalizes after the grace period even if the stream never signals Done.
            finalizeJob = scope.launch {
                delay(FINAL_GRACE_MS)
                finalizeFromStream(token, owner)
            }
            armWatchdogLocked(token, owner)
        }
    }

    /**
     * After SETTLE_TIMEOUT_MS, the policy gets whether a fallback upload is still running and how
     * many rearms have happened. Rearm waits again; Settle fails the session with TIMEOUT.
     */
    private fun armWatchdogLocked(token: Long, owner: StreamingVoiceOwner) {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            delay(SETTLE_TIMEOUT_MS)
            val action = synchronized(lock) {
                if (!isCurrentLocked(token, owner) || _state.value.phase == StreamingVoicePhase.IDLE) {
                    return@launch
                }
                val fallbackStillEchoing = fallbackStarted && finalizeJob?.isActive == true
                val action = StreamingVoiceFinalizationPolicy.watchdog(fallbackStillEchoing, watchdogRearms)
                if (action == StreamingVoiceWatchdogAction.Rearm) {
                    watchdogRearms += 1
                    // Clearing the field first keeps the nested call from cancelling this running
                    // coroutine through watchdogJob.
                    watchdogJob = null
                    armWatchdogLocked(token, owner)
                }
                action
            }
            if (action == StreamingVoiceWatchdogAction.Settle)
                // fail runs after the lock block and re-checks the token itself.
                fail(token, owner, StreamingVoiceNotice.TIMEOUT)
        }
    }

    /**
     * Reached from the grace timer and from Final, Done and Error events. The fallbackStarted
     * guard lets only the first path past it continue.
     */
    private fun finalizeFromStream(token: Long, owner: StreamingVoiceOwner) {
        val action: StreamingVoiceFinalizationDecision
        synchronized(lock) {
            if (!isCurrentLocked(token, owner) || fallbackStarted) return
            // Synchronized is reentrant, so calling stop while holding the lock is allowed; stop
            // only acts while LISTENING.
            if (captureActive) stop(owner)
            // A pending quota prompt settles with an empty transcript instead of falling back.
            action = StreamingVoiceFinalizationPolicy.resolve(
                hypothesis = accumulator.recognizedText,
                hasAudioFile = pcm.size() > 0,
                cloudDelivered = cloudDelivered,
            ).let { if (it !is StreamingVoiceFinalizationDecision.Emit && _state.value.quotaPrompt != null) StreamingVoiceFinalizationDecision.Emit("") else it }
        }
        // The decision is carried out outside the lock, and each target re-checks the token.
        when (action) {
            is StreamingVoiceFinalizationDecision.Emit -> settle(token, owner, action.text)
            StreamingVoiceFinalizationDecision.FallbackToFile -> startFallback(token, owner)
            StreamingVoiceFinalizationDecision.NoSpeech -> fail(token, owner, StreamingVoiceNotice.NO_SPEECH)
        }
    }

    /**
     * Bumps the generation so in-flight callbacks are ignored, keeps the display text as the
     * draft, and emits no completion or history.
     */
    fun cancel(owner: StreamingVoiceOwner) {
        synchronized(lock) {
            if (currentOwner != owner) return
            generation += 1
            val draft = accumulator.displayText
            terminateResourcesLocked()
            _state.value = StreamingVoiceUiState(owner = owner, phase = StreamingVoicePhase.IDLE, draftText = draft, sendOnRelease = sendOnRelease, purpose = purpose)
        }
    }

    private fun startAudio(token: Long, owner: StreamingVoiceOwner) {
        val minimumBytes = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code when the format is unsupported.
        if (minimumBytes <= 0) return fail(token, owner, StreamingVoiceNotice.NO_PERMISSION)
        val recorder = try {
            // Twice the minimum buffer gives headroom if a read is late.
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minimumBytes * 2,
            )
        } catch (e: Exception) {
            Log.e(TAG, "AudioRecord init failed", e)
            return fail(token, owner, StreamingVoiceNotice.NO_PERMISSION)
        }
        // Construction can succeed without the recorder being usable, so the state is checked
        // explicitly.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            return fail(token, owner, StreamingVoiceNotice.NO_PERMISSION)
        }
        // The recorder is published only if the session is still current and capturing; otherwise
        // it is released here.
        synchronized(lock) {
            if (!isCurrentLocked(token, owner) || !captureActive) {
                recorder.release()
                return
            }
            audioRecord = recorder
        }
        captureJob = scope.launch {
            // 2048 bytes is 1024 samples, about 64 ms at 32 bytes per millisecond.
            val frame = ByteArray(2048)
            val maxCaptureMs = synchronized(lock) { purpose.maxCaptureMs }
            try {
                // For example, a 60,000 ms maximum gives 32 × 60,000 = 1,920,000 bytes.
                val safeMax = (PCM_BYTES_PER_MS * maxCaptureMs).toInt()
                recorder.startRecording()
                var lastRmsUpdate = 0L
                // The start time is set only after recording begins. A dictation cap from an
                // earlier Ready event applies here, limited by the purpose maximum.
                synchronized(lock) {
                    if (!isCurrentLocked(token, owner) || !captureActive) return@launch
                    captureStartedAt = SystemClock.elapsedRealtime()
                    armCaptureLimitLocked(
                        token,
                        owner,
                        minOf(dictationCapMs ?: maxCaptureMs, maxCaptureMs),
                    )
                }
                while (isActive && isCurrent(token, owner) && captureActive) {
                    val read = recorder.read(frame, 0, frame.size)
                    // A zero or negative read ends the loop and falls through to the NETWORK_ERROR
                    // below.
                    if (read <= 0) break
                    val shouldStop = synchronized(lock) {
                        if (!isCurrentLocked(token, owner) || !captureActive) return@launch
                        // pcm never exceeds safeMax, so accepted ranges from zero up to read; at
                        // the cap nothing more is stored or sent.
                        val accepted = minOf(read, safeMax - pcm.size())
                        pcm.write(frame, 0, accepted)
                        // The frame buffer is reused on each read, so a copy is sent.
                        if (accepted > 0) transport?.sendAudio(frame.copyOf(accepted))
                        val now = SystemClock.elapsedRealtime()
                        // Throttles level updates to about 25 per second; lastRmsUpdate starts at
                        // 0, so the first frame always updates.
                        if (now - lastRmsUpdate >= 40L) {
                            _state.value = _state.value.copy(rmsLevel = rms(frame, accepted))
                            lastRmsUpdate = now
                        }
                        pcm.size() >= safeMax
                    }
                    // stop takes the lock itself and also cancels this job, so the coroutine
                    // returns right away.
                    if (shouldStop) return@launch stop(owner)
                }
                // Leaving the loop while still current and capturing means the recorder stopped
                // delivering audio.
                if (isCurrent(token, owner) && captureActive)
                    fail(token, owner, StreamingVoiceNotice.NETWORK_ERROR)
            } catch (e: Exception) {
                if (isCurrent(token, owner) && captureActive) {
                    Log.w(TAG, "capture failed", e)
                    fail(token, owner, StreamingVoiceNotice.NETWORK_ERROR)
                }
            }
        }
    }

    private fun handleEvent(token: Long, owner: StreamingVoiceOwner, event: StreamingSttEvent) {
        if (!isCurrent(token, owner)) return
        when (event) {
            is StreamingSttEvent.Ready -> {
                // Only a Ready event with a cap matters, and only for dictation.
                val maxSeconds = event.maxSeconds ?: return
                synchronized(lock) {
                    if (purpose != StreamingCapturePurpose.DICTATION || !isCurrentLocked(token, owner)) return
                    // For example, 45.5 seconds becomes 45,500 ms.
                    val capMs = (maxSeconds * 1000.0).toLong()
                    dictationCapMs = capMs
                    // If recording is running, the limit is re-armed with the remaining time: a
                    // 30,000 ms cap with 12,000 ms elapsed leaves 18,000 ms. A negative remainder
                    // stops capture immediately.
                    if (captureActive && captureStartedAt > 0L) {
                        val elapsed = SystemClock.elapsedRealtime() - captureStartedAt
                        armCaptureLimitLocked(token, owner, capMs - elapsed)
                    }
                }
            }
            is StreamingSttEvent.Quota -> {
                // The quota prompt is stored for dictation, and capture stops if it is still
                // running.
                val shouldStop = synchronized(lock) {
                    if (purpose != StreamingCapturePurpose.DICTATION || !isCurrentLocked(token, owner)) return
                    _state.value = _state.value.copy(quotaPrompt = event.prompt)
                    captureActive
                }
                if (shouldStop) stop(owner)
            }
            is StreamingSttEvent.Partial -> if (event.text.isNotBlank()) {
                val visibleDraft = synchronized(lock) {
                    draft.applyPartial(event.text)
                    draft.displayText
                }
                applyTranscript(token, owner, visibleDraft, isFinal = false)
            }
            is StreamingSttEvent.Sentence -> {
                val visibleDraft = synchronized(lock) {
                    draft.applySentence(event.index, event.text)
                    // A sentence update is shown only if it is nonempty and differs from the
                    // recognized text.
                    draft.displayText.takeIf {
                        it.isNotEmpty() && it != accumulator.recognizedText
                    }
                }
                if (visibleDraft != null) applyTranscript(token, owner, visibleDraft, isFinal = false)
            }
            is StreamingSttEvent.Final -> {
                // While listening, a Final is shown as non-final text; after stop, it is committed
                // and finalization runs.
                val alreadySettled = synchronized(lock) { !captureActive }
                if (event.text.isNotBlank()) {
                    applyTranscript(token, owner, event.text, isFinal = alreadySettled)
                }
                if (alreadySettled) finalizeFromStream(token, owner)
            }
            is StreamingSttEvent.Error -> {
                markFailure(token, owner, StreamingCaptureFailure.streamError(event.code))
                val dictation = synchronized(lock) { purpose == StreamingCapturePurpose.DICTATION }
                // Quota details from an error are used only for dictation.
                val quota = event.quota.takeIf { dictation }
                quota?.let {
                    synchronized(lock) {
                        if (isCurrentLocked(token, owner)) _state.value = _state.value.copy(quotaPrompt = it)
                    }
                }
                val canFinalizeCloudDraft = synchronized(lock) {
                    dictation && cloudDelivered && captureActive
                }
                when {
                    // Once stopped, an error simply finalizes with what has arrived so far.
                    _state.value.phase == StreamingVoicePhase.RECOGNIZING ->
                        finalizeFromStream(token, owner)
                    // On a quota error the transport is dropped and the session finalizes at once;
                    // a pending quota prompt turns a non-Emit decision into an empty transcript.
                    quota != null -> {
                        synchronized(lock) {
                            transport?.cancel()
                            transport = null
                        }
                        stop(owner)
                        finalizeFromStream(token, owner)
                    }
                    // Dictation that already received text keeps its draft: capture stops, and the
                    // grace timer finalizes it.
                    canFinalizeCloudDraft -> {
                        synchronized(lock) {
                            transport?.cancel()
                            transport = null
                        }
                        stop(owner)
                    }
                    else -> fail(token, owner, StreamingVoiceNotice.NETWORK_ERROR)
                }
            }
            // Done only finalizes after capture has stopped; during listening it is ignored.
            StreamingSttEvent.Done -> {
                if (synchronized(lock) { !captureActive }) finalizeFromStream(token, owner)
            }
        }
    }

    private fun applyTranscript(
        token: Long,
        owner: StreamingVoiceOwner,
        text: String,
        isFinal: Boolean,
    ) {
        synchronized(lock) {
            if (!isCurrentLocked(token, owner)) return
            // Only nonblank text counts as delivered by the cloud.
            if (text.isNotBlank()) cloudDelivered = true
            accumulator.apply(text, isFinal)
            _state.value = _state.value.copy(
                draftText = accumulator.displayText,
                hasTranscript = shouldShowFinishingIndicator(accumulator.recognizedText),
            )
        }
    }

    private fun startFallback(token: Long, owner: StreamingVoiceOwner) {
        val audio: ByteArray
        val account: SubscriptionAccount
        synchronized(lock) {
            if (!isCurrentLocked(token, owner) || fallbackStarted) return
            // Stops capture first, in case the fallback was chosen while still listening.
            if (captureActive) stop(owner)
            // Marked before the upload so finalizeFromStream and repeated fallbacks back off.
            fallbackStarted = true
            // Cancels the pending grace job before finalizeJob is replaced by the upload below.
            finalizeJob?.cancel()
            audio = pcm.toByteArray()
            account = currentAccount ?: return
        }
        // Nothing was captured, so there is nothing to upload.
        if (audio.isEmpty()) return fail(token, owner, StreamingVoiceNotice.NO_SPEECH)
        // The upload runs in finalizeJob so the watchdog can see it is still running and re-arm.
        finalizeJob = scope.launch {
            val wav = WavEncoder.pcm16ToWav(audio, SAMPLE_RATE, 1)
            // Yields null on timeout or on any upload error.
            val text = withTimeoutOrNull(30_500L) {
                try {
                    sttUploader.transcribe(wav, dictionary.getWhisperPrompt(), "app", account)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
            }
            if (!isCurrent(token, owner)) return@launch
            if (!text.isNullOrBlank()) {
                applyTranscript(token, owner, text, isFinal = true)
                settle(token, owner, text)
            } else {
                // Null means the upload failed and is recorded as NETWORK; blank text clears
                // captureFailure and reports NO_SPEECH.
                markFailure(token, owner, if (text == null) StreamingCaptureFailure.NETWORK else null)
                fail(
                    token,
                    owner,
                    if (text == null) StreamingVoiceNotice.NETWORK_ERROR
                    else StreamingVoiceNotice.NO_SPEECH,
                )
            }
        }
    }

    private fun markFailure(
        token: Long,
        owner: StreamingVoiceOwner,
        failure: StreamingCaptureFailure?,
    ) = synchronized(lock) {
        if (isCurrentLocked(token, owner)) {
            _state.value = _state.value.copy(captureFailure = failure)
        }
    }

    /**
     * Emits the notice, then settles with no final text while still holding the lock.
     */
    private fun fail(token: Long, owner: StreamingVoiceOwner, notice: StreamingVoiceNotice) =
        synchronized(lock) {
            if (isCurrentLocked(token, owner)) {
                _notices.tryEmit(notice)
                settle(token, owner, finalText = null, failureNotice = notice)
            }
        }

    private fun settle(
        token: Long,
        owner: StreamingVoiceOwner,
        finalText: String? = null,
        failureNotice: StreamingVoiceNotice? = null,
    ) {
        synchronized(lock) {
            if (!isCurrentLocked(token, owner)) return
            // Snapshots the texts before capture is torn down.
            val draft = accumulator.displayText
            val recognized = accumulator.recognizedText
            stopCaptureLocked()
            // Dictation is saved only when the final text leaves a stored transcript;
            // persistHistoryLocked still skips short or already saved audio.
            if (
                purpose != StreamingCapturePurpose.DICTATION ||
                LiveVoiceHistoryPolicy.storedTranscript(finalText ?: "").isNotEmpty()
            ) persistHistoryLocked(owner)
            // Rewrites the saved record with the final text, or with the recognized text when
            // there is none.
            currentAccount?.userId?.let { accountId ->
                historyRecord?.let { record ->
                    val transcript = LiveVoiceHistoryPolicy.storedTranscript(finalText ?: accumulator.recognizedText)
                    try {
                        saveHistoryLocked(accountId, record.copy(transcript = transcript))
                    } catch (_: Exception) {
                        _notices.tryEmit(StreamingVoiceNotice.LOCAL_SAVE_FAILED)
                    }
                }
            }
            // Invalidates this token too, so any pending callback of this session becomes a no-op.
            generation += 1
            transport?.cancel()
            transport = null
            finalizeJob?.cancel()
            finalizeJob = null
            watchdogJob?.cancel()
            watchdogJob = null
            microphoneLease?.close()
            microphoneLease = null
            pcm.reset()
            // captureFailure and quotaPrompt are carried into the idle state so the UI can still
            // show them.
            _state.value = StreamingVoiceUiState(
                owner = owner,
                phase = StreamingVoicePhase.IDLE,
                draftText = draft,
                finalTranscript = finalText,
                failure = failureNotice,
                sendOnRelease = sendOnRelease,
                purpose = purpose,
                captureFailure = _state.value.captureFailure,
                quotaPrompt = _state.value.quotaPrompt,
            )
            // Sends the recognized text and the draft separately; failureNotice is null on
            // success.
            _completions.tryEmit(StreamingVoiceCompletion(owner, sendOnRelease, recognized, draft, failureNotice))
        }
    }

    private fun persistHistoryLocked(owner: StreamingVoiceOwner) {
        // Needs at least 8,000 bytes, which is 250 ms of audio at 32 bytes per millisecond.
        if (historyRecord != null || pcm.size() < 8_000) return
        val account = currentAccount?.userId ?: return
        try {
            val id = UUID.randomUUID().toString()
            val audioPath = voiceVault.writeAudio(
                account,
                id,
                WavEncoder.pcm16ToWav(pcm.toByteArray(), SAMPLE_RATE, 1),
            )
            val record = VoiceRecording(
                id = id,
                audioPath = audioPath,
                durationMs = pcm.size() * 1_000L / (SAMPLE_RATE * 2),
                connectionMode = if (owner.engine == "remote") "cloud" else owner.engine,
                targetSessionKey = owner.sessionKey.takeIf { owner.engine != "remote" },
            )
            saveHistoryLocked(account, record)
            // Set only after a successful save, so a failed save can be tried again later in the
            // session.
            historyRecord = record
        } catch (_: Exception) {
            _notices.tryEmit(StreamingVoiceNotice.LOCAL_SAVE_FAILED)
        }
    }

    private fun saveHistoryLocked(account: String, record: VoiceRecording) =
        if (purpose == StreamingCapturePurpose.DICTATION)
            voiceVault.save(account, record, "dictation", "remote_phone")
        else voiceVault.save(account, record, "live_voice")

    /**
     * Replaces any earlier limit; a negative remainder is treated as zero.
     */
    private fun armCaptureLimitLocked(token: Long, owner: StreamingVoiceOwner, remainingMs: Long) {
        captureLimitJob?.cancel()
        captureLimitJob = scope.launch {
            delay(remainingMs.coerceAtLeast(0L))
            // stop ignores the call unless the session is still LISTENING.
            if (isCurrent(token, owner)) stop(owner)
        }
    }

    private fun stopCaptureLocked() {
        // Cleared first so the capture loop's catch block treats the cancellation below as a
        // normal stop.
        captureActive = false
        captureLimitJob?.cancel()
        captureLimitJob = null
        captureJob?.cancel()
        captureJob = null
        val recorder = audioRecord
        audioRecord = null
        if (recorder != null) {
            try {
                // stop is called only while recording, but release is always attempted, and each
                // step's failure is only logged.
                if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) recorder.stop()
            } catch (e: Exception) {
                Log.w(TAG, "AudioRecord.stop failed", e)
            }
        }
        if (recorder != null) {
            try {
                recorder.release()
            } catch (e: Exception) {
                Log.w(TAG, "AudioRecord.release failed", e)
            }
        }
    }

    /**
     * Unlike settle, this does not bump the generation, save history or emit a completion; callers
     * handle the generation themselves.
     */
    private fun terminateResourcesLocked() {
        stopCaptureLocked()
        microphoneLease?.close()
        microphoneLease = null
        transport?.cancel()
        transport = null
        finalizeJob?.cancel()
        finalizeJob = null
        watchdogJob?.cancel()
        watchdogJob = null
    }

    private fun isCurrent(token: Long, owner: StreamingVoiceOwner): Boolean =
        synchronized(lock) { isCurrentLocked(token, owner) }

    /**
     * A session also stops being current as soon as the account store reports a different account.
     */
    private fun isCurrentLocked(token: Long, owner: StreamingVoiceOwner): Boolean =
        generation == token && currentOwner == owner &&
            currentAccount != null && currentAccount == accounts.state.value.account

    /**
     * Reads the first length bytes as little-endian 16-bit samples; an odd trailing byte is
     * ignored.
     */
    private fun rms(bytes: ByteArray, length: Int): Float {
        if (length < 2) return 0f
        var sum = 0.0
        var samples = 0
        var i = 0
        while (i + 1 < length) {
            // The high byte keeps its sign and the low byte is masked to unsigned before they are
            // combined.
            val sample = ((bytes[i + 1].toInt() shl 8) or (bytes[i].toInt() and 0xFF))
                .toShort().toDouble()
            sum += sample * sample
            samples += 1
            i += 2
        }
        // Normalizes by 8,000 and clamps to the range 0 to 1: an RMS of 4,000 gives 0.5, and 8,000
        // or more gives 1.
        return (sqrt(sum / samples) / 8_000.0).toFloat().coerceIn(0f, 1f)
    }
}
