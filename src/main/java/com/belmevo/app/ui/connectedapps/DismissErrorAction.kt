/*
 * Callback object that clears the store's error when invoked.
 */
package com.belmevo.app.ui.connectedapps

internal class DismissErrorAction(private val store: ConnectedAppsStore) : () -> Unit {
    override fun invoke() {
        store.dismissError()
    }
}
