package com.belmevo.app.data.remote

import java.util.concurrent.ConcurrentHashMap

/**
 * Short-lived memory of the address that last worked for each host. Entries expire after
 * [stickyMs].
 */
class QuanemexOriginRoutes(
    private val stickyMs: Long = STICKY_MS,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val routes = ConcurrentHashMap<String, Route>()

    /** The address that last proved reachable for [host], or `null` once it has expired. */
    fun recovered(host: String): String? {
        val authority = QuanemexOriginSelector.canonical(host)
        val route = routes[authority] ?: return null
        if (route.until <= now()) {
            routes.remove(authority, route)
            return null
        }
        return route.address
    }

    fun recover(host: String, address: String) {
        routes[QuanemexOriginSelector.canonical(host)] = Route(address, now() + stickyMs)
    }

    /** Drops any remembered address for [host]. */
    fun forget(host: String) {
        routes.remove(QuanemexOriginSelector.canonical(host))
    }

    private data class Route(val address: String, val until: Long)

    companion object {
        /** Default lifetime of a remembered route: ten minutes. */
        const val STICKY_MS = 600_000L
    }
}
