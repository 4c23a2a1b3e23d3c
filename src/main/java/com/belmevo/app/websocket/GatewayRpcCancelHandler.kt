package com.belmevo.app.websocket

import kotlinx.coroutines.launch

/** On cancellation of a gateway RPC call, drops its pending callback on the manager's scope. */
internal class GatewayRpcCancelHandler(
    private val manager: UnifiedWSManager,
    private val id: String
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        // Removal is moved onto the manager scope rather than running in the cancelling thread.
        manager.scope.launch { manager.gatewayRpcCallbacks.remove(id) }
    }
}
