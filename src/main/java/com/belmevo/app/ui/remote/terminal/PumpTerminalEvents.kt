/*
 * Runs the receive loop for a terminal peer session, handling queued native events one at a time
 * until something throws. Candidates are forwarded over the signal socket. Once every labelled
 * data channel is open, a single admission frame carrying the ticket goes out on the control
 * channel. The first host message must be a matching hello; it admits the session and stores
 * context on the controller, and later messages are checked against that context and passed to the
 * page. The Ref holders and the opened set are state shared with the caller.
 */
package com.belmevo.app.ui.remote.terminal

import ai.quanemex.remote.webrtc.NativeRemoteEvent
import ai.quanemex.remote.webrtc.TerminalNativePeer
import com.google.gson.JsonObject
import com.belmevo.app.ui.remote.RemoteSessionBootstrap
import com.belmevo.app.ui.remote.RemoteSignal
import com.belmevo.app.ui.remote.RemoteSignalCodec
import com.belmevo.app.ui.remote.RemoteSignalSocket
import java.util.Base64
import kotlin.jvm.internal.Ref

suspend fun pumpTerminalEvents(
    events: TerminalEventQueue,
    controller: TerminalController,
    id: Long,
    socket: RemoteSignalSocket,
    opened: MutableSet<String>,
    sentAdmission: Ref.BooleanRef,
    requestId: String,
    boot: RemoteSessionBootstrap,
    ticket: Ref.ObjectRef<ByteArray>,
    peer: TerminalPeer,
    admitted: Ref.BooleanRef,
    device: String,
) {
    try {
        while (true) {
            val event = events.receive()
            // Validity is checked after each receive, so an event that arrives once the controller
            // no longer accepts this id is never handled.
            demand(controller.valid(id))
            when (event) {
                is NativeRemoteEvent.Candidate -> socket.send(
                    RemoteSignalCodec.encode(
                        RemoteSignal.Candidate(event.value.candidate, event.value.mid, event.value.lineIndex),
                    ),
                )
                is NativeRemoteEvent.IceState -> if (event.state in setOf("failed", "disconnected", "closed")) {
                    throw TerminalFailure()
                }
                is NativeRemoteEvent.ChannelState -> {
                    if (event.open) {
                        opened += event.label
                    } else {
                        // A channel closing before admission was sent is tolerated; after that it
                        // ends the session.
                        if (sentAdmission.element) throw TerminalFailure()
                    }
                    // The admission is sent once, on the open event that completes the set of
                    // labels in TerminalNativePeer.LABELS. The sentAdmission check stops later
                    // open events from sending it again.
                    if (!sentAdmission.element && opened.containsAll(TerminalNativePeer.LABELS)) {
                        val frame = objectOf(
                            "type" to "terminalAdmission",
                            "requestId" to requestId,
                            "hostId" to controller.host.id,
                            "transportId" to boot.session.id,
                            "ticket" to TerminalWire.utf8(ticket.element),
                        ).apply { addProperty("v", 1) }
                        val encoded = TerminalWire.encode(frame)
                        // The ticket is wiped from memory whether or not the admission was sent
                        try {
                            demand(peer.send("terminal-control-v1", encoded))
                            // Set only after the send passes demand, so a failed send leaves
                            // admission marked as not sent.
                            sentAdmission.element = true
                        } finally {
                            ticket.element.fill(0)
                            encoded.fill(0)
                            frame.remove("ticket")
                        }
                    }
                }
                is NativeRemoteEvent.Message -> {
                    val frame = TerminalWire.decode(event.data, event.label)
                    TerminalWire.direction(frame, fromHost = true)
                    // Every host message must name this controller's host and the bootstrap
                    // session's transport, both before and after admission.
                    demand(
                        frame.header["hostId"].asString == controller.host.id &&
                            frame.header["transportId"].asString == boot.session.id,
                    )
                    if (!admitted.element) {
                        // Before admission, the only message accepted is a hello that echoes this
                        // requestId, and only after the admission frame went out.
                        demand(
                            sentAdmission.element &&
                                frame.type == "hello" &&
                                frame.header["requestId"].asString == requestId,
                        )
                        // The host must list all three capabilities; it may list extra ones.
                        demand(
                            (frame.header["capabilities"].asJsonArray.map { it.asString }).containsAll(
                                listOf(
                                    "terminal.pty.v1",
                                    "session.terminalOnly.v1",
                                    "terminal.snapshot.xterm.v1",
                                ),
                            ),
                        )
                        // The !! throws if the owner has no user id, which ends the pump.
                        val context = objectOf(
                            "accountId" to controller.owner.userId!!,
                            "controllerId" to device,
                            "scope" to "terminal",
                        )
                        // deepCopy keeps the stored values apart from the frame. The context gets
                        // five header fields, and common also keeps v but has no account,
                        // controller or scope entries.
                        listOf("hostId", "transportId", "managerEpoch", "policyVersion", "stopGeneration").forEach {
                            context.add(it, frame.header[it].deepCopy())
                        }
                        controller.common = JsonObject().apply {
                            listOf("v", "hostId", "transportId", "managerEpoch", "policyVersion", "stopGeneration").forEach {
                                add(it, frame.header[it].deepCopy())
                            }
                        }
                        controller.context = context
                        // Once this is set, every later message takes the else branch below.
                        admitted.element = true
                        controller.sendPage("start", controller.startArgument(context))
                        controller.mutableStatus.value = terminalCopy("Connected", "已连接")
                    } else {
                        // The context was assigned just before admitted was set in the hello
                        // branch.
                        val context = controller.context!!
                        TerminalWire.context(frame, context)
                        // A second hello after admission is rejected.
                        demand(frame.type != "hello")
                        if (frame.type == "authChallenge") {
                            // Stores a copy of the challenge header with its arrival time; a later
                            // authResult or accessSuspended clears it.
                            controller.challenge = frame.header.deepCopy()
                            controller.challengeReceivedAt = controller.clock()
                            controller.clearPassword()
                        }
                        if (frame.type in setOf("authResult", "accessSuspended")) {
                            controller.challenge = null
                            controller.clearPassword()
                        }
                        // Admitted messages reach the page as Base64 raw bytes tagged with their
                        // channel label.
                        controller.sendPage(
                            "receive",
                            objectOf(
                                "channel" to event.label,
                                "bytes" to Base64.getEncoder().encodeToString(event.data),
                            ),
                        )
                    }
                }
                is NativeRemoteEvent.Failure -> throw TerminalFailure()
            }
        }
    } finally {
        // Runs on every exit, including the TerminalFailure thrown for failures.
        ticket.element.fill(0)
        events.close()
    }
}
