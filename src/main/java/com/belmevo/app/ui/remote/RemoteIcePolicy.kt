/*
 * Builds ICE server lists and names the path a connection took. connectionServers sorts each
 * server's URLs by scheme, ignoring case. refreshedServers passes the proposed list through
 * connectionServers, then keeps a current entry with the same URLs while its username lease still
 * has time left. path reports relay or TCP fallback from the candidate types and relay protocols.
 */
package com.belmevo.app.ui.remote

object RemoteIcePolicy {
    // Splits each server into a STUN entry and, when credentials are present, a TURN entry.
    fun connectionServers(servers: List<RemoteIceServer>): List<RemoteIceServer> = servers.flatMap { server ->
        val stun = server.urls.filter { it.startsWith("stun:", true) || it.startsWith("stuns:", true) }
        val turn = server.urls.filter { it.startsWith("turn:", true) || it.startsWith("turns:", true) }
        buildList {
            if (stun.isNotEmpty()) add(RemoteIceServer(urls = stun))
            // A TURN entry is dropped unless both username and credential are non-empty, and URLs
            // with any other scheme are dropped as well.
            if (turn.isNotEmpty() && !server.username.isNullOrEmpty() && !server.credential.isNullOrEmpty()) {
                add(server.copy(urls = turn))
            }
        }
    }

    // Keeps the current credential while its lease is still valid for more than two minutes.
    fun refreshedServers(current: List<RemoteIceServer>, proposed: List<RemoteIceServer>, nowSeconds: Double): List<RemoteIceServer> =
        connectionServers(proposed).map { server ->
            val previous = current.firstOrNull { it.urls == server.urls }
            val oldLease = lease(previous?.username)
            val newLease = lease(server.username)
            // Example: old lease expires at 1000 and new at 1600 with the same suffix; at now 850
            // the margin is 150 > 120, so the previous entry is kept, but at now 900 the margin is
            // only 100, so the new entry wins.
            if (previous != null && oldLease != null && newLease != null &&
                oldLease.second == newLease.second && newLease.first > oldLease.first &&
                oldLease.first - nowSeconds > 120
            ) previous else server
        }

    /**
     * Returns the expiry and the rest of the username, or null if the second part is missing or
     * empty, or the expiry is not a non-zero unsigned number.
     */
    private fun lease(username: String?): Pair<Double, String>? {
        val parts = username?.split(*charArrayOf(), limit = 2) ?: return null
        if (parts.size != 2 || parts[1].isEmpty()) return null
        val expires = parts[0].toULongOrNull()?.takeIf { it != 0uL }?.toDouble() ?: return null
        return expires to parts[1]
    }

    fun path(localType: String?, remoteType: String?, localRelayProtocol: String? = null, remoteRelayProtocol: String? = null): String? {
        val types = listOfNotNull(localType?.lowercase(), remoteType?.lowercase())
        if ("relay" in types) {
            // A relay counts as TCP fallback only when the relay side itself reports tcp or tls.
            val tcp = listOf(localType to localRelayProtocol, remoteType to remoteRelayProtocol).any { (type, protocol) ->
                type.equals("relay", true) && protocol?.lowercase() in listOf("tcp", "tls")
            }
            return if (tcp) "tcpFallback" else "relay"
        }
        if (types.size == 2 && types.all { it == "host" }) return ""
        if (types.any { it in listOf("", "", "") }) return ""
        return null
    }
}
