package com.belmevo.app.websocket

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

import org.json.JSONObject

/**
 * Registers the pending-RPC callback first, then sends the frame. If the socket is missing or refuses
 * the frame, the callback is removed and the caller is resumed with a failure.
 */
internal fun sendGatewayRpc(
    manager: UnifiedWSManager,
    id: String,
    frame: JSONObject,
    cont: CancellableContinuation<Result<JSONObject>>,
) {
    // Registered before sending so a reply arriving immediately still finds its callback.
    manager.gatewayRpcCallbacks[id] = GatewayRpcCallback(cont)
    // A null socket counts as a failed send, the same as send returning false.
    val ok = manager.webSocket?.send(frame.toString()) == true
    if (!ok) {
        manager.gatewayRpcCallbacks.remove(id)
        if (cont.isActive) cont.resume(Result.failure(Exception("gateway_rpc not sent: socket down")))
    }
}
