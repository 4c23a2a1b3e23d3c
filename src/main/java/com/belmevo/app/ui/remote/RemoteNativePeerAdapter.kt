/*
 * Adapts a NativeRemotePeer to the RemotePeerEngine interface. Events from the native peer are
 * rewrapped as RemotePeerEvent values and passed to the event callback. Each suspend call except
 * close runs through translated, so native failures surface as RemoteWireException with the same
 * code. Closing notifies onClosed with this adapter even when the native close throws.
 */
package com.belmevo.app.ui.remote

import ai.quanemex.remote.webrtc.NativeCandidate
import ai.quanemex.remote.webrtc.NativeIceServer
import ai.quanemex.remote.webrtc.NativeRemoteEvent
import ai.quanemex.remote.webrtc.NativeRemoteException
import ai.quanemex.remote.webrtc.NativeRemotePeer
import ai.quanemex.remote.webrtc.NativeRemoteView
import android.content.Context

class RemoteNativePeerAdapter(
    context: Context,
    private val event: (RemotePeerEvent) -> Unit,
    private val onClosed: (RemoteNativePeerAdapter) -> Unit,
) : RemotePeerEngine {
    /**
     * The callback converts each native event case into its matching RemotePeerEvent, and
     * candidate fields are copied in order into a RemoteSignal.Candidate.
     */
    private val native = NativeRemotePeer(context) { value ->
        event(
            when (value) {
                is NativeRemoteEvent.Candidate -> RemotePeerEvent.Candidate(
                    RemoteSignal.Candidate(
                        value.value.candidate,
                        value.value.mid,
                        value.value.lineIndex,
                    ),
                )

                is NativeRemoteEvent.IceState -> RemotePeerEvent.Ice(value.state)
                is NativeRemoteEvent.ChannelState -> RemotePeerEvent.Channel(value.label, value.open)
                is NativeRemoteEvent.Message -> RemotePeerEvent.Message(value.label, value.data)
                is NativeRemoteEvent.Failure -> RemotePeerEvent.Failure(value.code)
            },
        )
    }

    /**
     * Shares its name with the property and converts servers one-to-one, keeping list order.
     */
    private fun native(servers: List<RemoteIceServer>) =
        servers.map { value ->
            NativeIceServer(value.urls, value.username, value.credential)
        }

    // Maps native peer errors to wire errors carrying the same code.
    private suspend fun <T> translated(block: suspend () -> T): T =
        try {
            block()
        } catch (value: NativeRemoteException) {
            // Only NativeRemoteException is translated, and any other exception propagates
            // unchanged.
            throw RemoteWireException(value.code)
        }

    override suspend fun configure(
        servers: List<RemoteIceServer>,
        cellular: Boolean,
    ) = translated { native.configure(native(servers), cellular) }

    override suspend fun setOffer(sdp: String) = translated { native.setOffer(sdp) }
    override suspend fun answer() = translated { native.answer() }

    override suspend fun candidate(candidate: RemoteSignal.Candidate) =
        translated {
            // A missing sdpMLineIndex is sent to the native peer as 0.
            native.candidate(
                NativeCandidate(
                    candidate.candidate,
                    candidate.sdpMid,
                    candidate.sdpMLineIndex ?: 0,
                ),
            )
        }

    /**
     * Null servers are passed through as null rather than as an empty list.
     */
    override suspend fun updateNetwork(
        servers: List<RemoteIceServer>?,
        cellular: Boolean,
    ) = translated { native.updateNetwork(servers?.let(::native), cellular) }

    override suspend fun statistics() =
        translated {
            native.statistics().map { value ->
                RemoteStatistic(
                    value.id,
                    value.type,
                    value.timestampUs,
                    value.numbers,
                    value.strings,
                    value.flags,
                )
            }
        }

    override suspend fun send(channel: String, data: ByteArray) =
        translated { native.send(channel, data) }

    /**
     * Close is not wrapped in translated, so a native error escapes untranslated, while finally
     * still calls onClosed.
     */
    override suspend fun close() {
        try {
            native.close()
        } finally {
            onClosed(this)
        }
    }

    /**
     * resumeAudio and attach call the native peer directly, outside translated.
     */
    override fun resumeAudio() = native.resumeAudio()
    fun attach(view: NativeRemoteView?) = native.attach(view)
    /**
     * Reports a rendering error through the same event callback used for native failures.
     */
    fun renderingFailed(code: String) = event(RemotePeerEvent.Failure(code))
}
