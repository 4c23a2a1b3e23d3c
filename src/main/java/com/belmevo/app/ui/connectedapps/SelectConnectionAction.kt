/*
 * Opens the form for the tapped row, paired with the already selected definition rather than a
 * catalog lookup.
 */
package com.belmevo.app.ui.connectedapps

import androidx.compose.runtime.MutableState

internal class SelectConnectionAction(
    private val selected: ConnectedAppDefinition,
    private val form: MutableState<ConnectionForm?>,
) : (ConnectedAppConnection) -> Unit {
    override fun invoke(row: ConnectedAppConnection) {
        form.value = ConnectionForm(selected, row)
    }
}
