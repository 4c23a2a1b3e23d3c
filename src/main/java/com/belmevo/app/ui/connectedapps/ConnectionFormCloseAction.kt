/*
 * Wraps the form dialog's close step as a no-argument callback; each call passes the dismiss
 * handler and token holder to connectionFormDialogClose.
 */
package com.belmevo.app.ui.connectedapps

import androidx.compose.runtime.MutableState

internal class ConnectionFormCloseAction(
    private val onDismiss: () -> Unit,
    private val tokenDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        connectionFormDialogClose(
            onDismiss = onDismiss,
            tokenDelegate = tokenDelegate,
        )
    }
}
