/*
 * Runs one voice input session aimed at the current remote target and publishes its progress as
 * RemoteVoiceState. begin claims the shared capture under a fresh owner, and release stops
 * listening. An observer coroutine turns capture updates into state changes and hands any final
 * transcript to resolveFinal. resolveFinal normalizes the transcript, checks that the target is
 * unchanged, and commits it in a launched job. The generation counter, bumped by begin and cancel,
 * makes a commit that finishes late discard its result instead of overwriting newer state.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.voice.StreamingVoiceNotice
import com.belmevo.app.voice.StreamingVoiceOwner
import com.belmevo.app.voice.StreamingVoicePhase
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Voice input session for the active remote target. */
class RemoteVoiceInputCoordinator(
    private val scope: CoroutineScope,
    private val capture: RemoteVoiceCapture,
    private val currentTarget: () -> RemoteInputTarget?,
    private val commit: suspend (String, RemoteInputTarget) -> Boolean,
) : AutoCloseable {
    /**
     * The only writable copy of the published state. Every transition replaces the whole value or
     * copies it.
     */
    private val mutable = MutableStateFlow(RemoteVoiceState())
    val state: StateFlow<RemoteVoiceState> = mutable.asStateFlow()

    /**
     * Set only while a capture started by begin is still expected to produce results. It is
     * cleared on failure, on a final transcript and on cancel.
     */
    private var owner: StreamingVoiceOwner? = null
    /**
     * Remembers the last owner that started successfully and survives resolveFinal. This lets the
     * observer detect when capture loses its owner and lets cancel still stop that capture.
     */
    private var lastOwnedCapture: StreamingVoiceOwner? = null
    private var target: RemoteInputTarget? = null
    private var closed = false
    private var generation = 0L
    private var finalJob: Job? = null

    /**
     * Once any capture has started here, an update with no owner triggers cancel(). That resets
     * state to Idle and cancels any commit job still running.
     */
    private val observer = scope.launch {
        capture.state.collect { value ->
            if (value.owner == null && lastOwnedCapture != null) {
                cancel()
                return@collect
            }
            // Updates are ignored when no session is active or when they belong to another owner.
            val activeOwner = owner ?: return@collect
            if (value.owner != activeOwner) return@collect
            when {
                value.failure != null -> {
                    owner = null
                    target = null
                    // NO_PERMISSION maps to MicrophoneUnavailable and NO_SPEECH maps to NoSpeech.
                    // Every other notice becomes RecognitionUnavailable, and the draft text is
                    // kept.
                    val reason = when (value.failure) {
                        StreamingVoiceNotice.NO_PERMISSION ->
                            RemoteVoiceFailure.MicrophoneUnavailable
                        StreamingVoiceNotice.NO_SPEECH -> RemoteVoiceFailure.NoSpeech
                        else -> RemoteVoiceFailure.RecognitionUnavailable
                    }
                    mutable.value = RemoteVoiceState(
                        phase = RemoteVoicePhase.Failed,
                        transcript = value.draftText,
                        failure = reason,
                    )
                }
                value.finalTranscript != null ->
                    resolveFinal(value.finalTranscript)
                // RECOGNIZING moves the phase to Finishing. Other non-idle phases keep the current
                // phase but refresh the draft text and level.
                value.phase != StreamingVoicePhase.IDLE -> {
                    val current = mutable.value
                    mutable.value = current.copy(
                        phase = if (value.phase == StreamingVoicePhase.RECOGNIZING) {
                            RemoteVoicePhase.Finishing
                        } else current.phase,
                        transcript = value.draftText,
                        level = value.rmsLevel,
                    )
                }
            }
        }
    }

    /**
     * Returns false when closed, while Listening or Finishing, or when there is no target.
     * Starting from Idle or Failed is allowed. State becomes Listening before capture.start, so a
     * failed start overwrites it with MicrophoneUnavailable.
     */
    fun begin(): Boolean {
        if (closed || mutable.value.phase in setOf(
                RemoteVoicePhase.Listening,
                RemoteVoicePhase.Finishing,
            ))
        {
            return false
        }
        val destination = currentTarget() ?: return false
        val newOwner = StreamingVoiceOwner("remote", UUID.randomUUID().toString())
        generation += 1
        target = destination
        owner = newOwner
        mutable.value = RemoteVoiceState(phase = RemoteVoicePhase.Listening)
        val started = capture.start(newOwner)
        if (!started) {
            owner = null
            target = null
            mutable.value = RemoteVoiceState(
                phase = RemoteVoicePhase.Failed,
                failure = RemoteVoiceFailure.MicrophoneUnavailable,
            )
            return false
        }
        // Recorded only after a successful start.
        lastOwnedCapture = newOwner
        return true
    }

    /**
     * Does nothing unless a session is in the Listening phase. The level is zeroed because no more
     * audio is expected.
     */
    fun release() {
        val activeOwner = owner ?: return
        if (mutable.value.phase != RemoteVoicePhase.Listening) return
        mutable.value = mutable.value.copy(
            phase = RemoteVoicePhase.Finishing,
            level = 0f,
        )
        capture.stop(activeOwner)
    }

    private fun resolveFinal(raw: String) {
        val destination = target ?: return
        // Captured before the commit launches, so a later begin or cancel can be detected when the
        // commit returns.
        val currentGeneration = generation
        owner = null
        target = null
        // Collapse whitespace runs into single spaces and drop leading/trailing whitespace.
        val normalized = buildString {
            var pendingSpace = false
            for (ch in raw) {
                if (!ch.isWhitespace() && ch != '\u0085') {
                    if (pendingSpace) append(' ')
                    append(ch)
                    pendingSpace = false
                } else {
                    pendingSpace = isNotEmpty()
                }
            }
        }
        if (normalized.isEmpty()) {
            mutable.value = RemoteVoiceState(
                phase = RemoteVoicePhase.Failed,
                failure = RemoteVoiceFailure.NoSpeech,
            )
            return
        }
        // If the target changed while speaking, nothing is committed. The transcript is kept with
        // a ConnectionLost failure.
        if (currentTarget() != destination) {
            mutable.value = RemoteVoiceState(
                phase = RemoteVoicePhase.Failed,
                transcript = normalized,
                failure = RemoteVoiceFailure.ConnectionLost,
            )
            return
        }
        mutable.value = RemoteVoiceState(
            phase = RemoteVoicePhase.Finishing,
            transcript = normalized,
        )
        finalJob = scope.launch {
            // A thrown exception counts as a failed commit. Cancellation is rethrown so that
            // cancel() can stop the job.
            val committed = try {
                commit(normalized, destination)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            // A stale or closed session leaves state untouched.
            if (currentGeneration != generation || closed) return@launch
            mutable.value = if (committed) {
                RemoteVoiceState()
            } else {
                RemoteVoiceState(
                    phase = RemoteVoicePhase.Failed,
                    transcript = normalized,
                    failure = RemoteVoiceFailure.ConnectionLost,
                )
            }
        }
    }

    /**
     * Stops whichever capture this coordinator last owned. Bumping generation makes any commit
     * still in flight ignore its result.
     */
    fun cancel() {
        generation += 1
        (owner ?: lastOwnedCapture)?.let(capture::cancel)
        lastOwnedCapture = null
        owner = null
        target = null
        finalJob?.cancel()
        finalJob = null
        mutable.value = RemoteVoiceState()
    }

    /**
     * Setting closed first makes begin refuse new sessions and makes late commit results be
     * dropped.
     */
    override fun close() {
        closed = true
        cancel()
        observer.cancel()
    }

}
