/*
 * Declares the suspending backend calls a remote session relies on: device id, warm-up, host
 * status and approval, session create, list, lookup and close, and opening a signal connection
 * from a bootstrap.
 */
package com.belmevo.app.ui.remote

interface RemoteSessionOperations {
    suspend fun deviceId(): String
    suspend fun warm()
    suspend fun hostStatus(hostId: String): RemoteHostStatus?
    suspend fun failureHost(hostId: String): RemoteHost? = throw RemoteApiException(reason = "remote_status_unavailable")
    suspend fun requestApproval(hostId: String): RemoteApproval
    suspend fun approval(id: String): RemoteApproval
    suspend fun create(
        hostId: String,
        requestId: String,
        quality: RemoteQualityProfile,
        attemptId: String,
    ): RemoteSessionBootstrap
    suspend fun list(hostId: String): List<RemoteCloudSession>
    /**
     * Defaults to null, so implementations without this lookup report no session.
     */
    suspend fun session(id: String): RemoteCloudSession? = null
    suspend fun signal(bootstrap: RemoteSessionBootstrap): RemoteSignalConnection
    suspend fun close(id: String)
    fun isCurrent(): Boolean
}
