/*
 * Carries a snapshot plus an optional id, authorization URL and redirect kind.
 */
package com.belmevo.app.ui.connectedapps

data class ConnectedAppsResponse(
    val snapshot: ConnectedAppsSnapshot,
    val id: String? = null,
    val authorizationUrl: String? = null,
    val redirectKind: String? = null,
)
