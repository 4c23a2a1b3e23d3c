/*
 * Wraps the coordinator's dismiss call as a plain no-argument callback.
 */
package com.belmevo.app.ui.remote

internal class RemoteDictationDismissAction(
    private val coordinator: RemoteDictationCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.dismiss()
    }
}
