/*
 * Creates one remote session at a time for a host and device, and remembers the session it owns so
 * later calls can close it. A mutex serializes create and closeOwned, so the shared request state
 * changes only under the lock. create closes any session it still owns, then makes up to three
 * attempts, recovering from specific 409 reasons. Callers pass in the network operations and a
 * checkActive hook that runs between steps.
 */
package com.belmevo.app.ui.remote

import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal class RemoteSessionCreationOwner {
    private val mutex = Mutex()
    private var hostId: String? = null
    /**
     * Repeated create calls for the same host reuse this id. It is regenerated when the host
     * changes, after a conflict, or when the server reports the request ended.
     */
    private var requestId = UUID.randomUUID().toString()
    private var quality: RemoteQualityProfile? = null
    private var requestConflicted = false
    var ownedSessionId: String? = null
        private set

    suspend fun create(
        host: String,
        device: String,
        requestedQuality: RemoteQualityProfile,
        checkActive: () -> Unit,
        createSession: suspend (String, RemoteQualityProfile) -> RemoteSessionBootstrap,
        list: suspend () -> List<RemoteCloudSession>,
        close: suspend (String) -> Unit
    ): RemoteSessionBootstrap = mutex.withLock {
        var limitHandled = false
        suspend fun active() {
            coroutineContext.ensureActive()
            checkActive()
        }
        active()
        require(host.isNotEmpty() && device.isNotEmpty())
        if (hostId != host || requestConflicted) {
            hostId = host
            requestId = UUID.randomUUID().toString()
            quality = null
            requestConflicted = false
        }
        ownedSessionId?.let { obsolete ->
            close(obsolete)
            active()
            ownedSessionId = null
        }
        // The quality is pinned alongside the request id. A later call for the same host reuses
        // the first quality even if requestedQuality differs, until the id is reset.
        val request = quality ?: requestedQuality.also { quality = it }
        repeat(3) {
            active()
            try {
                val bootstrap = createSession(requestId, request)
                // Any failure after creation, such as the host or device mismatch or a
                // cancellation, closes the new session. A mismatch then reaches the outer catch,
                // where the else branch rethrows it.
                try {
                    active()
                    if (
                        bootstrap.session.hostId != host ||
                        bootstrap.session.controllerDeviceId != device
                    ) {
                        throw RemoteApiException(reason = "invalid_response")
                    }
                    ownedSessionId = bootstrap.session.id
                    return bootstrap
                } catch (error: Exception) {
                    // Best-effort close of a session created for this host and device before rethrowing.
                    if (
                        bootstrap.session.hostId == host &&
                        bootstrap.session.controllerDeviceId == device
                    ) {
                        // NonCancellable lets the close run even after a cancellation, and the
                        // 5-second timeout bounds it. Close errors are discarded, so the original
                        // error is what gets rethrown.
                        withContext(NonCancellable) {
                            withTimeoutOrNull(5_000) {
                                runCatching { close(bootstrap.session.id) }
                            }
                        }
                    }
                    throw error
                }
            } catch (error: RemoteApiException) {
                active()
                when {
                    error.status == 409 &&
                        error.reason == "remote_session_request_conflict" -> {
                        // The flag makes the next create call start with a fresh request id.
                        requestConflicted = true
                        throw error
                    }
                    error.status == 409 &&
                        error.reason == "remote_session_request_ended" ->
                        requestId = UUID.randomUUID().toString()
                    // This case runs at most once per call. A first limit error closes every open
                    // session for this host and device and then retries; a second one falls to the
                    // else branch.
                    error.status == 409 &&
                        error.reason == "remote_session_limit" &&
                        !limitHandled -> {
                        val existing = list()
                        active()
                        val matches = existing.filter {
                            it.hostId == host &&
                                it.controllerDeviceId == device &&
                                it.state !in setOf("closed", "rejected", "expired")
                        }
                        if (matches.isEmpty()) throw error
                        limitHandled = true
                        matches.forEach { obsolete ->
                            active()
                            close(obsolete.id)
                        }
                        active()
                    }
                    else -> throw error
                }
            }
        }
        // This line is reached only when all three attempts ended in a request-id renewal or the
        // single limit cleanup.
        throw RemoteApiException(409, "remote_session_request_ended")
    }

    suspend fun closeOwned(close: suspend (String) -> Unit): Unit? =
        mutex.withLock {
            ownedSessionId?.let { sessionId ->
                close(sessionId)
                ownedSessionId = null
            }
        }
}
