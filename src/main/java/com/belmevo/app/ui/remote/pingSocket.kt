/*
 * Sends one ping on the given socket; keepAlive calls it through socketOperation.
 */
package com.belmevo.app.ui.remote

internal suspend fun pingSocket(active: RemoteSignalSocket) { active.ping() }
