/*
 * Switches the connection mode by choosing the active session key for that mode, giving the same
 * key to the socket manager, saving the mode, and finally forcing a reconnect so the change takes
 * effect.
 */
package com.belmevo.app.ui.chat

// ---------------------------------------------------------------------------
// Connection mode
// ---------------------------------------------------------------------------

internal suspend fun selectConnectionMode(mode: String, vm: ChatViewModel) {
    if (mode == "cloud") {
        val last =
            vm.preferencesManager.getFastclawLastSession()
        // restoreLast receives no candidate sessions here, so only the saved last session feeds
        // the result.
        val restored = QuanemexChatSessionPolicy.restoreLast(
            last,
            emptyList(),
        )
        vm._activeSessionKey.value = restored
        vm.wsManager.setDefaultSessionKey(restored)
    } else {
        // Every mode other than "cloud" uses the fixed "main" session.
        vm._activeSessionKey.value = "main"
        vm.wsManager.setDefaultSessionKey("main")
    }
    vm.preferencesManager.setConnectionMode(mode)
    vm.wsManager.reconnectNow()
}
