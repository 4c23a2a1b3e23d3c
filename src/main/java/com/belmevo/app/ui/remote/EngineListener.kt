/*
 * Routes peer events to the session's receiveNative through a plain callback reference.
 */
package com.belmevo.app.ui.remote

fun engineListener(session: RemoteMediaSession): ((RemotePeerEvent) -> Unit) = session::receiveNative
