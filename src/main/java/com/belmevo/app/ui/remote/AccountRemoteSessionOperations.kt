/*
 * Binds remote-session operations to one subscription account: every call passes the fixed owner
 * to the API or room link. Several calls re-run check around their suspension points, so a
 * CancellationException replaces any result once the API no longer treats that owner as current.
 * create reserves a room slot before calling the API, then either finishes or cancels the
 * reservation. signal tries three sources in turn: a socket the room already holds, then a
 * bootstrap credential used once per session, then state polling until a fresh credential can be
 * fetched.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.subscription.SubscriptionAccount
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

class AccountRemoteSessionOperations(
    private val owner: SubscriptionAccount,
    private val api: RemoteControlApi,
    private val preferences: PreferencesManager,
    private val room: RemoteRoomLink,
    private val advertisedFeatures: suspend () -> List<String>,
) : RemoteSessionOperations {
    override fun isCurrent(): Boolean = api.isCurrent(owner)
    private fun check() {
        if (!isCurrent()) throw CancellationException("remote_account_changed")
    }

    override suspend fun deviceId(): String {
        check()
        // A null stored device id and an empty one both end in the RemoteApiException below.
        preferences.deviceId.first()?.takeIf { it.isNotEmpty() }?.let {
            check()
            return it
        }
        throw RemoteApiException(reason = "device_identity_unavailable")
    }

    override suspend fun warm() = room.ensureConnected(owner)
    override suspend fun create(
        hostId: String,
        requestId: String,
        quality: RemoteQualityProfile,
        attemptId: String,
    ): RemoteSessionBootstrap {
        check()
        val features = advertisedFeatures()
        check()
        // The reservation must always be settled. On success it is finished with the new session
        // id. On any exception it is cancelled, including when the guard fails after the API call
        // has already succeeded.
        val reservation = room.reserveForCreation(owner, requestId, attemptId)
        return try {
            api.createSession(
                owner, hostId, requestId, quality, features, reservation,
            ).also {
                check()
                room.finishReservation(owner, requestId, attemptId, it.session.id)
            }
        } catch (firstError: Exception) {
            // Cancelling before rethrowing releases the slot while the caller still sees the
            // original error.
            room.cancelReservation(owner, requestId, attemptId)
            throw firstError
        }
    }

    override suspend fun list(hostId: String): List<RemoteCloudSession> =
        api.sessions(owner, hostId)

    override suspend fun hostStatus(hostId: String): RemoteHostStatus? {
        check()
        val response = api.hosts(owner)
        check()
        // A host that is missing or revoked yields null instead of a status.
        val host = response.firstOrNull { it.id == hostId }?.takeIf {
            it.revokedAt == null
        } ?: return null
        return RemoteHostListState().loaded(response).status(host)
    }

    override suspend fun failureHost(hostId: String): RemoteHost? {
        check()
        val response = api.hosts(owner)
        check()
        return response.firstOrNull { it.id == hostId }?.takeIf { it.revokedAt == null }
    }
    override suspend fun close(id: String) = api.close(owner, id)
    override suspend fun session(id: String): RemoteCloudSession {
        check()
        return api.session(owner, id)
    }

    override suspend fun requestApproval(hostId: String): RemoteApproval =
        api.requestApproval(owner, hostId)

    override suspend fun approval(id: String): RemoteApproval = api.approval(owner, id)

    override suspend fun signal(bootstrap: RemoteSessionBootstrap): RemoteSignalConnection {
        check()
        val id = bootstrap.session.id
        // A socket the room has already opened for this session is joined directly, and no
        // credential is fetched.
        room.takeReadySocket(owner, id)?.let {
            return RemoteSignalConnection(it, RemoteSignal.Join(id, id, bootstrap.session.hostId))
        }
        // The bootstrap credential is used once per session and only while it stays valid for at least 5 s.
        val current = bootstrap.signalCredential?.takeIf {
            bootstrapCredentialUsedFor != id &&
                it.signalToken.isNotEmpty() &&
                it.signalTokenExpiresAt.isFinite() &&
                it.signalTokenExpiresAt > System.currentTimeMillis() + 5_000L
        }
        // This is recorded even when the bootstrap credential was rejected. A later signal call
        // for the same session therefore always goes through credentialWhenReady.
        bootstrapCredentialUsedFor = id
        val credential = current ?: credentialWhenReady(id)
        check()
        val socket = RemoteNativeSignalSocket(api.signalRequest(credential.signalToken, id, id))
        // The guard is checked by hand here because the socket already exists and has to be closed
        // before cancelling.
        if (!isCurrent()) {
            socket.close()
            throw CancellationException("remote_account_changed")
        }
        return RemoteSignalConnection(socket, iceServers = credential.iceServers)
    }

    private suspend fun credentialWhenReady(id: String): RemoteSignalCredential {
        try { return api.signalCredential(owner, id) } catch (initial: RemoteApiException) {
            // Only a 409 with remote_session_not_ready starts polling. Any other API failure
            // propagates unchanged.
            if (initial.status != 409 || initial.reason != "remote_session_not_ready") throw initial
        }
        var attempt = 0
        while (true) {
            currentCoroutineContext().ensureActive()
            check()
            val session = api.session(owner, id)
            when {
                // Terminal states end polling with an error. Any state in neither set falls
                // through to the delay and another poll.
                session.state in setOf("closed", "rejected", "expired") ->
                    throw RemoteWireException("remote_session_not_accepted")
                session.state in setOf("signaling", "connected", "streaming", "reconnecting") ->
                    return api.signalCredential(owner, id)
            }
            // Attempts 1 to 19 wait 150 ms. Attempt 20 waits 3 s, attempt 30 waits 4 s, and from
            // attempt 140 the wait stays at 15 s. The cap of 150 keeps the counter bounded.
            attempt = (attempt + 1).coerceAtMost(150)
            // Poll quickly at first, then back off up to 15 s.
            delay(
                (attempt / 10 + 1).coerceAtMost(15).let {
                    if (attempt < 20) 150L else it * 1_000L
                },
            )
        }
    }

    /**
     * Holds the id of the session whose bootstrap credential was last considered. The value is
     * shared across signal calls on this instance.
     */
    private var bootstrapCredentialUsedFor: String? = null
}
