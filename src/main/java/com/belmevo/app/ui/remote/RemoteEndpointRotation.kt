package com.belmevo.app.ui.remote

import okhttp3.HttpUrl

/**
 * Which control-plane endpoint to use: the first until a request to it fails, then the next one.
 * A switched-to endpoint is kept for [holdSeconds]; after that the first is tried again. Not
 * thread-safe: [RemoteControlPlaneEndpoints] locks around every call.
 */
class RemoteEndpointRotation(
    private val endpoints: List<HttpUrl>,
    private val holdSeconds: Double = 300.0,
) {
    private var index = 0
    private var switchedAt = 0.0

    fun current(now: Double): HttpUrl {
        if (index != 0 && now - switchedAt >= holdSeconds) index = 0
        return endpoints[index]
    }

    fun recordSuccess(url: HttpUrl, now: Double) {
        // A success on the endpoint in use keeps it for another hold period.
        if (sameOrigin(url, current(now)) && index != 0) switchedAt = now
    }

    /**
     * Only a failure of the endpoint in use moves on; a late report about an endpoint that was
     * already left changes nothing.
     */
    fun recordFailure(kind: RemoteEndpointFailureKind, url: HttpUrl, now: Double) {
        if (kind == RemoteEndpointFailureKind.IGNORED || endpoints.size < 2) return
        if (!sameOrigin(url, current(now))) return
        index = (index + 1) % endpoints.size
        switchedAt = now
    }

    private fun sameOrigin(a: HttpUrl, b: HttpUrl) = a.host == b.host && a.port == b.port
}
