/*
 * Bundles what the connection form submit step needs as a no-argument callback: the method, form,
 * store, the token, error, name, endpoint and label holders, and the dismiss handler. Each call
 * passes them all by name, unchanged, to connectionFormDialogSubmit.
 */
package com.belmevo.app.ui.connectedapps

import androidx.compose.runtime.MutableState

internal class ConnectionFormSubmitAction(
    private val method: String,
    private val form: ConnectionForm,
    private val store: ConnectedAppsStore,
    private val tokenDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String>,
    private val nameDelegate: MutableState<String>,
    private val endpointDelegate: MutableState<String>,
    private val labelDelegate: MutableState<String>,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        connectionFormDialogSubmit(
            method = method,
            form = form,
            store = store,
            tokenDelegate = tokenDelegate,
            errorDelegate = errorDelegate,
            nameDelegate = nameDelegate,
            endpointDelegate = endpointDelegate,
            labelDelegate = labelDelegate,
            onDismiss = onDismiss,
        )
    }
}
