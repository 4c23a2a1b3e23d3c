package com.belmevo.app.ui.dsh

/**
 * Delegates to observe with the observed identity unchanged.
 */
private suspend fun DshStore.observeOpened(observed: DshCommandIdentity) {
    observe(observed)
}
