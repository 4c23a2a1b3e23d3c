package com.belmevo.app.ui.remote.terminal

import kotlinx.coroutines.cancel

internal suspend fun disposeTerminal(
    old: TerminalPeer?,
    transport: String?,
    controller: TerminalController,
) {
    try {
        old?.close()
        if (transport != null && controller.operations.isCurrent()) {
            // Closing the remote transport is best effort; a failure here is ignored.
            runCatching { controller.operations.close(transport) }
        }
    } finally {
        // The finally block cancels the scope even when closing the peer or the transport throws.
        controller.scope.cancel()
    }
}
