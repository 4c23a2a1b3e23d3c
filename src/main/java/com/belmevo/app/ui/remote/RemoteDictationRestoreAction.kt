/*
 * Exposes the coordinator's restoreOriginal call as a no-argument callback.
 */
package com.belmevo.app.ui.remote

internal class RemoteDictationRestoreAction(
    private val coordinator: RemoteDictationCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.restoreOriginal()
    }
}
