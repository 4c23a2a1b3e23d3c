/*
 * Writes the captured row into the removing state, marking it as the pending removal.
 */
package com.belmevo.app.ui.connectedapps

import androidx.compose.runtime.MutableState

internal class RemoveRowAction(
    private val row: ConnectedAppConnection,
    private val removing: MutableState<ConnectedAppConnection?>,
) : () -> Unit {
    override fun invoke() {
        removing.value = row
    }
}
