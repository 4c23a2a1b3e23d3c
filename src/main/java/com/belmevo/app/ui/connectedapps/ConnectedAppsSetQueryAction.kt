/*
 * Forwards each search query string unchanged to the store's setQuery.
 */
package com.belmevo.app.ui.connectedapps

internal class ConnectedAppsSetQueryAction(
    private val store: ConnectedAppsStore,
) : (String) -> Unit {
    override fun invoke(query: String) {
        store.setQuery(query)
    }
}
