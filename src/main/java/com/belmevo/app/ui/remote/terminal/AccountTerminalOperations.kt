/*
 * Binds every terminal operation to one fixed account by forwarding each call to RemoteControlApi
 * with owner as the account. The current flow recomputes api.isCurrent whenever the account
 * store's state emits, while isCurrent() does a single check on demand.
 */
package com.belmevo.app.ui.remote.terminal

import com.google.gson.JsonObject
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.remote.RemoteApiException
import com.belmevo.app.ui.remote.RemoteControlApi
import com.belmevo.app.ui.remote.RemoteNativeSignalSocket
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.UUID

class AccountTerminalOperations(private val api: RemoteControlApi, accounts: AccountSubscriptionStore, override val owner: SubscriptionAccount) : TerminalOperations {
    override val current: Flow<Boolean> = accounts.state.map { api.isCurrent(owner) }
    override fun isCurrent(): Boolean = api.isCurrent(owner)
    /**
     * Declares RemoteApiException for Java callers; Kotlin callers are not forced to catch it.
     */
    @Throws(RemoteApiException::class)
    override suspend fun deviceId(): String? = api.terminalDeviceId(owner)
    override suspend fun request(method: String, parts: List<String>, body: JsonObject?): JsonObject = api.terminalRequest(owner, method, parts, body)
    override suspend fun close(id: String) { api.close(owner, id) }
    /**
     * A fresh random UUID is made on every call, so each signal socket gets its own id while
     * sharing the given token and transport.
     */
    override fun signal(token: String, transportId: String): RemoteNativeSignalSocket = RemoteNativeSignalSocket(api.signalRequest(token, UUID.randomUUID().toString(), transportId))
}
