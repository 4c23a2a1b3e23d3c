/*
 * Opens the form for the captured row together with its catalog definition, matched by id.
 */
package com.belmevo.app.ui.connectedapps

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class EditConnectionAction(
    private val row: ConnectedAppConnection,
    private val state: State<ConnectedAppsState>,
    private val form: MutableState<ConnectionForm?>,
) : (ConnectedAppConnection) -> Unit {
    override fun invoke(it: ConnectedAppConnection) {
        // With no matching catalog entry, find yields null and the form gets no definition.
        val definition = state.value.snapshot.catalog.find { d -> d.id == row.appId }
        form.value = ConnectionForm(definition, row)
    }
}
