/*
 * Drives one terminal session's signaling: child coroutines pump writes, events and pings while
 * this loop decodes socket messages until the id is no longer valid. Each offer gets an answer,
 * and a repeated offer must match the first SDP and reuses its answer. Candidates that come early
 * are buffered, and a close message throws TerminalFailure.
 */
package com.belmevo.app.ui.remote.terminal

import ai.quanemex.remote.webrtc.NativeCandidate
import com.belmevo.app.ui.remote.RemoteSessionBootstrap
import com.belmevo.app.ui.remote.RemoteSignal
import com.belmevo.app.ui.remote.RemoteSignalCodec
import com.belmevo.app.ui.remote.RemoteSignalSocket
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.runTerminalSignals(
    controller: TerminalController,
    id: Long,
    signal: RemoteSignalSocket,
    peer: TerminalPeer,
    writes: Channel<suspend () -> Unit>,
    events: TerminalEventQueue,
    requestId: String,
    boot: RemoteSessionBootstrap,
    ticket: Ref.ObjectRef<ByteArray>,
    device: String,
) {
    // launched is shared by both the event pump and the pinger.
    val launched = Ref.BooleanRef()
    val transport = Ref.BooleanRef()
    val replayed = LinkedHashSet<String>()
    // These three coroutines are launched in the receiver scope, so they run at the same time as
    // the receive loop below.
    launch {
        pumpWrites(writes, controller, id)
    }
    launch {
        pumpTerminalEvents(
            events,
            controller,
            id,
            signal,
            replayed,
            transport,
            requestId,
            boot,
            ticket,
            peer,
            launched,
            device,
        )
    }
    launch {
        pingRemoteSocket(launched, signal)
    }

    var current = peer
    // Candidates that arrive before the offer are buffered and applied once it is set.
    val early = mutableListOf<NativeCandidate>()
    var offer = false
    // expected and answer keep the first offer and its reply, so a resent offer is answered again.
    var expected: String? = null
    var answer: String? = null
    // Validity is rechecked only between messages, because receive() suspends while it waits.
    while (controller.valid(id)) {
        val message = signal.receive()
        when (val item = RemoteSignalCodec.decode(message)) {
            is RemoteSignal.Description -> {
                demand(item.descriptionType == "offer")
                if (offer) {
                    demand(item.sdp == expected)
                } else {
                    expected = item.sdp
                    current.setOffer(item.sdp)
                    offer = true
                    // Buffered candidates are applied only after setOffer, in arrival order.
                    early.forEach { current.candidate(it) }
                    early.clear()
                    answer = current.answer()
                }
                // A null answer from the peer fails the session instead of sending.
                val out = answer ?: throw TerminalFailure()
                signal.send(RemoteSignalCodec.encode(RemoteSignal.Description("answer", out)))
            }

            is RemoteSignal.Candidate -> {
                val candidate = NativeCandidate(
                    item.candidate,
                    item.sdpMid,
                    item.sdpMLineIndex?.toInt() ?: 0,
                )
                if (offer) {
                    current.candidate(candidate)
                } else {
                    // At most 256 candidates are buffered, so the 257th reaches demand with false.
                    demand(early.size < 256)
                    early += candidate
                }
            }

            is RemoteSignal.Close -> throw TerminalFailure()
            else -> Unit
        }
    }
}
