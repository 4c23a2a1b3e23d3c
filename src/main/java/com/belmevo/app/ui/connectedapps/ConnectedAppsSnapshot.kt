package com.belmevo.app.ui.connectedapps

data class ConnectedAppsSnapshot(
    val catalog: List<ConnectedAppDefinition> = emptyList(),
    val categories: List<ConnectedAppCategory> = emptyList(),
    val connections: List<ConnectedAppConnection> = emptyList(),
) {
    /**
     * Marks every connection historical and clears its error and scopes. Catalog and categories
     * are kept.
     */
    fun historical(): ConnectedAppsSnapshot = copy(
        connections = connections.map { connection ->
            connection.copy(
                // A connection still in progress is recorded as disconnected.
                state = if (connection.state == "connecting") {
                    "disconnected"
                } else {
                    // Any other state, including unrecognised values, is kept as is.
                    connection.state
                },
                error = "",
                scopes = emptyList(),
                historical = true,
            )
        },
    )
}
