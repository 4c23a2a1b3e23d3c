/*
 * Wraps the endpoint rotation so every read and report runs under one lock on it, timed by a
 * monotonic seconds clock. Callers build URLs from baseUrl and then report each outcome against
 * the URL they actually used: thrown errors through classify, HTTP statuses through
 * classifyStatus. IGNORED outcomes are never passed on as failures.
 */
package com.belmevo.app.ui.remote

import com.neovisionaries.ws.client.HostnameUnverifiedException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Thread-safe adapter over the control-plane endpoint rotation.
 * Success/failure reports must be tied to the URL used by the original request.
 */
class RemoteControlPlaneEndpoints(
    endpoints: List<HttpUrl>,
    private val clockSeconds: () -> Double = { System.nanoTime().toDouble() / 1_000_000_000 }
) {
    private val rotation = RemoteEndpointRotation(endpoints)

    val baseUrl: HttpUrl
        get() = synchronized(rotation) { rotation.current(clockSeconds()) }

    fun recordSuccess(url: HttpUrl) {
        synchronized(rotation) { rotation.recordSuccess(url, clockSeconds()) }
    }

    // Returns the kind so callers can act on it; an IGNORED error is classified but not recorded.
    fun recordFailure(error: Throwable?, url: HttpUrl): RemoteEndpointFailureKind = classify(error).also { kind ->
        record(kind, url)
    }

    // Statuses below 500 count as success, e.g. 200 or 404; 520 to 530 are recorded as MAYBE_SENT
    // failures; other 5xx such as 503 are recorded as neither.
    fun recordStatus(status: Int, url: HttpUrl): RemoteEndpointFailureKind = classifyStatus(status).also { kind ->
        if (kind == RemoteEndpointFailureKind.IGNORED && status < 500) recordSuccess(url)
        record(kind, url)
    }

    /**
     * Moves [url] onto the host and port of the current base URL.
     * Returns null when it already points there.
     */
    fun rebasedOntoCurrent(url: HttpUrl): HttpUrl? {
        // Only host and port are replaced; scheme, path and query stay, so the same call moves to
        // the other base.
        val current = baseUrl
        if (current.host == url.host && current.port == url.port) return null
        return url.newBuilder().host(current.host).port(current.port).build()
    }

    private fun record(kind: RemoteEndpointFailureKind, url: HttpUrl) {
        if (kind == RemoteEndpointFailureKind.IGNORED) return
        synchronized(rotation) { rotation.recordFailure(kind, url, clockSeconds()) }
    }

    companion object {
        val PRIMARY = "https://api.remote-host.example".toHttpUrl()
        val BACKUP = "https://api-direct.remote-host.example".toHttpUrl()
        val shared = RemoteControlPlaneEndpoints(listOf(PRIMARY, BACKUP))

        fun classify(error: Throwable?): RemoteEndpointFailureKind {
            var current: Throwable? = error
            // Checks the error and up to five of its causes, so deeper wrapping falls through to
            // IGNORED; DNS, connect and TLS failures mean nothing was sent, while any
            // InterruptedIOException, such as a timeout, may have been sent.
            repeat(6) {
                when (current) {
                    is UnknownHostException,
                    is ConnectException,
                    is NoRouteToHostException,
                    is SSLHandshakeException,
                    is SSLPeerUnverifiedException,
                    is HostnameUnverifiedException -> return RemoteEndpointFailureKind.NOT_SENT

                    is InterruptedIOException -> return RemoteEndpointFailureKind.MAYBE_SENT
                }
                current = current?.cause
            }
            return RemoteEndpointFailureKind.IGNORED
        }

        fun classifyStatus(status: Int): RemoteEndpointFailureKind =
            if (status in 520..530) RemoteEndpointFailureKind.MAYBE_SENT
            else RemoteEndpointFailureKind.IGNORED
    }
}
