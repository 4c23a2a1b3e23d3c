/*
 * Server operations the controller needs: the owning account, a flow and check of whether it is
 * still current, signal sockets, JSON requests by method and path parts, session close and the
 * device id.
 */
package com.belmevo.app.ui.remote.terminal

import com.google.gson.JsonObject
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.remote.RemoteApiException
import com.belmevo.app.ui.remote.RemoteSignalSocket
import kotlinx.coroutines.flow.Flow

interface TerminalOperations {
    val owner: SubscriptionAccount
    val current: Flow<Boolean>
    fun isCurrent(): Boolean
    fun signal(token: String, transportId: String): RemoteSignalSocket
    suspend fun request(method: String, parts: List<String>, body: JsonObject? = null): JsonObject
    suspend fun close(id: String)
    @Throws(RemoteApiException::class)
    suspend fun deviceId(): String?
}
