package com.belmevo.app.ui.connectedapps

data class ConnectedAppsSnapshot(
    val catalog: List<ConnectedAppDefinition> = emptyList(),
    val categories: List<ConnectedAppCategory> = emptyList(),
    val connections: List<ConnectedAppConnection> = emptyList(),
) {
    /**
     * Marks every connection stale and clears its error and tools. Catalog and categories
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
                tools = emptyList(),
                stale = true,
            )
        },
    )
}
