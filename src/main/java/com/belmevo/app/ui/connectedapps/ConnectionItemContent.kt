/*
 * Renders one row of a lazy list. invoke looks up the connection by index and reads the current
 * screen state. It then gives ConnectionCard callbacks that open the form for that row or mark it
 * for removal.
 */
package com.belmevo.app.ui.connectedapps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class ConnectionItemContent(
    private val items: List<ConnectedAppConnection>,
    private val store: ConnectedAppsStore,
    private val form: MutableState<ConnectionForm?>,
    private val selected: ConnectedAppDefinition,
    private val removing: MutableState<ConnectedAppConnection?>,
    private val state: State<ConnectedAppsState>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val connection = items[index]
        val currentState = state.value
        // Keyed on form and selected, so recomposition reuses the same action object until one of
        // them changes.
        val onSelect = remember(form, selected) { SelectConnectionAction(selected, form) }
        val onRemove = remember(removing, connection) { RemoveConnectionAction(connection, removing) }
        ConnectionCard(connection, currentState, store, onSelect, onRemove)
    }
}
