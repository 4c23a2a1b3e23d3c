/*
 * Draws one connection row of a lazy list: picks the connection by index, reads the shared state,
 * and builds edit and remove callbacks over caller-owned form and removing holders, then hands
 * everything to ConnectionCard.
 */
package com.belmevo.app.ui.connectedapps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

private class ConnectedAppsItemContent(
    private val items: List<ConnectedAppConnection>,
    private val store: ConnectedAppsStore,
    private val formDelegate: MutableState<ConnectionForm?>,
    private val stateDelegate: State<ConnectedAppsState>,
    private val removingDelegate: MutableState<String?>,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws.
        val connection = items[index]
        val sheetState = stateDelegate.value
        // Keyed on the State holder rather than its value, so a state change alone keeps the same
        // onEdit instance.
        val onEdit = remember(formDelegate, stateDelegate, connection) {
            connection.connectionEditAction(stateDelegate, formDelegate)
        }
        val onRemove = remember(removingDelegate, connection) {
            connection.connectionRemoveAction(removingDelegate)
        }
        ConnectionCard(
            connection = connection,
            state = sheetState,
            store = store,
            onEdit = onEdit,
            onRemove = onRemove,
        )
    }
}
