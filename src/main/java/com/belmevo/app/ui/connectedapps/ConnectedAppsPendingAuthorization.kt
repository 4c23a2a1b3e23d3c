/*
 * Holds one owner's pending authorization and decides whether a callback URI completes it.
 */
package com.belmevo.app.ui.connectedapps

import java.net.URI

data class ConnectedAppsPendingAuthorization(
    val owner: String,
    val connectionId: String,
    val state: String,
    val expiresAt: Long
) {
    fun accepts(callback: String, currentOwner: String?, now: Long): Boolean {
        // A null currentOwner never matches, and a callback arriving exactly at expiresAt is
        // refused.
        if (owner != currentOwner || now >= expiresAt || !ConnectedAppsPolicy.isCallback(callback)) {
            return false
        }
        val uri = runCatching { URI(callback) }.getOrNull() ?: return false
        if (
            uri.userInfo != null ||
            uri.port != -1 ||
            uri.fragment != null
        ) {
            return false
        }
        val query = ConnectedAppsPolicy.query(uri) ?: return false
        // Each parameter must appear exactly once, and denied is accepted like authorized.
        return query["state"]?.singleOrNull() == state &&
            query["receipt"]?.singleOrNull()?.isNotBlank() == true &&
            query["result"]?.singleOrNull() in setOf("authorized", "denied")
    }
}
