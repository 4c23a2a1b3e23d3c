/*
 * Marks the captured connection as pending removal by writing it into the shared removing state.
 */
package com.belmevo.app.ui.connectedapps

import androidx.compose.runtime.MutableState

internal class RemoveConnectionAction(
    private val connection: ConnectedAppConnection,
    private val removing: MutableState<ConnectedAppConnection?>,
) : () -> Unit {
    override fun invoke() {
        removing.value = connection
    }
}
