/*
 * Runs the signaling object's write routine on the socket; serveLoop launches it for each socket
 * it serves.
 */
package com.belmevo.app.ui.remote

internal suspend fun RemoteSessionSignaling.writeSignal(socket: RemoteSignalSocket) = write(socket)
