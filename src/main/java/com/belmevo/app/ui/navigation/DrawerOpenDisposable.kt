package com.belmevo.app.ui.navigation

import androidx.compose.runtime.DisposableEffectResult

import com.belmevo.app.ui.chat.ChatKeyboardOwner

/**
 * Resets the shared drawer-open flag to false when the effect leaves composition.
 */
class DrawerOpenDisposable : DisposableEffectResult {
    /**
     * Clears the shared flag on every dispose, even if a drawer is still open.
     */
    override fun dispose() = ChatKeyboardOwner.shared.setDrawerOpen(false)
}
