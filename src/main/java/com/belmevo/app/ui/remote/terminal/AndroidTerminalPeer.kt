/*
 * Wraps TerminalNativePeer behind the TerminalPeer interface, passing each call straight through.
 * Events from the native peer go directly to the callback given to the constructor.
 */
package com.belmevo.app.ui.remote.terminal

import ai.quanemex.remote.webrtc.NativeCandidate
import ai.quanemex.remote.webrtc.NativeIceServer
import ai.quanemex.remote.webrtc.NativeRemoteEvent
import ai.quanemex.remote.webrtc.TerminalNativePeer
import android.content.Context

class AndroidTerminalPeer(context: Context, event: (NativeRemoteEvent) -> Unit) : TerminalPeer {
    /**
     * One native peer per wrapper, created eagerly at construction.
     */
    private val native = TerminalNativePeer(context, event)
    /**
     * The second argument is always false, so callers of configure cannot change it.
     */
    override suspend fun configure(servers: List<NativeIceServer>) = native.configure(servers, false)
    override suspend fun setOffer(sdp: String) = native.setOffer(sdp)
    override suspend fun answer(): String = native.answer()
    override suspend fun candidate(value: NativeCandidate) = native.candidate(value)
    /**
     * Returns the native Boolean result unchanged.
     */
    override suspend fun send(channel: String, bytes: ByteArray): Boolean = native.send(channel, bytes)
    override suspend fun close() = native.close()
}
