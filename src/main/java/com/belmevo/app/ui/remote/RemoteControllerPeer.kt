/*
 * Runs the controller side of a remote session: it answers offers, exchanges ICE candidates
 * through the `signal` callback, routes incoming data-channel messages, samples receiver
 * statistics to drive video recovery and feedback, and sends input events with optional redundant
 * copies. `connect` must succeed first, because every later call goes through `checkActive`, which
 * rejects an unconfigured or closing peer. The `negotiation` lock guards signalling state, while
 * `receiverMutex` keeps message handling and statistics parsing from interleaving over the
 * feedback flags. `close` is one-shot: it stops background copies, closes the engine and clears
 * cached negotiation state.
 */
package com.belmevo.app.ui.remote

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RemoteControllerPeer(
    private val engine: RemotePeerEngine,
    private val signal: suspend (RemoteSignal) -> Unit,
) {
    /**
     * Serialises connect, receive, localCandidate and updateNetwork, and the state reset in close,
     * so offer/answer state never changes mid-step.
     */
    private val negotiation = Mutex()
    /**
     * Set at most once, by close or a failed connect; after that every checkActive throws.
     */
    private val closing = AtomicBoolean(false)
    private var configured = false
    private var remoteDescriptionSet = false
    /**
     * Local candidates are held until the answer has been signalled, so the remote side gets the
     * answer before any candidate.
     */
    private var canEmitCandidates = false
    /**
     * Remote candidates that arrive before the offer is applied; capped at 256 entries in receive.
     */
    private val pendingRemote = mutableListOf<RemoteSignal.Candidate>()
    private val pendingLocal = mutableListOf<RemoteSignal.Candidate>()
    /**
     * The last offer and its answer are cached so a repeated identical offer gets the same answer
     * without renegotiating.
     */
    private var lastOffer: RemoteSignal.Description? = null
    private var lastAnswer: RemoteSignal.Description? = null
    /**
     * Shared by receiveData and the parsing step of sampleReceiver, so feedbackEnabled and
     * feedbackLatestOnly are read consistently with incoming frames.
     */
    private val receiverMutex = Mutex()
    private val samplingMutex = Mutex()
    private val statistics = RemoteStatisticsParser()
    private val videoRecovery = RemoteVideoDecodeRecovery()
    private val resources = RemoteVideoResourcePolicy()
    private val codecPolicy = RemoteControllerVideoCodecPolicy()
    private var feedbackEnabled = false
    private var feedbackLatestOnly = false
    private val orderCounter = RemoteInputOrderCounter()
    private val orderedSend = Mutex()
    /**
     * SupervisorJob keeps one failed copy job from cancelling the others; the scope is cancelled
     * in close.
     */
    private val fastCopies = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val redundancyCounters = RemoteInputRedundancyCounters()
    /**
     * Volatile because the fastCopies coroutines read it on Dispatchers.Default while receiveData
     * and close write it.
     */
    @Volatile private var redundancyEnabled = false

    fun inputRedundancyDiagnostics(): RemoteInputRedundancyDiagnostics = redundancyCounters.snapshot()

    /**
     * ensureActive throws a cancellation if the caller's coroutine is cancelled; otherwise a
     * closing or not-yet-configured peer raises webrtc_closed.
     */
    private suspend fun checkActive(requireConfigured: Boolean = true) {
        coroutineContext.ensureActive()
        if (closing.get() || (requireConfigured && !configured)) throw RemoteWireException("webrtc_closed")
    }

    /**
     * May succeed once; a second call fails check(!configured). Any failure closes the whole peer
     * rather than leaving a half-configured engine.
     */
    suspend fun connect(servers: List<RemoteIceServer>, cellular: Boolean): Unit = negotiation.withLock {
        checkActive(requireConfigured = false)
        check(!configured)
        try {
            engine.configure(RemoteIcePolicy.connectionServers(servers), cellular)
            // close can set closing without this lock, so a close during configure leaves
            // configured false and raises here.
            checkActive(requireConfigured = false)
            configured = true
        } catch (error: Exception) {
            closing.set(true)
            // NonCancellable lets the engine be released even when the failure was the caller's
            // own cancellation.
            withContext(NonCancellable) { engine.close() }
            throw error
        }
    }

    suspend fun receive(value: RemoteSignal): Unit = negotiation.withLock {
        checkActive()
        when(value) {
            is RemoteSignal.Description -> {
                // The controller only answers; an answer or other description type from the remote
                // is rejected.
                if (value.descriptionType != "offer") throw RemoteWireException("invalid_wire_value")
                val cached = lastAnswer
                // A repeated offer is answered again with the cached answer.
                if (value == lastOffer && cached != null) {
                    signal(cached)
                    checkActive()
                    return@withLock
                }
                // Cleared before setOffer so that, if it throws, later candidates are queued again
                // instead of being applied to an incomplete description.
                remoteDescriptionSet = false
                canEmitCandidates = false
                engine.setOffer(value.sdp)
                checkActive()
                remoteDescriptionSet = true
                // Copied and cleared before replay so the list is not changed while it is
                // iterated.
                val queued = pendingRemote.toList()
                pendingRemote.clear()
                queued.forEach {
                    engine.candidate(it)
                    checkActive()
                }
                val answer = RemoteSignal.Description("answer", engine.answer())
                checkActive()
                // The cache is updated only after the engine produced an answer, so a failed
                // renegotiation never pairs a new offer with an old answer.
                lastOffer = value
                lastAnswer = answer
                signal(answer)
                checkActive()
                canEmitCandidates = true
                val local = pendingLocal.toList()
                pendingLocal.clear()
                local.forEach {
                    signal(it)
                    checkActive()
                }
            }
            is RemoteSignal.Candidate -> {
                if (!remoteDescriptionSet) {
                    // The 257th early candidate is refused rather than letting the queue grow
                    // without bound.
                    if (pendingRemote.size >= 256) throw RemoteWireException("wire_message_too_large")
                    pendingRemote.add(value)
                } else {
                    engine.candidate(value)
                    checkActive()
                }
            }
            else -> Unit
        }
    }

    suspend fun localCandidate(candidate: RemoteSignal.Candidate): Unit = negotiation.withLock {
        checkActive()
        if (!canEmitCandidates) {
            if (pendingLocal.size >= 256) throw RemoteWireException("webrtc_local_candidate_overflow")
            pendingLocal.add(candidate)
        } else {
            signal(candidate)
            checkActive()
        }
    }

    suspend fun updateNetwork(servers: List<RemoteIceServer>? = null, cellular: Boolean): Unit = negotiation.withLock {
        checkActive()
        // A null server list is passed through as null rather than mapped; only a given list goes
        // through the connection-server policy.
        engine.updateNetwork(servers?.let(RemoteIcePolicy::connectionServers), cellular)
        checkActive()
    }

    suspend fun receiveData(channel: String, bytes: ByteArray): RemoteHostMessage? = receiverMutex.withLock {
        checkActive()
        // Clipboard and file channels are outbound only here, so incoming data on them is dropped.
        if (channel == "clipboard" || channel == "file") return@withLock null
        if (channel == "agent-context") {
            // Oversized, undecodable or non-AgentContext payloads on this channel all yield null
            // rather than an error.
            if (bytes.size > 4_096) return@withLock null
            val context = runCatching { RemoteHostCodec.decode(bytes.utf8()) as? RemoteHostMessage.AgentContext }.getOrNull()
            return@withLock context
        }
        // Announcement and feedback frames are recognised before the size limit and JSON decoding,
        // and are valid only on the control channel.
        if (RemoteInputRedundancy.isAnnouncement(bytes)) {
            if (channel != "control") throw RemoteWireException("webrtc_input_redundancy_channel_mismatch")
            redundancyEnabled = true
            return@withLock null
        }
        if (RemoteVideoFeedbackCodec.isFrame(bytes)) {
            if (channel != "control") throw RemoteWireException("webrtc_feedback_channel_mismatch")
            // The request flag chooses latest-only feedback, which sampleReceiver then sends over
            // motion instead of control.
            feedbackLatestOnly = RemoteVideoFeedbackCodec.request(bytes)
            feedbackEnabled = true
            return@withLock null
        }
        if (bytes.size > 16_384) throw RemoteWireException("webrtc_message_too_large")
        val decoded = try {
            RemoteHostCodec.decode(bytes.utf8())
        } catch (error: RemoteWireException) {
            // A decode failure on control is tolerated when the JSON type is agentContext; any
            // other failure rethrows the original error.
            val agentContext = channel == "control" && runCatching {
                RemoteWireJson.parse(bytes.utf8()).get("type")?.asString == "agentContext"
            }.getOrDefault(false)
            if (agentContext) return@withLock null
            throw error
        }
        val expected = if (decoded is RemoteHostMessage.Cursor) {
            "motion"
        } else {
            "control"
        }
        // Cursor messages are accepted on motion or control, everything else only on control; for
        // example a non-cursor message on motion throws.
        if (channel != expected && !(decoded is RemoteHostMessage.Cursor && channel == "control")) {
            throw RemoteWireException("webrtc_host_message_channel_mismatch")
        }
        decoded
    }

    suspend fun sampleReceiver(thermalLimited: Boolean, nowMillis: Long): RemoteReceiverUpdate? = samplingMutex.withLock {
        checkActive()
        // Statistics are fetched outside receiverMutex; a fetch taking over 3 seconds returns null
        // without advancing recovery or codec state.
        val raw = withTimeoutOrNull(3_000) { engine.statistics() } ?: return@withLock null
        val result = receiverMutex.withLock {
            checkActive()
            val sample = statistics.parse(raw)
            val action = videoRecovery.consume(sample.decodedFrames, sample.receivedBytes, sample.intervalSeconds, sample.path, sample.receivedFrames, nowMillis)
            val codecHealth = codecPolicy.consume(sample.videoCodec, sample.hevcDecoder.inputs, sample.hevcDecoder.outputs, nowMillis)
            codecHealth?.let(RemoteVideoCodecHealth::record)
            // The resource policy is consulted only after the host sent a feedback frame; a
            // keyframe request from recovery and a pending codec fallback are passed in.
            val requested = if (feedbackEnabled) resources.consume(
                sample.averageDecodeTimeMs,
                sample.decodedFrames,
                sample.intervalSeconds,
                sample.averageJitterBufferDelayMs,
                sample.receivedBytes,
                thermalLimited,
                action == RemoteVideoRecoveryAction.RequestKeyframe,
                nowMillis,
                codecPolicy.pendingFallback(sample.videoCodec),
            ) else null
            // Carries the update, the optional feedback request and the channel chosen for it out
            // of the lock, so sending does not hold receiverMutex.
            Triple(
                RemoteReceiverUpdate(
                    sample,
                    feedbackEnabled && videoRecovery.isStalled,
                    action == RemoteVideoRecoveryAction.RestartTransport,
                    codecHealth,
                ),
                requested,
                if (feedbackLatestOnly) "motion" else "control",
            )
        }
        // Feedback is best effort: a 1-second timeout and any non-cancellation failure are
        // ignored, and the update is still returned.
        result.second?.let {
            try {
                withTimeoutOrNull(1_000) { engine.send(result.third, RemoteVideoFeedbackCodec.encode(it)) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {}
        }
        checkActive()
        result.first
    }

    fun resumeAudio() {
        // Not suspending and unlocked; a no-op before connect or after close.
        if (!closing.get() && configured) engine.resumeAudio()
    }

    /**
     * Strict decoding: malformed or unmappable bytes become invalid_wire_value instead of
     * replacement characters.
     */
    private fun ByteArray.utf8() = try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(this))
            .toString()
    } catch (error: Exception) { throw RemoteWireException("invalid_wire_value") }

    suspend fun send(event: RemoteInputEvent): Boolean {
        checkActive()
        val channel = when {
            // Agent kinds go to agent-context, unreliable events to motion and everything else to
            // control.
            event.kind in setOf("agent.observe", "agent.resolve", "agent.bind") -> "agent-context"
            !event.isReliable() -> "motion"
            else -> "control"
        }
        // Holding orderedSend makes stamping order match send order. If stamp yields no
        // orderSequence the result is null and the plain path below is used. Copies are scheduled
        // only when the primary send succeeded.
        val redundantSend = if (channel == "control" && redundancyEnabled) {
            orderedSend.withLock {
                checkActive()
                orderCounter.stamp(event).takeIf { it.orderSequence != null }?.let { stamped ->
                    val data = RemoteInputCodec.encode(stamped).toByteArray()
                    engine.send(channel, data).also { primary ->
                        if (primary) scheduleFastCopies(stamped, data)
                    }
                }
            }
        } else null
        if (redundantSend != null) {
            checkActive()
            return redundantSend
        }
        // On the plain path, an unreliable event that fails to send reports false, while a
        // reliable one rethrows so the caller sees the failure.
        return try {
            val result = engine.send(channel, RemoteInputCodec.encode(event).toByteArray())
            checkActive()
            result
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (event.isReliable()) throw error
            false
        }
    }

    // Sends delayed redundant copies of a fast-path input over the motion channel.
    private fun scheduleFastCopies(event: RemoteInputEvent, data: ByteArray) {
        // Only fast-path kinds get copies; other stamped control events are sent once.
        if (!RemoteInputRedundancy.isFastPathKind(event.kind)) return
        // The epoch is captured so copies stop once the order counter moves on, for example after
        // reset in close.
        val epoch = event.inputEpoch
        fastCopies.launch {
            var previous = 0L
            // Delays are offsets from scheduling: offsets of 10 and 30 ms would wait 10 then 20
            // ms, and an offset not above the previous one sends without waiting.
            RemoteInputRedundancy.FAST_COPY_DELAYS_MS.forEach { delayMillis ->
                if (delayMillis > previous) {
                    delay(delayMillis - previous)
                    previous = delayMillis
                }
                // Checked before every copy, so closing or a disabled announcement stops the
                // sequence at the next step.
                if (closing.get() || !redundancyEnabled || !orderCounter.isCurrent(epoch)) {
                    redundancyCounters.abandoned.incrementAndGet()
                    return@launch
                }
                val sent = try {
                    engine.send("motion", data)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    false
                }
                // The first failed copy abandons the remaining ones and counts as abandoned.
                if (sent) redundancyCounters.sent.incrementAndGet() else {
                    redundancyCounters.abandoned.incrementAndGet()
                    return@launch
                }
            }
        }
    }

    suspend fun sendClipboard(data: ByteArray): Boolean {
        checkActive()
        // Clipboard and file data skip ordering and redundancy; checkActive after the send reports
        // a close that happened during it.
        return engine.send("clipboard", data).also { checkActive() }
    }

    suspend fun sendFile(bytes: ByteArray): Boolean {
        checkActive()
        return engine.send("file", bytes).also { checkActive() }
    }

    suspend fun close() {
        // compareAndSet makes close idempotent; a second caller returns at once, even while the
        // first is still closing.
        if (!closing.compareAndSet(false, true)) return
        redundancyEnabled = false
        // Copy jobs are cancelled before the engine closes so none of them sends on a closing
        // engine.
        fastCopies.cancel()
        orderCounter.reset()
        // NonCancellable ensures the reset finishes even if the caller is cancelled; waiting for
        // the negotiation lock means any step in progress finishes first and then fails its next
        // checkActive.
        withContext(NonCancellable) {
            engine.close()
            negotiation.withLock {
                configured = false
                pendingLocal.clear()
                pendingRemote.clear()
                lastOffer = null
                lastAnswer = null
            }
        }
    }
}
