/*
 * Observes the opened identity by delegating straight to observe.
 */
package com.belmevo.app.ui.dsh

internal suspend fun DshStore.observeOpened(observed: DshCommandIdentity) {
    observe(observed)
}
