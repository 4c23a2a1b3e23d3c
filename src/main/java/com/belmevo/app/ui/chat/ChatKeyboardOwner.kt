package com.belmevo.app.ui.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks whether an open drawer or overlay currently occupies the chat
 * keyboard.
 */
class ChatKeyboardOwner {
    private var drawerOpen = false

    /** Open overlays, one key per owner. */
    private val overlayKeys = mutableSetOf<String>()
    /**
     * Recomputed on every setter call, so it always matches the drawer and overlay state.
     */
    private val _occupied = MutableStateFlow(false)
    val occupied: StateFlow<Boolean> = _occupied.asStateFlow()

    val isOccupied: Boolean get() = _occupied.value

    fun setDrawerOpen(open: Boolean) {
        drawerOpen = open
        publish()
    }

    /** Marks the overlay [key] as open or closed. */
    fun setOverlayOpen(open: Boolean, key: String = "default") {
        // A set: repeated opens of one key need only one close, and closing an unknown key does
        // nothing.
        if (open) overlayKeys += key else overlayKeys -= key
        publish()
    }

    private fun publish() {
        _occupied.value = drawerOpen || overlayKeys.isNotEmpty()
    }

    companion object {
        /**
         * Single process-wide instance shared by every caller.
         */
        val shared: ChatKeyboardOwner = ChatKeyboardOwner()
    }
}
