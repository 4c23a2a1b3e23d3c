/*
 * Exposes the coordinator's upgrade call as a no-argument callback value.
 */
package com.belmevo.app.ui.remote

internal class RemoteDictationUpgradeAction(
    private val coordinator: RemoteDictationCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.upgrade()
    }
}
