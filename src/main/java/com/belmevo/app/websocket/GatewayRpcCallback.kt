package com.belmevo.app.websocket

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

import org.json.JSONObject

/** Resumes the waiting gateway RPC call with its result, if it is still active. */
internal class GatewayRpcCallback(
    private val cont: CancellableContinuation<Result<JSONObject>>
) : (Result<JSONObject>) -> Unit {
    override fun invoke(result: Result<JSONObject>) {
        // The isActive check keeps a late result after cancellation or an earlier resume from
        // resuming twice.
        if (cont.isActive) cont.resume(result)
    }
}
