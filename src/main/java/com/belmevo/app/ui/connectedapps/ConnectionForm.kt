/*
 * Holds an optional app and connection, both null by default.
 */
package com.belmevo.app.ui.connectedapps

internal data class ConnectionForm(
    val app: ConnectedAppDefinition? = null,
    val connection: ConnectedAppConnection? = null,
)
