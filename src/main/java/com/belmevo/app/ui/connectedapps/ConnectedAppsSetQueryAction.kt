package com.belmevo.app.ui.connectedapps

/**
 * Forwards every query string to the store unchanged, empty ones included.
 */
private class ConnectedAppsSetQueryAction(
    private val store: ConnectedAppsStore,
) : (String) -> Unit {
    override fun invoke(query: String) {
        store.setQuery(query)
    }
}
