/*
 * Pairs a signal socket with an optional join message and ICE servers.
 */
package com.belmevo.app.ui.remote

data class RemoteSignalConnection(val socket: RemoteSignalSocket, val join: RemoteSignal.Join? = null, val iceServers: List<RemoteIceServer>? = null)
