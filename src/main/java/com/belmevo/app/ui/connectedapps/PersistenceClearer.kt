/*
 * Runs the store's persistence clear as a single suspendable step.
 */
package com.belmevo.app.ui.connectedapps

internal class PersistenceClearer(
    private val store: ConnectedAppsStore,
) {
    suspend fun run() {
        store.persistence.clear()
    }
}
