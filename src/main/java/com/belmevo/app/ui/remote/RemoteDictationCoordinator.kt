/*
 * Runs one remote dictation take at a time, from press to inserted text. begin claims the capture
 * under a fresh owner and release stops listening. A collector on the capture state passes the
 * final transcript or failure to handleFinal. handleFinal may polish the text, deliver commits it
 * to the target, and settle publishes each phase and schedules its auto-dismiss. The take counter
 * is a shared ticket: resetTake bumps it, so any coroutine launched for an earlier take sees a
 * mismatch and drops its result.
 */
package com.belmevo.app.ui.remote

import android.content.Context
import com.belmevo.app.voice.StreamingCaptureFailure
import com.belmevo.app.voice.StreamingVoiceNotice
import com.belmevo.app.voice.StreamingVoiceOwner
import com.belmevo.app.voice.StreamingVoicePhase
import com.belmevo.app.voice.VoiceCaptureManager
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Maps the cause of an empty capture to a dictation failure; a capture failure takes precedence. */
internal fun emptyFailure(notice: StreamingVoiceNotice?, failure: StreamingCaptureFailure?) = when (failure) {
    // A capture failure decides the result outright, and the notice is read only when there is
    // none. Example: a NETWORK failure with a TIMEOUT notice gives Network, not Service.
    StreamingCaptureFailure.AUTH -> RemoteDictationFailure.Auth
    StreamingCaptureFailure.NETWORK -> RemoteDictationFailure.Network
    StreamingCaptureFailure.SERVICE -> RemoteDictationFailure.Service
    // Without a capture failure, only three notices map to specific failures; any other notice,
    // null included, becomes NoSpeech.
    null -> when (notice) {
        StreamingVoiceNotice.NO_PERMISSION -> RemoteDictationFailure.MicrophoneUnavailable
        StreamingVoiceNotice.NETWORK_ERROR -> RemoteDictationFailure.Network
        StreamingVoiceNotice.TIMEOUT -> RemoteDictationFailure.Service
        else -> RemoteDictationFailure.NoSpeech
    }
}

/**
 * currentTarget is read when a take begins and again just before commit. commit and restore report
 * non-delivery with false, and exceptions from them count as false too.
 */
class RemoteDictationCoordinator(
    private val scope: CoroutineScope,
    private val capture: RemoteDictationCapture,
    private val currentTarget: () -> RemoteInputTarget?,
    private val commit: suspend (text: String, target: RemoteInputTarget) -> Boolean,
    private val restore: suspend (deleteCount: Int, originalText: String, target: RemoteInputTarget) -> Boolean,
    private val polish: suspend (text: String) -> RemoteDictationPolishResult?,
    private val polishEnabled: () -> Boolean,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val openUpgrade: () -> Unit = {},
) : AutoCloseable {
    private val mutable = MutableStateFlow(RemoteDictationState())
    val state: StateFlow<RemoteDictationState> = mutable.asStateFlow()
    private var owner: StreamingVoiceOwner? = null
    // Ticket for the current take: resetTake and begin increment it, and every launched job
    // captures it to tell whether its take has ended.
    private var take: Long = 0L
    private var target: RemoteInputTarget? = null
    // workJob holds the polish, deliver or restore coroutine, and dismissJob holds the pending
    // auto-dismiss; resetTake cancels both.
    private var workJob: Job? = null
    private var dismissJob: Job? = null
    // Delete count and original typed text needed to undo the last insertion; only deliver sets
    // it, and only when a restore can be offered.
    private var restoreInfo: Pair<Int, String>? = null
    // Quota prompt that arrived with a usable transcript, held until finishTake.
    private var pendingQuota: RemoteDictationQuotaPrompt? = null
    private var closed = false

    private val phase: RemoteDictationPhase get() = mutable.value.phase
    val isListening: Boolean get() = phase == RemoteDictationPhase.Listening
    private val isCapturing: Boolean get() = phase == RemoteDictationPhase.Listening || phase == RemoteDictationPhase.Recognizing

    private val observer = scope.launch {
        // States pass only while a take owns the capture and is listening or recognizing.
        // handleFinal clears owner first, so later states for the same owner are ignored.
        capture.state.collect { captureState ->
            if (owner == null || !isCapturing) return@collect
            if (captureState.owner == null) {
                // The capture no longer has an owner; drop this take.
                cancelCapture()
                return@collect
            }
            // States for any other owner are ignored.
            if (captureState.owner != owner) return@collect
            when {
                // failure is checked before finalTranscript, so a state carrying both is handled
                // as an empty take.
                captureState.failure != null -> handleFinal("", captureState.failure, captureState.captureFailure, captureState.quotaPrompt)
                captureState.finalTranscript != null -> handleFinal(captureState.finalTranscript, null, captureState.captureFailure, captureState.quotaPrompt)
                // The capture went idle with neither a transcript nor a failure: a quota prompt
                // wins, otherwise the microphone is reported unavailable.
                captureState.phase == StreamingVoicePhase.IDLE -> {
                    owner = null
                    settle(captureState.quotaPrompt?.let(RemoteDictationPhase::Quota)
                        ?: RemoteDictationPhase.Failed(RemoteDictationFailure.MicrophoneUnavailable))
                }
                else -> mutable.value = mutable.value.copy(text = captureState.draftText.trim())
            }
        }
    }

    fun begin(): Boolean {
        // Refuses while closed, when the phase rejects a press, when there is no target, or when
        // the capture is busy under any owner.
        if (closed || !phase.acceptsPress) return false
        val activeTarget = currentTarget() ?: return false
        if (capture.state.value.phase != StreamingVoicePhase.IDLE) return false
        // With resetTake's own increment, take advances by two here, so every job from before this
        // press holds an older ticket.
        resetTake()
        val nextOwner = StreamingVoiceOwner("remote", UUID.randomUUID().toString())
        take += 1L
        target = activeTarget
        owner = nextOwner
        // Listening and the owner are set before capture.start, so the observer already accepts
        // states for nextOwner.
        mutable.value = RemoteDictationState(phase = RemoteDictationPhase.Listening)
        if (!capture.start(nextOwner)) {
            // Clearing the owner before settle makes the observer ignore any leftover state from
            // the failed start.
            owner = null
            settle(RemoteDictationPhase.Failed(RemoteDictationFailure.MicrophoneUnavailable))
            return false
        }
        return true
    }

    fun release() {
        val current = owner
        // Only a Listening take can be released; a repeated release, or one during Recognizing,
        // does nothing.
        if (current == null || phase != RemoteDictationPhase.Listening) return
        mutable.value = mutable.value.copy(phase = RemoteDictationPhase.Recognizing)
        capture.stop(current)
    }

    fun microphoneDenied() {
        // Reports the denial only when a press would be accepted, and discards any earlier take
        // first.
        if (closed || !phase.acceptsPress) return
        resetTake()
        settle(RemoteDictationPhase.Failed(RemoteDictationFailure.MicrophoneDenied))
    }

    fun cancelCapture() {
        if (!isCapturing) return
        owner?.let(capture::cancel)
        resetTake()
    }

    fun cancel() {
        // resetTake runs even when cancelCapture did nothing, so cancel also ends polishing,
        // delivery, restore and any shown result.
        cancelCapture()
        resetTake()
    }

    fun dismiss() {
        // Goes through finishTake, so a held quota prompt is shown instead of the pill clearing
        // outright.
        if (!phase.acceptsPress) return
        finishTake()
    }

    /** Opens the upgrade flow when the quota prompt offers one and clears the pill. */
    fun upgrade() {
        val quota = phase as? RemoteDictationPhase.Quota ?: return
        if (!quota.prompt.offersUpgrade) return
        resetTake()
        openUpgrade()
    }

    fun restoreOriginal() {
        val inserted = phase as? RemoteDictationPhase.Inserted ?: return
        if (!inserted.restorable) return
        // Needs a restorable Inserted phase, saved restoreInfo and the take's target; a missing
        // piece makes this a no-op.
        val info = restoreInfo ?: return
        val currentTarget = target ?: return
        dismissJob?.cancel()
        dismissJob = null
        mutable.value = mutable.value.copy(phase = RemoteDictationPhase.Restoring)
        val ticket = take
        workJob = scope.launch {
            // Cancellation is rethrown so resetTake can stop the job; any other exception counts
            // as a failed restore.
            val restored = try {
                restore(info.first, info.second, currentTarget)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            // A stale ticket, or a phase changed by another call, discards the result without
            // touching state.
            if (ticket != take || phase != RemoteDictationPhase.Restoring) return@launch
            restoreInfo = null
            if (restored) {
                mutable.value = mutable.value.copy(text = info.second)
                settle(RemoteDictationPhase.Restored)
            } else settle(RemoteDictationPhase.Failed(RemoteDictationFailure.RestoreFailed))
        }
    }

    private fun handleFinal(value: String, notice: StreamingVoiceNotice?, captureFailure: StreamingCaptureFailure?, quotaPrompt: RemoteDictationQuotaPrompt?) {
        owner = null
        val filtered = value.trim()
        // Empty or filler-only transcripts never reach the target, and a quota prompt takes the
        // place of the failure.
        if (filtered.isEmpty() || VoiceCaptureManager.isFillerNoise(filtered)) {
            settle(quotaPrompt?.let(RemoteDictationPhase::Quota) ?: RemoteDictationPhase.Failed(emptyFailure(notice, captureFailure)))
            return
        }
        // The transcript shows right away; a quota prompt waits until the take finishes.
        pendingQuota = quotaPrompt
        // Keeps the current Listening or Recognizing phase while dropping every other field except
        // the transcript.
        mutable.value = RemoteDictationState(phase = phase, text = filtered)
        // original is the unpolished typed form, later used as the restore text if polishing
        // changes the insertion.
        val original = RemoteDictationText.typedText(filtered)
        val ticket = take
        // Polishing needs both the setting and shouldRequest; otherwise the raw typed text is
        // delivered as both original and inserted.
        if (polishEnabled() && RemoteDictationPolish.shouldRequest(filtered)) {
            mutable.value = RemoteDictationState(phase = RemoteDictationPhase.Polishing, text = filtered)
            workJob = scope.launch {
                // Fall back to the raw transcript when polishing fails or times out.
                val result = try {
                    // A timeout after POLISH_TIMEOUT_MS gives null here, and an exception maps to
                    // null below.
                    withTimeoutOrNull(POLISH_TIMEOUT_MS) { polish(filtered) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // A take reset or moved on during polishing drops the polished result.
                if (ticket != take || phase != RemoteDictationPhase.Polishing) return@launch
                val commitText = result?.text ?: filtered
                deliver(ticket, original, RemoteDictationText.typedText(commitText))
            }
        } else workJob = scope.launch { deliver(ticket, original, original) }
    }

    private fun settle(next: RemoteDictationPhase) {
        dismissJob?.cancel()
        dismissJob = null
        // Quota prompts and failures other than a missed delivery start with an empty pill.
        val clearText = next is RemoteDictationPhase.Quota || (next is RemoteDictationPhase.Failed && next.failure != RemoteDictationFailure.NotDelivered)
        // Example: Failed(NotDelivered) keeps the shown text, while Failed(NoSpeech) or a Quota
        // phase clears it.
        mutable.value = RemoteDictationState(phase = next, text = if (clearText) "" else mutable.value.text)
        next.autoDismissMillis?.let { delay ->
            val ticket = take
            dismissJob = scope.launch {
                sleep(delay)
                // The dismiss fires only if both take and phase are unchanged, so any later settle
                // or reset turns it into a no-op.
                if (ticket == take && phase == next) finishTake()
            }
        }
    }

    private suspend fun deliver(ticket: Long, originalTyped: String, insertedTyped: String) {
        mutable.value = mutable.value.copy(text = insertedTyped)
        // Commits only if the take's target still equals currentTarget(); a changed or missing
        // target, a false return or an exception each count as not inserted.
        val inserted = target?.let {
            it == currentTarget() && try {
                commit(insertedTyped, it)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
        } ?: false
        // A bumped ticket after the suspending commit means the take was reset, so nothing is
        // settled.
        if (ticket != take) return
        if (!inserted) {
            settle(RemoteDictationPhase.Failed(RemoteDictationFailure.NotDelivered))
            return
        }
        val restorable = RemoteDictationRestore.canOffer(originalTyped, insertedTyped)
        restoreInfo = if (restorable) RemoteDictationRestore.deleteCount(insertedTyped) to originalTyped else null
        settle(RemoteDictationPhase.Inserted(restorable = restorable))
    }

    private fun finishTake() {
        // A held prompt turns this finish into a Quota phase once; a later finishTake, with no
        // prompt held, resets.
        pendingQuota?.let { prompt ->
            pendingQuota = null
            restoreInfo = null
            settle(RemoteDictationPhase.Quota(prompt))
            return
        }
        resetTake()
    }

    private fun resetTake() {
        dismissJob?.cancel()
        dismissJob = null
        workJob?.cancel()
        workJob = null
        // Bumping take invalidates the tickets of jobs that finish their last suspension before
        // the cancellation can stop them.
        take += 1L
        owner = null
        target = null
        restoreInfo = null
        pendingQuota = null
        mutable.value = RemoteDictationState()
    }

    override fun close() {
        // closed blocks begin and microphoneDenied; the observer is then cancelled, so capture
        // states are no longer read.
        closed = true
        cancel()
        observer.cancel()
    }

    companion object {
        const val POLISH_PREFS = "quanemex_remote"
        const val POLISH_ENABLED_KEY = "quanemex_dictation_polish_enabled"

        /**
         * Polishing is on when the preference has never been written.
         */
        fun polishEnabled(context: Context): Boolean = context.getSharedPreferences(POLISH_PREFS, Context.MODE_PRIVATE)
            .getBoolean(POLISH_ENABLED_KEY, true)

        private val POLISH_TIMEOUT_MS = 6_000L
    }
}
