/*
 * Closes the old peer, then closes the old transport only while operations are still current,
 * ignoring any close errors.
 */
package com.belmevo.app.ui.remote.terminal

internal suspend fun TerminalController.disconnectTransport(
    oldPeer: TerminalPeer?,
    oldTransport: String?,
) {
    oldPeer?.close()
    if (oldTransport == null || !operations.isCurrent()) return
    runCatching { operations.close(oldTransport) }
}
